package intuitive.audit;

import intuitive.msg.LogAnswer;
import intuitive.msg.Message;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects written bytes line by line and sends each line as a LogAnswer message, flagged as error
 * output or not.
 */
public class TransfertStream extends OutputStream {
	OutputStream	messageStream;
	boolean			isError;
	byte buffer[];
	int  bufferLength;
	int  bufferMaxLength;
	
	public TransfertStream(boolean err, OutputStream stream) {
		this.messageStream = stream;
		this.isError = err;	
	}
	
	public synchronized void write(int i) {
		byte newBuffer[];
		if (bufferLength == bufferMaxLength) {			
			// The capacity grows as (max+16)*2, so 0 becomes 32, then 96, then 224.
			newBuffer = new byte[(bufferMaxLength+16)*2];
			if (bufferLength > 0) {
				System.arraycopy(buffer,0,newBuffer,0,bufferLength);
			}
			bufferMaxLength = (bufferMaxLength+16)*2;
			buffer = newBuffer;
		}
		// CR bytes are dropped. LF is kept and ends the message.
		if (i != 13) {
			buffer[bufferLength++] = (byte)i;
			if (i == 10) {
				flush();
			}
		}
	}
	
	public synchronized void flush() {
		Message          msg;		
		if (bufferLength > 0) {
			msg = new LogAnswer(buffer,bufferLength,isError);
			// Locking the shared stream keeps messages from several writers from interleaving. Each
			// line is flushed to the client as it is written. A line that fails to write is discarded.
			synchronized(messageStream) {
				try {
					msg.writeToStream(messageStream);
					messageStream.flush();
				} catch (IOException ioe) {
					// What can we do?
				}
			}
			bufferLength = 0;
		}	
	}
}
