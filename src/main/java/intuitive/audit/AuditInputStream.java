/*
 * Presents native byte reads as an InputStream: both read forms forward straight to read0 and
 * mread0, with no buffering or argument checks in Java.
 */
package intuitive.audit;

import java.io.IOException;
import java.io.InputStream;

public class AuditInputStream extends InputStream {

  public AuditInputStream() {
    super();
  }

  public native int read0() throws IOException;

  public native int mread0(byte b[], int off, int len) throws IOException;

  public int read() throws IOException {
    return read0();
  }

  public int read(byte b[], int off, int len) throws IOException {
    return mread0(b, off, len);
  }
}
