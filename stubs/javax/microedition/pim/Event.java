// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public interface Event extends PIMItem {
    int ALARM = 100;
    int END = 102;
    int LOCATION = 103;
    int NOTE = 104;
    int START = 106;
    int SUMMARY = 107;
    int UID = 108;
}
