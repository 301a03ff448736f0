/*
 * Named aliases for the two shared Boolean instances.
 */
package unnamed;

public interface BoolValues {

    Boolean TRUE = Boolean.TRUE;
    Boolean FALSE = Boolean.FALSE;
}
