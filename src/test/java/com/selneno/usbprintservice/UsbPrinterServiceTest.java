package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.printer.UsbPrinterService;
import host.UsbPrinterStandIn;

public class UsbPrinterServiceTest extends PrinterTestBase {

    private final UsbPrinterService printer = UsbPrinterService.INSTANCE;
    /**
     * JUnit builds a new test object for each test, so this starts null each time; it must be set
     * before assertError reads it.
     */
    private MutableLiveData<Bundle> status;

    /** Initializes and connects the printer service; returns the last status it posted. */
    private int connect() {
        status = printer.getStatusLiveData();
        printer.initialize(app);
        printer.connect();
        // Runs the tasks posted to the main looper, such as the LiveData postValue delivery and
        // UsbPermissionStandIn's permission answer, so getValue below holds what connect produced.
        shadowOf(Looper.getMainLooper()).idle();
        // The tests take 3 as connected; printerFound counts a device as found only when this
        // returns 3.
        return status.getValue().getInt("RECEIPT_PRINTER_STATUS");
    }

    /** Row 0: dots at pixels 0, 2, 3, 7 and 8 to 15; row 1 white. */
    private static Bitmap pattern() {
        // The bitmap is 16 by 2, so indices 0 to 15 are row 0 and 16 to 31 are row 1.
        int[] pixels = new int[32];
        Arrays.fill(pixels, Color.WHITE);
        for (int dot : new int[]{0, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14, 15}) {
            pixels[dot] = Color.BLACK;
        }
        return Bitmap.createBitmap(pixels, 16, 2, Bitmap.Config.ARGB_8888);
    }

    /** The two 48-byte rows of the pattern on 384 dots. */
    private static byte[] patternRows() {
        // Each 16-pixel row is padded to 384 dots, which is 384 / 8 = 48 bytes, so the two rows
        // make 96 bytes.
        byte[] rows = new byte[96];
        // Pixels 0, 2, 3 and 7 set bits 7, 5, 4 and 0, most significant first: 0x80 + 0x20 + 0x10
        // + 0x01 = 0xB1.
        rows[0] = (byte) 0xB1;
        // Pixels 8 to 15 fill the second byte; everything after it, and all of row 1, stays 0.
        rows[1] = (byte) 0xFF;
        return rows;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void threeImageEncodingsHaveTheirHeadersAndPackEightDotsABit() {
        assertEquals(3, connect());
        assertTrue(printer.printBitmap(pattern(), 0));
        // The 8 header bytes carry the row width, 48, and the row count, 2, each as two bytes with
        // the low byte first. The 96 data bytes follow, making 104 in all.
        assertArrayEquals(concat(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 2, 0), patternRows()), awaitReceived(104));

        UsbPrinterStandIn.attach(app);
        // In the expected bytes below, 0x80, 1 is 384 with the low byte first (128 + 256), and 2,
        // 0 is the row count. That makes 5 + 15 + 96 + 7 = 123 bytes.
        assertTrue(printer.printImageCompact(pattern(), 0));
        // GS ( L store with 96 + 10 bytes after pL pH, width 384 in dots, 2 rows; then print it
        assertArrayEquals(concat(bytes(0x1B, 0x40, 0x1B, 0x61, 0),
                bytes(0x1D, 0x28, 0x4C, 106, 0, 0x30, 0x70, 0x30, 1, 1, 0x31, 0x80, 1, 2, 0), patternRows(),
                bytes(0x1D, 0x28, 0x4C, 2, 0, 0x30, 0x32)), awaitReceived(123));

        UsbPrinterStandIn.attach(app);
        // Here the row width (48) and the row count (2) each take a single byte.
        assertTrue(printer.printImageRasterMode(pattern(), 0));
        assertArrayEquals(concat(bytes(0x1B, 0x40, 0x1B, 0x58, 0x34, 48, 2), patternRows(), bytes(0x1B, 0x58, 0x32, 2)),
                awaitReceived(105));
    }

    /** Rows of each strip: the number at rowsAt after each header, in one byte or two. */
    private static List<Integer> strips(byte[] data, byte[] header, int rowsAt, boolean twoBytes) {
        List<Integer> rows = new ArrayList<>();
        // Every start offset is tried. The test images' data bytes are only 0x00 or 0xFF, so they
        // cannot look like a header.
        for (int i = 0; i + header.length <= data.length; i++) {
            if (Arrays.equals(header, Arrays.copyOfRange(data, i, i + header.length))) {
                // Reads the count with the low byte first: the bytes 0x80, 0 give 128.
                rows.add((data[i + rowsAt] & 0xFF) + (twoBytes ? 256 * (data[i + rowsAt + 1] & 0xFF) : 0));
            }
        }
        return rows;
    }

    @Test
    public void tallImagesGoOutInStripsOfEachEncodingsHeight() {
        connect();
        // Each of the 300 rows is 0xFF followed by 47 zero bytes on 384 dots.
        Bitmap tall = Bitmap.createBitmap(8, 300, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLACK);
        printer.printBitmap(tall, 0);
        // Raster strips hold at most 64 rows: 64 × 4 + 44 = 300. Each strip has an 8-byte header,
        // hence 5 × 8 + 300 × 48 bytes.
        assertArrayEquals(new int[]{64, 64, 64, 64, 44}, rasterRows(awaitReceived(5 * 8 + 300 * 48)));

        UsbPrinterStandIn.attach(app);
        printer.printImageCompact(tall, 0);
        // Compact strips hold at most 128 rows: 128 + 128 + 44 = 300. Each strip has 22 command
        // bytes after the 5-byte prefix. The row count sits after the two width bytes, at offset 8
        // of the match.
        assertEquals(List.of(128, 128, 44), strips(awaitReceived(5 + 3 * 22 + 300 * 48), bytes(0x30, 0x70, 0x30, 1, 1, 0x31), 8, true));

        UsbPrinterStandIn.attach(app);
        printer.printImageRasterMode(tall, 0);
        // A one-byte count caps these strips at 255 rows: 255 + 45 = 300. Each strip has 9 command
        // bytes after the 2-byte prefix.
        assertEquals(List.of(255, 45), strips(awaitReceived(2 + 2 * 9 + 300 * 48), bytes(0x1B, 0x58, 0x34), 4, false));
    }

    @Test
    public void textIsSentAsLatin1WithThePoundSignRewrittenAndFeedsAreLineFeeds() {
        connect();
        // Empty text is refused and sends nothing, as the 8-byte total below shows.
        assertFalse(printer.printText(""));
        assertTrue(printer.printText("£5 é€"));
        printer.feedLines(0);
        printer.feedLines(3);
        // £ arrives as 0x9C rather than its Latin-1 byte 0xA3. é arrives as 0xE9, and €, which has
        // no Latin-1 byte, becomes '?'. feedLines(0) adds nothing.
        assertArrayEquals(bytes(0x9C, '5', ' ', 0xE9, '?', 0x0A, 0x0A, 0x0A), awaitReceived(8));
    }

    /** Asserts the last status is the error with the given message. */
    private void assertError(String message) {
        shadowOf(Looper.getMainLooper()).idle();
        // 95 is the status that goes with an error message.
        assertEquals(95, status.getValue().getInt("RECEIPT_PRINTER_STATUS"));
        assertEquals(message, status.getValue().getString("RECEIPT_PRINTER_MSG"));
    }

    @Test
    public void imagesAreRefusedBeforeAPrinterIsFoundAndAfterADisconnect() {
        // Taken here rather than through connect(), because the first print comes before any
        // connection.
        status = printer.getStatusLiveData();
        assertFalse(printer.printBitmap(pattern(), 0));
        assertError("Not connected to any USB printer");
        connect();
        printer.disconnect();
        assertFalse(printer.printImageCompact(pattern(), 0));
        assertError("Not connected to any USB printer");
        assertEquals(0, received().length);
    }

    @Test
    public void aFailedTransferIsReportedInsteadOfACompletedPrint() {
        connect();
        // From here on, every bulk transfer returns -1.
        UsbPrinterStandIn.unplug();
        assertFalse(printer.printImageCompact(pattern(), 0));
        assertError("Unable to send data to the printer");
        // The failure persists: later images and text are refused as well.
        assertFalse(printer.printBitmap(pattern(), 0));
        assertFalse(printer.printText("x"));
    }

    @Test
    public void printerWithoutPermissionConnectsOnceTheUserAllowsIt() {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice device = UsbPrinterStandIn.attach(app);
        // Revokes until hasPermission is false, so connect finds a printer it may not use and has
        // to request permission.
        while (usbManager.hasPermission(device)) {
            shadowOf(usbManager).revokePermission(device, app.getPackageName());
        }
        printer.getStatusLiveData();
        printer.initialize(app);
        printer.connect();
        // UsbPermissionStandIn grants the request on this looper turn and sends its PendingIntent,
        // after which printing works.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.printText("x"));
        assertArrayEquals(bytes('x'), received());
    }

    @Test
    public void onlyUnpluggingThePrinterInUseDisconnectsIt() {
        UsbDevice device = UsbPrinterStandIn.attach(app);
        connect();
        // A second device with its own name and serial; it is never added to the UsbManager.
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x1234, 0x0001, 0, 0, 0, "Keys", "Keyboard",
                "1.0", new UsbConfiguration[0], "0002", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0002";
                    }
                });
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        // Detach broadcasts reach receivers only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.printText("A"));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the printer's own detach ends the connection, so B is refused and only A reached
        // the cable.
        assertFalse(printer.printText("B"));
        assertArrayEquals(bytes('A'), received());
    }

    /** Whether the app and the printer service take the device for a printer. */
    private boolean[] printerFound(int deviceClass, int interfaceClass, int vendorId, int productId) {
        UsbPrinterStandIn.attach(app, deviceClass, interfaceClass, vendorId, productId);
        resetPrinterService();
        // Both checks must agree: the app's hasUsbPrinter() and a connect() that ends in status 3.
        return new boolean[]{app.hasUsbPrinter(), connect() == 3};
    }

    @Test
    public void printersAreKnownByClassVendorOrProduct() {
        int hid = UsbConstants.USB_CLASS_HID;
        int printerClass = UsbConstants.USB_CLASS_PRINTER;
        boolean[] yes = {true, true};
        // A printer class on either the device or the interface is enough, whatever the ids.
        assertArrayEquals(yes, printerFound(printerClass, hid, 0x1234, 0x5678));
        assertArrayEquals(yes, printerFound(0, printerClass, 0x1234, 0x5678));
        // With only HID classes, vendor 0x0519 or 0x04B8, or product 0x154F or 0x0002, still
        // counts as a printer.
        assertArrayEquals(yes, printerFound(hid, hid, 0x0519, 0x5678));
        assertArrayEquals(yes, printerFound(hid, hid, 0x04B8, 0x5678));
        assertArrayEquals(yes, printerFound(hid, hid, 0x1234, 0x154F));
        assertArrayEquals(yes, printerFound(hid, hid, 0x1234, 0x0002));
        // HID classes with none of those ids: neither check finds a printer.
        assertArrayEquals(new boolean[]{false, false}, printerFound(hid, hid, 0x1234, 0x5678));
    }
}
