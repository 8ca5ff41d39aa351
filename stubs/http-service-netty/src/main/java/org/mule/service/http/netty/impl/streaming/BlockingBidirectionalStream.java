// Stand-in for the Netty base HTTP service's class.
package org.mule.service.http.netty.impl.streaming;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.*;

/** Bytes written are read from the input stream, which blocks for data until the output stream is closed. */
public class BlockingBidirectionalStream {
  private static final byte[] END = new byte[0];
  private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
  private volatile boolean closed;

  private final OutputStream outputStream = new OutputStream() {
    @Override
    public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
    @Override
    public void write(byte[] b, int off, int len) throws IOException { BlockingBidirectionalStream.this.write(b, off, len); }
    @Override
    public synchronized void close() {
      if (!closed) {
        closed = true;
        chunks.add(END);
      }
    }
  };

  private final InputStream inputStream = new InputStream() {
    private byte[] current = new byte[0];
    private int position;

    @Override
    public int read() throws IOException {
      byte[] single = new byte[1];
      return read(single, 0, 1) == -1 ? -1 : single[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) {
        return 0;
      }
      while (position == current.length) {
        if (current == END) {
          return -1;
        }
        try {
          current = chunks.take();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
        position = 0;
      }
      int count = Math.min(len, current.length - position);
      System.arraycopy(current, position, b, off, count);
      position += count;
      return count;
    }
  };

  public void write(byte[] bytes, int offset, int length) throws IOException {
    if (closed) {
      throw new IOException("Stream closed");
    }
    chunks.add(Arrays.copyOfRange(bytes, offset, offset + length));
  }

  public InputStream getInputStream() { return inputStream; }

  public OutputStream getOutputStream() { return outputStream; }
}
