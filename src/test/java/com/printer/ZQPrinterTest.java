package com.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.graphics.*;
import android.hardware.usb.*;
import android.net.wifi.*;
import android.os.Looper;
import android.preference.*;
import android.view.*;
import android.widget.TextView;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.Set;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ZQPrinterTest {
   private ZQPrinter app;

   @Before
   public void launch() throws Exception {
      Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.printer");
      Class<?> launcher = Class.forName(start.getComponent().getClassName());
      app = (ZQPrinter) Robolectric.buildActivity(launcher.asSubclass(Activity.class), start).setup().get();
      shadowOf(app.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
   }

   private void click(int button) {
      app.findViewById(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static void assertReaches(InputStream peer) throws IOException {
      ZQPrinter.out.write(7);
      assertEquals(7, peer.read());
   }

   private static String said() {
      return ShadowToast.getTextOfLatestToast();
   }

   @Test
   public void start() throws Exception {
      View screen = app.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      File png = new File("target/main-screen.png").getAbsoluteFile();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
      System.out.println("Main screen: " + png);
      click(R.id.btnNetConnect);
      assertEquals("Enter an address", said());
      click(R.id.btnPrintLabel);
      assertEquals("Not connected", said());
   }

   @Test
   public void bluetoothAndSppSearchConnectAndDisconnect() throws Exception {
      click(R.id.btnSearchBT);
      app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("00:11:22:33:44:55", app.itemAdapter.getItem(0));
      BluetoothDevice paired = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(paired));
      click(R.id.btnSearchSPP);
      assertEquals("AA:BB:CC:DD:EE:FF", app.itemAdapter.getItem(0));
      click(R.id.btnConnectSPP);
      assertReaches(shadowOf(ZQPrinter.btSocket).getOutputStreamSink());
      click(R.id.btnDisconnectSPP);
      assertNull(ZQPrinter.in);
   }

   @Test
   public void usbAsksForPermissionThenConnects() throws Exception {
      UsbInterface printer = new UsbInterface(0, 0, null, 7, 1, 2);
      printer.setEndpoints(new UsbEndpoint[0]);
      UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
      configuration.setInterfaces(new UsbInterface[]{printer});
      UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, null, null, "1.0",
            new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
      UsbManager manager = app.getSystemService(UsbManager.class);
      shadowOf(manager).addOrUpdateUsbDevice(device, false);
      click(R.id.btnSearchUSB);
      click(R.id.btnUSBConnect);
      assertTrue(said().contains("permission"));
      shadowOf(manager).addOrUpdateUsbDevice(device, true);
      click(R.id.btnUSBConnect);
      assertReaches(shadowOf(app.usbConnection).getOutgoingDataStream());
      click(R.id.btnUSBDisconnect);
      assertNull(app.usbConnection);
   }

   @Test
   public void rs232ListsSerialNodesAndWritesThroughTheSerialPort() throws Exception {
      File dev = Files.createTempDirectory("dev").toFile();
      File node = new File(dev, "ttyS0");
      node.createNewFile();
      ZQPrinter.ttyDrivers = new File(dev, "drivers");
      Files.write(ZQPrinter.ttyDrivers.toPath(), ("pty " + dev + "/drivers 136 0 pty:slave\nserial " + dev + "/ttyS 4 64-95 serial\n").getBytes());
      click(R.id.btnSearchRS232);
      assertEquals(1, app.itemAdapter.getCount());
      click(R.id.btnRS232Connect);
      assertReaches(new FileInputStream(node));
      click(R.id.btnRS232Disconnect);
      assertNull(ZQPrinter.serialPort);
   }

   private String print(Socket peer) throws IOException {
      click(R.id.btnPrintLabel);
      byte[] got = new byte[168];
      new DataInputStream(peer.getInputStream()).readFully(got);
      return new String(got, "ISO-8859-1");
   }

   private static String status() {
      return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
   }

   @Test
   public void networkSearchConnectSettingsPrintAndStatus() throws Exception {
      WifiInfo wifi = ShadowWifiInfo.newInstance();
      shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
      shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
      try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
         click(R.id.btnSearchNet);
         assertEquals(1, app.itemAdapter.getCount());
         printer.accept().close();
         click(R.id.btnNetConnect);
         Socket peer = printer.accept();
         TextView label = app.findViewById(R.id.label);
         label.setText("標籤");
         String size = "\u001dv0\0\6\0\u0018\0";
         String blank = "\0\0\0\0\0\0";
         peer.getOutputStream().write(0x12);
         String first = print(peer);
         assertEquals("\u001b@\u001bM\0" + new String("標籤\n".getBytes("GBK"), "ISO-8859-1") + size + blank.repeat(4)
               + "\0\u00ff\u00ff\u00ff\u00ff\0".repeat(16) + blank.repeat(4) + "\n\n\n\u0010\u0004\u0004", first);
         assertEquals("Paper present", status());

         shadowOf(app).clickMenuItem(0);
         Intent settings = shadowOf(app).getNextStartedActivity();
         ListPreference language = (ListPreference) Robolectric.buildActivity(SettingsActivity.class, settings)
               .setup().get().findPreference("SYSTEM_LNG");
         assertEquals("GBK", language.getSummary());
         language.getOnPreferenceChangeListener().onPreferenceChange(language, "BIG5");
         language.setValue("BIG5");
         assertEquals("BIG5", language.getSummary());
         click(R.id.btnChangeFont);
         click(R.id.btnChangeImage);
         assertEquals(Typeface.MONOSPACE, label.getTypeface());
         peer.getOutputStream().write(0x72);
         String second = print(peer);
         assertTrue(second.startsWith("\u001b@\u001bM\1" + new String("標籤\n".getBytes("BIG5"), "ISO-8859-1") + size));
         assertNotEquals(first.substring(18), second.substring(18));
         assertEquals("Paper out", status());
         print(peer);
         assertEquals("No reply", status());
         click(R.id.btnBTDisconnect);
         assertEquals(-1, peer.getInputStream().read());
      }
   }
}
