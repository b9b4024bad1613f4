/*
 * Closes ZQPrinter's shared static connections in turn: input stream, output stream, Bluetooth
 * socket, network socket, then serial port. Any that is null is skipped, and a failure on one does
 * not stop the rest.
 */
package com.printer;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Callable;

final class CloseConnectionsTask implements Callable<Integer> {

   @Override
   public Integer call() {
      int result = 1;
      if (ZQPrinter.in != null) {
         try {
        	 Log.e("AB-3X0M", "Close in");
            ZQPrinter.in.close();
            // The field is cleared only after a successful close; if close throws, it keeps the
            // stream.
            ZQPrinter.in = null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      if (ZQPrinter.out != null) {
         try {
        	 Log.e("AB-3X0M", "Close out");
            ZQPrinter.out.close();
            ZQPrinter.out = null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      if (ZQPrinter.btSocket != null) {
         try {
        	 Log.e("AB-3X0M", "Close btSocket");
            // Unlike the streams, the socket fields keep their references after closing.
            ZQPrinter.btSocket.close();
         } catch (IOException e) {
            e.printStackTrace();
            // A failed close returns 101 once the rest are closed; success returns 1.
            result = 101;
         }
      }
      if (ZQPrinter.socket != null) {
         try {
        	 Log.e("AB-3X0M", "Close socket");
            ZQPrinter.socket.close();
         } catch (IOException e) {
            e.printStackTrace();
            result = 101;
         }
      }
      if (ZQPrinter.serialPort != null) {
         try {
        	 Log.e("AB-3X0M", "Close SerialPort");
         	ZQPrinter.serialPort.Close();
         } catch (IOException e) {
            e.printStackTrace();
         }
         // The serial port reference is cleared even when Close throws.
         ZQPrinter.serialPort=null;
      }
      return result;
   }
}
