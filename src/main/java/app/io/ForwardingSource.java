/*
 * Wraps another Source and sends read, timeout and close straight to it, so a subclass can
 * override read or close to watch or change the data. Timeout is final and always comes from the
 * delegate.
 */
package app.io;

import java.io.InterruptedIOException;

import okio.Buffer;
import okio.Timeout;

public abstract class ForwardingSource implements Source {
  private final Source delegate;

  public ForwardingSource(Source delegate) {
    // Null is rejected here so every forwarded call has a target.
    if (delegate == null) throw new IllegalArgumentException("delegate == null");
    this.delegate = delegate;
  }

  @Override public long read(Buffer sink, long byteCount) throws InterruptedIOException {
    return delegate.read(sink, byteCount);
  }

  @Override public final Timeout timeout() {
    return delegate.timeout();
  }

  @Override public void close() {
    delegate.close();
  }

  @Override public String toString() {
    return getClass().getSimpleName() + "(" + delegate.toString() + ")";
  }
}
