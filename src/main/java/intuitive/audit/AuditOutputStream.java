/*
 * Routes bytes written through the OutputStream API to the static write0 and writeBytes0 methods
 * of Snapshot; DProfiler.dumpSnapshot writes its archive here.
 */
package intuitive.audit;

import java.io.IOException;
import java.io.OutputStream;

public class AuditOutputStream extends OutputStream {

  public AuditOutputStream() {
    super();
  }

  public void write(int b) throws IOException {
    Snapshot.write0(b);
  }

  public void write(byte b[], int off, int len) throws IOException {
    Snapshot.writeBytes0(b, off, len);
  }
}
