package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A setting that also carries a lower and upper limit, serialized after the base setting fields.
 */
public final class SettingLimits extends Z7Setting {

	// These are used to check valid content
	public Object lowerLimit = null;
	public Object upperLimit = null;
	

	/**
	 * Constructs an empty <code>SettingLimits</code> object.
	 */
	public SettingLimits() {
	}

	/**
	 * Constructs a new object with a particular content type and limits.
	 *
	 * @param contentType the type of setting
	 * @param contextGuid the context of the setting
	 * @param settingId   the setting ID
	 * @param lowerLimit  the lower limit
	 * @param upperLimit  the upper limit
	 */
	public SettingLimits( short contentType,
	 int contextGuid, int settingId, Object lowerLimit, Object upperLimit ) {
		super( contentType, contextGuid, settingId );
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
	}

	/**
	 * Public accessor for the lowerLimit
	 */
	public final Object getLowerLimit(){
		return lowerLimit;
	}
	/**
	 * Public accessor for the upperLimit
	 */
	public final Object getUpperLimit(){
		return upperLimit;
	}
	

	/**
	 * Writes the object to the specified <code>OutputStream</code>.
	 *
	 * @param os The stream to write to
	 * @return <code>Result.OK</code> on success, <code>Result.WRITE_FAILED</code> on write error
	 */
	public final Result writeTo( OutputStream os ) {
		Result result = null;
		DataOutputStream ds = new DataOutputStream( os );
		try {
			// The limits are written only after the base fields succeed, keeping the stream order
			// the same as in readFrom.
			result = super.writeTo( os );
			if( Result.isSuccess( result ) == true ) {
				StreamCodec.writeObject( ds, lowerLimit );
				StreamCodec.writeObject( ds, upperLimit );
			}
		} catch ( IOException e ) {
			Logger.debug( "error serializing Z7SettingLimits", e );
			result = Result.WRITE_FAILED;
		}
		return ( result );
	}

	/**
	 * Reads the object from the specified <code>InputStream</code>.
	 *
	 * @param is The stream to read from
	 * @return <code>Result.OK</code> on success, <code>Result.READ_FAILED</code> on read error
	 */
	public final Result readFrom( InputStream is ) {
		Result result = null;
		DataInputStream ds = new DataInputStream( is );
		try {
			// Must read in the same order writeTo wrote: base fields, then lower limit, then upper
			// limit.
			result = super.readFrom( is );
			if( Result.isSuccess( result ) == true ) {
				lowerLimit = StreamCodec.readObject( ds );
				upperLimit = StreamCodec.readObject( ds );
			}
		} catch ( IOException e ) {
			// The message text is shared with writeTo, so the log does not show which direction
			// failed.
			Logger.debug( "error serializing Z7SettingLimits", e );
			result = Result.READ_FAILED;
		}
		return ( result );
	}
	
}
