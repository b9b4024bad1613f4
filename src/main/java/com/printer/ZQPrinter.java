/*
 * Finds a label printer and prints to it over one of several links: Bluetooth discovery, paired
 * Bluetooth, a TCP scan of the local subnet, USB or a serial device node. Each connect button runs
 * an opener on the shared executor and waits for it; the opener stores the link in the static in
 * and out streams, so the connection made last is the one used. Printing builds the whole job in
 * memory, writes it on the executor, and then reads one status byte with a three-second limit. The
 * result of every print attempt is shown in a dialog.
 */
package com.printer;

import static android.Manifest.permission.*;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.graphics.*;
import android.hardware.usb.*;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.serialport.SerialPort;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

public class ZQPrinter extends Activity {
   /**
    * Printing writes the job to out and reads the status reply from in.
    */
   static InputStream in;
   static OutputStream out;
   static BluetoothSocket btSocket;
   static Socket socket;
   static SerialPort serialPort;
   /**
    * Each line lists a tty driver, with its device node prefix as the second field and its type as
    * the last; the field is not final, so it can point at another file.
    */
   static File ttyDrivers = new File("/proc/tty/drivers");
   /** Cached, so a timed-out read holds up no later task. */
   static final ExecutorService executor = Executors.newCachedThreadPool();
   /**
    * The standard Bluetooth Serial Port Profile service UUID, used for RFCOMM sockets.
    */
   private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
   /**
    * The usual raw TCP printing port, used both by the network scan and by the network connect.
    */
   private static final int PORT = 9100;
   private static final int BAUD = 9600;
   private static final int[] IMAGES = {R.drawable.label1, R.drawable.label2, R.drawable.label3};

   ArrayAdapter<String> itemAdapter;
   UsbDeviceConnection usbConnection;
   private UsbInterface usbInterface;
   private EditText addressField;
   private EditText labelField;
   /**
    * Either 0 or 1: it picks the typeface and is sent as the font argument of ESC M.
    */
   private int font;
   /**
    * Index into IMAGES, cycled by onBtnChangeImage.
    */
   private int image;

   /**
    * Opens the link named by the address and sets in and out; a thrown exception is shown as the
    * reason the connect failed.
    */
   private interface Opener {
      void open(String address) throws Exception;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);
      addressField = findViewById(R.id.address);
      labelField = findViewById(R.id.label);
      ViewGroup buttons = findViewById(R.id.buttons);
      ButtonClickListener listener = new ButtonClickListener(this);
      for (int i = 0; i < buttons.getChildCount(); i++) {
         buttons.getChildAt(i).setOnClickListener(listener);
      }
      itemAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
      Spinner items = findViewById(R.id.items);
      items.setAdapter(itemAdapter);
      items.setOnItemSelectedListener(new ItemSelectedListener(this, addressField));
      // Each discovery result adds its MAC address, so the list filled by onBtnSearchBT grows
      // asynchronously.
      registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            itemAdapter.add(device.getAddress());
         }
      }, new IntentFilter(BluetoothDevice.ACTION_FOUND));
      // Asks for permissions only on first creation, not when the activity is recreated from saved
      // state.
      if (savedInstanceState == null) {
         requestPermissions(new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION}, 1);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      menu.add("Settings");
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Every menu item opens the settings screen; only one item is ever added.
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
   }

   private void say(String text) {
      Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
   }

   void onBtnSearchBT() {
      itemAdapter.clear();
      BluetoothAdapter.getDefaultAdapter().startDiscovery();
   }

   void onBtnSearchSPP() {
      itemAdapter.clear();
      for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
         itemAdapter.add(device.getAddress());
      }
   }

   void onBtnSearchNet() {
      int ip = getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo().getIpAddress();
      List<Future<String>> probes = new ArrayList<>();
      // Scans hosts 1 to 254 of the /24 subnet, skipping 0 and 255.
      for (int i = 1; i < 255; i++) {
         String host = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + i;
         // All probes run in parallel on the cached pool; a refused or timed-out connect, with a
         // 500 ms limit, fails the future.
         probes.add(executor.submit(() -> {
            try (Socket probe = new Socket()) {
               probe.connect(new InetSocketAddress(host, PORT), 500);
               return host;
            }
         }));
      }
      itemAdapter.clear();
      // Waits on the UI thread for every probe; hosts that answered are added in address order.
      for (Future<String> probe : probes) {
         try {
            itemAdapter.add(probe.get());
         } catch (Exception e) {
            // no printer there
         }
      }
   }

   void onBtnSearchUSB() {
      itemAdapter.clear();
      // The keys are the device names that onBtnUSBConnect looks up again.
      itemAdapter.addAll(getSystemService(UsbManager.class).getDeviceList().keySet());
   }

   /** Lists the device nodes of the drivers whose type, the last field, is serial. */
   void onBtnSearchRS232() {
      itemAdapter.clear();
      try {
         for (String line : Files.readAllLines(ttyDrivers.toPath())) {
            // For example, "serial /dev/ttyS 4 64-95 serial" gives the prefix /dev/ttyS and the
            // type serial.
            String[] fields = line.split("\\s+");
            if (!fields[fields.length - 1].equals("serial")) {
               continue;
            }
            // Lists the prefix's directory and keeps the entries that start with the prefix, e.g.
            // /dev/ttyS0 and /dev/ttyS1.
            for (File node : new File(fields[1]).getParentFile().listFiles()) {
               if (node.getPath().startsWith(fields[1])) {
                  itemAdapter.add(node.getPath());
               }
            }
         }
      } catch (IOException e) {
         say(e.toString());
      }
   }

   private void connect(Opener opener) {
      String address = addressField.getText().toString().trim();
      if (address.isEmpty()) {
         say("Enter an address");
         return;
      }
      try {
         // The opener runs off the main thread, because Android forbids network I/O there; get
         // blocks until it finishes.
         executor.submit(() -> {
            opener.open(address);
            return null;
         }).get();
         say("Connected to " + address);
      } catch (Exception e) {
         // The cause is the exception the opener threw.
         say("Cannot connect to " + address + ": " + e.getCause());
      }
   }

   private void openBluetooth(String address) throws IOException {
      BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(SPP_UUID);
      // btSocket, in and out change only after connect succeeds, so a failed attempt leaves the
      // earlier link in place.
      s.connect();
      btSocket = s;
      in = s.getInputStream();
      out = s.getOutputStream();
   }

   void onBtnConnect() {
      connect(address -> {
         // A valid MAC address goes to Bluetooth; anything else is treated as a host on the
         // printing port.
         if (BluetoothAdapter.checkBluetoothAddress(address)) {
            openBluetooth(address);
            return;
         }
         socket = new Socket(address, PORT);
         in = socket.getInputStream();
         out = socket.getOutputStream();
      });
   }

   void onBtnSPPConnect() {
      connect(this::openBluetooth);
   }

   void onBtnRS232Connect() {
      connect(address -> {
         serialPort = new SerialPort(new File(address), BAUD, 0);
         in = serialPort.getInputStream();
         out = serialPort.getOutputStream();
      });
   }

   void onBtnUSBConnect() {
      UsbManager manager = getSystemService(UsbManager.class);
      connect(name -> {
         UsbDevice device = manager.getDeviceList().get(name);
         if (device == null) {
            throw new IOException("unknown device");
         }
         // Without permission, the code asks for it and fails this attempt, so connect must be
         // pressed again once it is granted.
         if (!manager.hasPermission(device)) {
            manager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                  new Intent("com.printer.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
            throw new IOException("asked for permission");
         }
         usbConnection = manager.openDevice(device);
         usbInterface = device.getInterface(0);
         // Passing true forces the claim and detaches any kernel driver.
         usbConnection.claimInterface(usbInterface, true);
         // Slot 0 holds the bulk OUT endpoint and slot 1 the bulk IN one; a later endpoint with
         // the same direction replaces an earlier one.
         UsbEndpoint[] bulk = new UsbEndpoint[2];
         for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
               bulk[endpoint.getDirection() == UsbConstants.USB_DIR_IN ? 1 : 0] = endpoint;
            }
         }
         in = new InputStream() {
            @Override
            public int read() {
               byte[] b = new byte[1];
               // A timeout of 0 waits without limit; a transfer result of 0 or below gives -1, the
               // end of the stream.
               return usbConnection.bulkTransfer(bulk[1], b, 1, 0) > 0 ? b[0] & 0xff : -1;
            }
         };
         out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
               write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
               // Allows 5 seconds per transfer; a negative result means the transfer failed.
               if (usbConnection.bulkTransfer(bulk[0], b, off, len, 5000) < 0) {
                  throw new IOException("USB write failed");
               }
            }
         };
      });
   }

   int Disconnect() {
      try {
         // Returns the task's own result, or 101 if the task throws, is interrupted or cannot be
         // submitted.
         return executor.submit(new CloseConnectionsTask()).get();
      } catch (Exception e) {
         return 101;
      }
   }

   void onBtnUSBDisconnect() {
      Disconnect();
      // The streams are closed first; the USB connection exists only if a USB link was opened.
      if (usbConnection != null) {
         usbConnection.releaseInterface(usbInterface);
         usbConnection.close();
         usbConnection = null;
      }
   }

   void onBtnRS232Disconnect() {
      Disconnect();
   }

   void onBtnSPPDisconnect() {
      Disconnect();
   }

   void onBtnChangeFont() {
      font ^= 1;
      labelField.setTypeface(font == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
   }

   void onBtnChangeImage() {
      // Wraps around, e.g. from 2 back to 0.
      image = (image + 1) % IMAGES.length;
      ((ImageView) findViewById(R.id.image)).setImageResource(IMAGES[image]);
   }

   void onBtnPrintLabel() {
      // out is still null when no connect has ever succeeded.
      if (out == null) {
         say("Not connected");
         return;
      }
      String status;
      try {
         ByteArrayOutputStream label = new ByteArrayOutputStream();
         // ESC @ resets the printer and ESC M selects the font.
         label.write(new byte[]{0x1b, '@', 0x1b, 'M', (byte) font});
         // The text encoding is the one chosen in settings, GBK by default; an unknown name throws
         // and ends as Print failed.
         String charset = PreferenceManager.getDefaultSharedPreferences(this).getString("SYSTEM_LNG", "GBK");
         label.write(labelField.getText().toString().getBytes(charset));
         label.write('\n');
         raster(label, BitmapFactory.decodeResource(getResources(), IMAGES[image]));
         label.write(new byte[]{'\n', '\n', '\n'});
         executor.submit(() -> {
            out.write(label.toByteArray());
            return null;
         }).get();
         executor.execute(new WriteCommandRunnable(this));
         byte[] reply = new byte[1];
         // A read that takes longer than 3 seconds throws TimeoutException and gives No reply.
         int read = executor.submit(new StreamReadTask(in, reply)).get(3, TimeUnit.SECONDS);
         // Either of bits 0x60 means paper out, e.g. 0x12 gives Paper present and 0x72 gives Paper
         // out.
         status = read < 1 ? "No reply" : (reply[0] & 0x60) == 0 ? "Paper present" : "Paper out";
      } catch (TimeoutException e) {
         status = "No reply";
      } catch (Exception e) {
         status = "Print failed: " + e;
      }
      new AlertDialog.Builder(this).setMessage(status)
            .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
            .setNegativeButton(android.R.string.cancel, new DialogCancelListener(this)).show();
   }

   /** GS v 0: a pixel darker than mid-grey is a dot; 8 a byte, high bit first. */
   private static void raster(ByteArrayOutputStream label, Bitmap image) {
      // Bytes per row, rounded up: 41 pixels give 6 bytes.
      int width = (image.getWidth() + 7) / 8;
      int height = image.getHeight();
      // GS v 0 in mode 0, followed by the width in bytes and the height in rows, each low byte
      // first.
      label.write(new byte[]{0x1d, 'v', '0', 0, (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width * 8; x += 8) {
            int dots = 0;
            // Stops at the image edge, so the padding bits of the last byte stay 0.
            for (int bit = 0; bit < 8 && x + bit < image.getWidth(); bit++) {
               int pixel = image.getPixel(x + bit, y);
               // Compares the sum with 384, i.e. the average of the three channels with 128.
               if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128) {
                  dots |= 0x80 >> bit;
               }
            }
            label.write(dots);
         }
      }
   }
}
