/*
 * Performs one read into the caller's buffer as a Callable; returns the byte count, or -1 at end
 * of stream.
 */
package com.printer;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

final class StreamReadTask implements Callable<Integer> {

   private final InputStream stream;
   private final byte[] buffer;

   StreamReadTask(InputStream stream, byte[] buffer) {
      this.stream = stream;
      this.buffer = buffer;
   }

   @Override
   public Integer call() throws IOException {
      // A single read may fill only part of the buffer.
      return stream.read(buffer, 0, buffer.length);
   }
}
