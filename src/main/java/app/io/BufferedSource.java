/*
 * Declares buffered reads over the package's own Source: readInt and readShort alongside readIntLe
 * and readShortLe, plus bytes, byte arrays, ByteStrings and UTF-8 text, with skip and require.
 * Every method that consumes a fixed count declares EOFException, while exhausted, bytesAvailable
 * and the no-argument readByteArray declare only InterruptedIOException.
 */
package app.io;

import java.io.EOFException;
import java.io.InterruptedIOException;

import okio.Buffer;
import okio.ByteString;

public interface BufferedSource extends Source {
  long readLong() throws EOFException, InterruptedIOException;
  short readShort() throws EOFException, InterruptedIOException;
  int readInt() throws EOFException, InterruptedIOException;

  void skip(long byteCount) throws EOFException, InterruptedIOException;

  boolean exhausted() throws InterruptedIOException;
  int readIntLe() throws EOFException, InterruptedIOException;

  byte readByte() throws EOFException, InterruptedIOException;

  ByteString readByteString(long byteCount) throws EOFException, InterruptedIOException;

  void require(long byteCount) throws EOFException, InterruptedIOException;

  /**
   * The counted form below adds EOFException; this one does not.
   */
  byte[] readByteArray() throws InterruptedIOException;

  Buffer buffer();
  byte[] readByteArray(long byteCount) throws EOFException, InterruptedIOException;

  /**
   * This declares no checked exceptions at all.
   */
  String readUtf8();

  long bytesAvailable() throws InterruptedIOException;

  short readShortLe() throws EOFException, InterruptedIOException;
}
