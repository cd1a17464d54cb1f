/*
 * Shared setup and helpers for the Robolectric printer tests. Before each test, attachPrinter does
 * these steps in order: takes the running App, turns on the USB host feature, attaches
 * UsbPrinterStandIn, opens the app's settings and resets the process-wide UsbPrinterService. The
 * helpers then run the main looper until a condition holds and read back the bytes the printer
 * received. They split those bytes into ESC/POS GS v 0 raster images and write PNG and PDF files
 * for the tests to share or print.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.printer.UsbPrinterService;
import host.UsbPrinterStandIn;

/**
 * A host with USB host support and the USB printer stand-in attached, and what the tests read
 * back from the printer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {

    protected App app;
    /** The app's settings; most of them share the hidden key "". */
    protected SharedPreferences prefs;

    @Before
    public void attachPrinter() {
        app = (App) RuntimeEnvironment.getApplication();
        // Set before the printer is attached and before any screen or service starts, so every
        // screen and service a test starts afterwards sees a host with USB host support.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbPrinterStandIn.attach(app);
        // Tests write the DPI under the hidden key here before they start a screen or the service.
        prefs = app.getSharedPreferences("", Context.MODE_PRIVATE);
        // Done last, after the new printer is attached, so the singleton enters each test without
        // a connection or flags from the previous one.
        resetPrinterService();
    }

    /** The printer service is one per process and outlives the previous test's application. */
    protected static void resetPrinterService() {
        UsbPrinterService.INSTANCE.disconnect();
        // resetState and the two flags are reached by name through ReflectionHelpers, so renaming
        // them in UsbPrinterService breaks this helper at run time, not at compile time.
        ReflectionHelpers.callInstanceMethod(UsbPrinterService.INSTANCE, "resetState");
        ReflectionHelpers.setField(UsbPrinterService.INSTANCE, "receiverRegistered", false);
        ReflectionHelpers.setField(UsbPrinterService.INSTANCE, "connectRequested", false);
    }

    /** Runs the main looper, while background tasks go on, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Twenty seconds in all; the condition is checked before anything else, so one that
        // already holds returns at once without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the tasks posted to the main looper, and an exception thrown by one of
            // them comes out here; this is how the tests catch a ClassCastException from await(()
            // -> false).
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to move on between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait ends as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    protected static byte[] received() {
        return UsbPrinterStandIn.received();
    }

    /** Waits until the printer got at least the given number of bytes. */
    protected static byte[] awaitReceived(int length) {
        // At least, not exactly: more bytes may have arrived by the time received() is read again
        // for the return value.
        await(() -> received().length >= length);
        return received();
    }

    /** Width in bytes, rows and offset of each GS v 0 image in the data, in order. */
    protected static List<int[]> rasterImages(byte[] data) {
        List<int[]> images = new ArrayList<>();
        // i + 8 <= length keeps the whole 8-byte header in range. The header is GS v 0, a mode
        // byte that is skipped, then the width in bytes and the rows, each low byte first.
        for (int i = 0; i + 8 <= data.length; i++) {
            if (data[i] == 0x1D && data[i + 1] == 0x76 && data[i + 2] == 0x30) {
                // Example: bytes 0x30 0x00 give 48 + 256 x 0 = 48 bytes, a 384-dot line.
                int widthBytes = (data[i + 4] & 0xFF) + 256 * (data[i + 5] & 0xFF);
                int rows = (data[i + 6] & 0xFF) + 256 * (data[i + 7] & 0xFF);
                images.add(new int[]{widthBytes, rows, i});
                // Jumps past the image so that its data bytes are never read as a header. With the
                // loop's i++, the next check lands at i + 8 + width x rows, 3080 bytes on for a 48
                // x 64 strip. The recorded offset points at GS, so the image data starts at offset
                // + 8.
                i += 7 + widthBytes * rows;
            }
        }
        return images;
    }

    /** The rows of each GS v 0 image in the data, in order. */
    protected static int[] rasterRows(byte[] data) {
        return rasterImages(data).stream().mapToInt(image -> image[1]).toArray();
    }

    /** A PNG of a black box. */
    protected static File png(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel is opaque black; PNG is lossless, so the quality of 100 has no effect.
        bitmap.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A PDF of 200 x 200 pt pages, each with a black box 100 pt wide of the given height. */
    protected static File pdf(File file, int... boxHeights) throws IOException {
        // The box is 100 pt wide unless a width is given.
        return pdf(file, 100, boxHeights);
    }

    /** A PDF of 200 x 200 pt pages, each with a black box of the given width and height. */
    protected static File pdf(File file, float boxWidth, int... boxHeights) throws IOException {
        try (PDDocument document = new PDDocument()) {
            // One page for each height; with no heights the document has no pages.
            for (int height : boxHeights) {
                PDPage page = new PDPage(new PDRectangle(200, 200));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF coordinates start at the lower-left corner, so the box spans x 50 to 50
                    // + width and y 50 to 50 + height, leaving blank margin round it on the page.
                    content.addRect(50, 50, boxWidth, height);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }
}
