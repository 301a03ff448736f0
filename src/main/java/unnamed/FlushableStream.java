/*
 * Declares a single finish operation that may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface FlushableStream {

    void finish() throws IOException;
}
