/*
 * A Vector exposed through the Collection interface, adding list-style add, get and set plus an
 * insert that rejects duplicates.
 */
package unnamed;

import java.util.Vector;

public class ObjectSet extends Vector implements Collection {

  public ObjectSet() {
    super();
  }

  public ObjectSet( int size_hint ) {
    super( size_hint );
  }

  /**
   * Membership uses equals in a linear scan, so each call costs time proportional to the size. A
   * duplicate returns false and leaves the set unchanged.
   */
  public boolean addUnique( Object obj ) {
    if( contains( obj ) ) {
      return false;
    }
    addElement( obj );
    return true;
  }

	public final void clear() { removeAllElements(); }

  public final ElementArray copyElements() {
    return new ElementArray( elements() );
  }
  public boolean removeItem( Object obj ) {
    return removeElement( obj );
  }

  public boolean add( Object obj ) {
    addElement( obj );
    return true;
  }

  public Object get( int index ) {
    return elementAt( index );
  }

  /**
   * Returns the element being replaced; an index outside the current size throws from elementAt.
   */
  public Object set( int index, Object obj ) {
    Object old = elementAt( index );
    setElementAt( obj, index );
    return old;
  }
}
