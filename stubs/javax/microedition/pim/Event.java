// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public interface Event extends PIMItem {
    int START = 106;
    int SUMMARY = 107;
    int UID = 108;
}
