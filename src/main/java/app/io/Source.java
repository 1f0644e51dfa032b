package app.io;

import java.io.InterruptedIOException;

import okio.Buffer;
import okio.Timeout;

/**
 * An okio Source whose read throws at most InterruptedIOException and whose close throws nothing.
 */
public interface Source extends okio.Source {
  @Override long read(Buffer sink, long byteCount) throws InterruptedIOException;

  @Override Timeout timeout();

  @Override void close();
}
