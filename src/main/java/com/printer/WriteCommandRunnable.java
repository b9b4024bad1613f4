/*
 * Writes a fixed three-byte command to ZQPrinter's shared output stream; any exception, including
 * a null stream, is printed and swallowed.
 */
package com.printer;

final class WriteCommandRunnable implements Runnable {

   WriteCommandRunnable(ZQPrinter printer) {}

   @Override
   public void run() {
      try {
         /**
          * 向打印机发送指令，请求打印机返回当前的状态。
          */
         byte[] cmd = {0x10, 0x04, 0x04};
         ZQPrinter.out.write(cmd);
      } catch (Exception e) {
         e.printStackTrace();
      }
      System.out.println("Write end!");
   }
}
