/*
 * Copies an enumeration's elements once into a fixed array and walks it with a position. Calling
 * iterator() gives a new cursor at the start over the same array, so repeated passes never re-read
 * the enumeration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A cursor over a snapshot of an enumeration's elements.
 */
public final class ElementArray {

    private final Object[] elements;
    private int position;

    public ElementArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        elements = new Object[v.size()];
        v.copyInto(elements);
    }

    private ElementArray(Object[] elements) {
        this.elements = elements;
    }

    public boolean hasNext() {
        return position < elements.length;
    }

    public Object next() {
        return elements[position++];
    }

    public boolean isEmpty() {
        return elements.length == 0;
    }

    public ElementArray iterator() {
        return new ElementArray(elements);
    }
}
