/*
 * Declares a minimal collection contract: add an object and test whether one is held.
 */
package unnamed;

public interface Collection {

    boolean add(Object obj);

    boolean contains(Object obj);
}
