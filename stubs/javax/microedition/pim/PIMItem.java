// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    int countValues(int field);

    String getString(int field, int index);

    void addString(int field, int attributes, String value);

    long getDate(int field, int index);

    int getAttributes(int field, int index);

    void commit() throws PIMException;
}
