/*
 * Replaces SerialPort's native open and close in Robolectric: open opens the path as a read/write
 * file and ignores baudRate and flags; close closes the file opened last.
 */
package android.serialport;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for SerialPort's native library serial_port: opens the device file read/write. */
@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialPort {
   private static RandomAccessFile file;

   @Implementation
   protected static FileDescriptor open(String path, int baudRate, int flags) throws IOException {
      file = new RandomAccessFile(path, "rw");
      return file.getFD();
   }

   @Implementation
   protected static void close() throws IOException {
      file.close();
   }
}
