/*
 * Adapts field-by-field serialization to the Streamable stream methods. writeTo and readFrom wrap
 * the given stream in a Data stream, call the subclass's serialize or deserialize, and return
 * Result.OK. An IOException becomes Result.IO_ERROR instead of being thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A Streamable whose content is written and read field by field (Folder, MailRecord). */
public abstract class StreamRecord implements Streamable {

	public abstract void serialize(DataOutputStream out) throws IOException;

	public abstract void deserialize(DataInputStream in) throws IOException;

	public Result writeTo(OutputStream os) {
		try {
			serialize(new DataOutputStream(os));
			return Result.OK;
		} catch (IOException e) {
			return Result.IO_ERROR;
		}
	}

	public Result readFrom(InputStream is) {
		try {
			deserialize(new DataInputStream(is));
			return Result.OK;
		} catch (IOException e) {
			return Result.IO_ERROR;
		}
	}
}
