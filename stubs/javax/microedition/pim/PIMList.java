// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no Maven Central jar serves.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    Enumeration items(PIMItem matchingItem) throws PIMException;

    void close() throws PIMException;
}
