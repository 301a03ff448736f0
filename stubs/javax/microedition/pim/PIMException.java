// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detail) {
        super(detail);
    }
}
