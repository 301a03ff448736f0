/*
 * A setting key made of a short content value and two int values, context and property. Its fixed
 * 10-byte big-endian wire form holds content, context and property in that order. writeTo and
 * readFrom report failures as Result codes instead of throwing, and equals and hashCode both use
 * all three fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7Setting {

  protected Logger log = Logger.getInstance();

	public short content = 0;
	public int context = 0;
	public int property = 0;

	public Z7Setting() { }

	public Z7Setting( final short aContent, final int aContext, final int aProperty ) {

		content = aContent;
		context = aContext;
		property = aProperty;

	}

	public final short getContent() { return content; }

	public final int getContext() { return context; }

	public final int getProperty() { return property; }

	public Result writeTo( final OutputStream aStream ) {

		// Writes pass straight through to aStream as each one runs; the wrapper is neither flushed
		// nor closed here.
		final DataOutputStream lDataOut = new DataOutputStream( aStream );
		Result lStatus = Result.OK;

		try {

			lDataOut.writeShort( content );
			lDataOut.writeInt( context );
			lDataOut.writeInt( property );

		} catch ( IOException e ) {

			Logger.debug( "error serializing Z7Setting", e );
			return Result.SERIALIZATION_ERROR;

		}

		return lStatus;

	}

	public Result readFrom( final InputStream aStream ) {

		final DataInputStream lDataInput = new DataInputStream( aStream );
		Result lStatus = Result.OK;

		try {

			// Fields are assigned one at a time. A stream that ends early leaves the fields read
			// so far replaced while DESERIALIZATION_ERROR is returned.
			content = lDataInput.readShort();
			context = lDataInput.readInt();
			property = lDataInput.readInt();

		} catch ( IOException e ) {

			Logger.debug( "error deserializing Z7Setting", e );
			return Result.DESERIALIZATION_ERROR;

		}

		return lStatus;

	}

	public boolean equals( final Object aObject ) {

		if ( !( aObject instanceof Z7Setting ) ) return false;

		final Z7Setting lSetting = (Z7Setting)aObject;
		if ( !( content == lSetting.content ) ) return false;
		if ( !( context == lSetting.context ) ) return false;
		if ( !( property == lSetting.property ) ) return false;

		return true;

	}

	/**
	 * Example: content 1, context 2 and property 3 give 3 + 26 + 69 = 98. Large values wrap around
	 * in int arithmetic, and equal settings always hash alike.
	 */
	public int hashCode() { return content * 3 + context * 13 + property * 23; }

	public String toString() {

		final StringBuffer lBuffer = new StringBuffer( "Z7Setting[content=" );

		lBuffer.append( content );
		lBuffer.append( ",context=" );
		lBuffer.append( context );
		lBuffer.append( ",property=" );
		lBuffer.append( property );
		lBuffer.append( "]" );

		return lBuffer.toString();

	}

}
