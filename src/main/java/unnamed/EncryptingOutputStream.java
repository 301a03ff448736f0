package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provide a cipher filtering OutputStream over another OutputStream
 */
public final class EncryptingOutputStream extends OutputStream implements FlushableStream {
  /** The actual output stream that we write to */
  private OutputStream out;

  private byte blockBuffer[] = new byte[16];
  private int bufferPos = 0;
  private BlockCipher cipher;
  private boolean firstBlock = true;
  private boolean finished = false;

  public EncryptingOutputStream(byte[] key, OutputStream out) {
    this.out = out;
    cipher = new BlockCipher(true, key);
  }

  public final void write(int b) throws java.io.IOException {
      blockBuffer[bufferPos++] = (byte)(0xFF & b);
      if(bufferPos == 16) {
          flushBlock();
      }
  }

  public final void write(byte[] byteBuffer, int offset, int length)
  throws java.io.IOException {
      while(length>0) {
        int bytesWritable = Math.min(length,16-bufferPos);
        System.arraycopy(byteBuffer,offset,blockBuffer,bufferPos,bytesWritable);
        bufferPos+=bytesWritable;
        offset+=bytesWritable;
        length-=bytesWritable;
        if(bufferPos == 16) {
            flushBlock();
        }
      }
  }

  /**
   * Finishes the stream, then closes the underlying output stream
   */
  public final void close() throws java.io.IOException {
    finish();
    this.out.close();
  }

  /**
   * Finish writing the stream altogether
   */
  public final void finish() throws java.io.IOException {
	  // Only the first call pads and flushes, so calling close after finish adds no second padding
	  // block.
	  if(finished) return;
	  finished = true;
	  //Pad any leftovers
	  int padding = 16-bufferPos;
	  // Every pad byte holds the pad count, e.g. 5 leftover bytes get 11 bytes of value 11. An
	  // empty buffer gets a full block of sixteen 16s, so output is always whole blocks.
	  while(bufferPos < 16) {
		  blockBuffer[bufferPos++] = (byte) padding;
	  }
	  flushBlock();
	  out.flush();
	  if(out instanceof FlushableStream){
	    ((FlushableStream)out).finish();
	  }
  }
  
  private void flushBlock() throws java.io.IOException{
	    // the data is preceded by one extra encrypted block
	    if(firstBlock) {
	        firstBlock=false;
	        byte zeroBlock[];
	        // Because finish always reaches flushBlock, even an empty stream yields this block
	        // plus one padding block, 32 bytes in all.
	        BlockFiller.fill(zeroBlock = new byte[16],0);
	        cipher.processBlock(zeroBlock,0,zeroBlock,0);
	        out.write(zeroBlock);
	    }

	    cipher.processBlock(blockBuffer, 0, blockBuffer, 0);
	    out.write(blockBuffer);
	    bufferPos = 0;
	}
}
