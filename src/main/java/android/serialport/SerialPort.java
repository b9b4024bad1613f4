/*
 * Opens a serial device file through a native library and exposes a pair of streams over the
 * descriptor it returns. The static block loads the library before any native call can run. The
 * constructor first makes sure the file is readable and writable, raising access through su if it
 * is not, then opens the file natively and wraps the one descriptor in an input and an output
 * stream. Close hands off to the native close.
 */
package android.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 功能：串口类
 */
public class SerialPort {
    /**
     * 串口文件描述
     */
    private FileDescriptor fileDescriptor;

    /**
     * 文件输入流
     */
    private FileInputStream fileInputStream;

    /**
     * 文件输出流
     */
    private FileOutputStream fileOutputStream;

    /**
     * 调用JNI加载文件
     */
    static {
        Log.i("chw", "SerialPort ---> loadLibrary");
        // Runs once when the class is first loaded, so open and close are bound before the
        // constructor can call them; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("serial_port");
    }

    /**
     * 业务说明：打开串口并获取文件输入流和文件输出流
     * 传入参：串口文件对象
     * 波特率、其它标识
     */
    public SerialPort(File file, int baudRate, int flags) throws IOException {
        Log.i("chw", "SerialPort ---> SerialPort");
        /**
         * 检查是否有文件读/写权限
         */
        if (!file.canRead() || !file.canWrite()) {
            try {
                /**
                 * 提升文件权限
                 */
                Process p = Runtime.getRuntime().exec("/system/bin/su");
                // These lines go to the su shell's stdin: give ownership to this app's uid, limit
                // the mode to owner read and write, then exit so waitFor returns.
                String cmd = "chown " + android.os.Process.myUid() + " " + file.getAbsolutePath() + "\n"
                        + "chmod 600 " + file.getAbsolutePath() + "\n"
                        + "exit\n";
                p.getOutputStream().write(cmd.getBytes());
                p.getOutputStream().close();
                int exit = p.waitFor();
                p.destroy();
                // Success needs both a zero exit code and a fresh access check; a zero exit alone
                // is not enough.
                if ((exit != 0) || !file.canRead() || !file.canWrite()) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure above, including the SecurityException thrown inside the try, an
                // IOException from exec or an InterruptedException from waitFor, reaches callers
                // as a new SecurityException.
                throw new SecurityException();
            }
            Log.i("chw", "Get serial port read/write   permission");
        }
        Log.i("chw", file.getAbsolutePath() + "," + baudRate);
        /**
         * 通过JNI打开串口文件
         */
        fileDescriptor = open(file.getAbsolutePath(), baudRate, flags);
        // A null descriptor means the native open failed, so the constructor throws before either
        // stream is created.
        if (fileDescriptor == null) {
            Log.e("SerialPort", "native open returns null: "
                    + file.getAbsolutePath());
            throw new IOException();
        }

        /**
         * 获取文件输入流和输出流
         */
        fileInputStream = new FileInputStream(fileDescriptor);
        // Both streams share one descriptor, so reads and writes go to the same open device.
        fileOutputStream = new FileOutputStream(fileDescriptor);
    }

    /**
     * 业务说明：获取文件输入流
     */
    public InputStream getInputStream() {
        Log.i("chw", "SerialPort ---> getInputStream");
        return fileInputStream;
    }

    /**
     * 业务说明：获取文件输出流
     */
    public OutputStream getOutputStream() {
        Log.i("chw", "SerialPort ---> getOutputStream");
        return fileOutputStream;
    }

    /**
     * 业务说明：关闭串口
     */
    public void Close() throws IOException {
        // Calls the static native close, which takes no descriptor argument.
        close();
    }

    /**
     * 业务说明：native打开串口函数
     * 传入参：串口地址
     * 波特率
     * 其它标识
     */
    private static native FileDescriptor open(String path, int baudRate,
                                              int flags);

    /**
     * 业务说明：native关闭串口函数
     */
    private static native void close();
}
