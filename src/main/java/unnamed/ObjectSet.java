package unnamed;

import java.util.Vector;

public class ObjectSet extends Vector implements Collection {

  public ObjectSet() {
    super();
  }

  public ObjectSet( int size_hint ) {
    super( size_hint );
  }

  public boolean addUnique( Object obj ) {
    if( contains( obj ) ) {
      return false;
    }
    addElement( obj );
    return true;
  }

	public final void clear() { elementCount = 0; }

  public final ElementArray copyElements() {
    return new ElementArray( elements() );
  }
  public boolean removeItem( Object obj ) {
    return removeElement( obj );
  }
}
