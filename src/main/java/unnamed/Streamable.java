/*
 * Objects that read and write themselves through streams and report each outcome as a Result.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface Streamable {

    Result readFrom(InputStream is);

    Result writeTo(OutputStream os);

    String asString();

    boolean isEqualTo(Streamable other);
}
