// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int TEL = 115;
    int UID = 117;
    int NICKNAME = 107;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_PAGER = 64;
    int ATTR_WORK = 512;
}
