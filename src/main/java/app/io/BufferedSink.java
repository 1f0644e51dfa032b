/*
 * Declares a Sink extension whose typed write methods each return a BufferedSink so calls can be
 * chained, and which also exposes its Buffer.
 */
package app.io;

import java.io.InterruptedIOException;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;

public interface BufferedSink extends Sink {
  @Override void flush();

  BufferedSink writeByte(int b);

  BufferedSink writeInt(int i);

  BufferedSink writeLong(long v);

  /**
   * Unlike the other writes, this returns a long instead of the sink, so it cannot be chained.
   */
  long writeAll(Source source) throws InterruptedIOException;

  BufferedSink writeByteString(ByteString byteString);

  BufferedSink writeBytes(byte[] source);

  BufferedSink writeUtf8(String string);

  BufferedSink emit();

  Buffer buffer();

  BufferedSink writeSegment(byte[] source, int offset);

  BufferedSink writeShort(int s);
}
