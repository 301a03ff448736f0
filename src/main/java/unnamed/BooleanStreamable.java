/*
 * Holds one boolean and moves it through a stream as a single byte, 1 for true and 0 for false; an
 * IOException is turned into an IO_ERROR result rather than thrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BooleanStreamable implements Streamable {

    private boolean m_value = true;

    /**
     * The argument is ignored and the value starts false, so the field's true initializer never
     * survives construction.
     */
    public BooleanStreamable(int unused) {
        m_value = false;
    }

    public final Result readFrom(InputStream is) {
        try {
            // Any byte other than 1 reads as false and still returns OK, including the -1 that
            // read returns at end of stream.
            m_value = (is.read() == 1);
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final Result writeTo(OutputStream os) {
        try {
            os.write(m_value ? 1 : 0);
        } catch (IOException e) {
            return Result.IO_ERROR;
        }
        return Result.OK;
    }

    public final String asString() {
        return m_value ? "1" : "0";
    }

    public final boolean isEqualTo(Streamable other) {
        return super.equals(other);
    }

}
