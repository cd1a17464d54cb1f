/*
 * Drives a USB receipt printer through one shared enum instance: it finds an attached printer,
 * gets USB permission, claims the interface of its bulk OUT endpoint, and sends text, control
 * bytes and images by bulk transfer. getStatusLiveData must create the LiveData before initialize
 * runs, because initialize posts a message; initialize then registers a receiver for permission
 * results and attach/detach broadcasts and scans the device list. connect sets a flag so that the
 * next permission grant, or a scan that finds permission already held, opens the connection.
 * Images pass through BitmapUtils and dithering to one byte per pixel. One of three encoders then
 * packs 8 pixels per byte in strips of 64, 128 or 255 rows, and every send goes through sendBytes
 * in 8192-byte chunks under transferLock.
 */
package app.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import log.Logger;

/**
 * The single constant makes one shared instance, built on first use. The instance fields below are
 * shared by the broadcast receiver callbacks and the public calls.
 */
public enum UsbPrinterService {

    INSTANCE;

    /**
     * initPrinter sends this alone, and printImageStrip and printImageRaster queue it at the head
     * of every image job.
     */
    private final static byte[] INIT_COMMAND = new byte[]{(byte) 0x1B, (byte) 0x40};
    private final static byte[] STATUS_REQUEST = new byte[]{(byte) 0x1D, (byte) 0x41};

    private final static byte[] ALIGN_LEFT = new byte[]{(byte) 0x1B, (byte) 0x61, (byte) 0x00};
    private final static byte[] ALIGN_CENTER = new byte[]{(byte) 0x1B, (byte) 0x61, (byte) 0x01};
    private final static byte[] ALIGN_RIGHT = new byte[]{(byte) 0x1B, (byte) 0x61, (byte) 0x02};

    // Bold Text
    private final static byte[] BOLD_ON = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x01};
    private final static byte[] BOLD_OFF = new byte[]{(byte) 0x1B, (byte) 0x45, (byte) 0x00};

    private final static byte[] TAB_CHAR = new byte[]{(byte) 0x09};
    /**
     * feedLines repeats this single byte count times.
     */
    private final static byte[] LINE_FEED_CHAR = new byte[]{(byte) 0x0A};

    /**
     * Each table is indexed by a pixel value of 0 or 1 and gives 0 or that bit's weight. The
     * encoders add seven lookups plus the eighth pixel as is, so pixels 1,0,1,1,0,0,0,1 pack to
     * 0x80+0x20+0x10+0x01 = 0xB1. A pixel value other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final static int[] BIT_MASK_7 = new int[]{0, 0x80};
    private final static int[] BIT_MASK_6 = new int[]{0, 0x40};
    private final static int[] BIT_MASK_5 = new int[]{0, 0x20};
    private final static int[] BIT_MASK_4 = new int[]{0, 0x10};
    private final static int[] BIT_MASK_3 = new int[]{0, 0x08};
    private final static int[] BIT_MASK_2 = new int[]{0, 0x04};
    private final static int[] BIT_MASK_1 = new int[]{0, 0x02};

    /**
     * printImageStrip appends this after each strip. It has the same three-byte prefix and
     * low/high length pair (here 2, 0) as the header that encodeGraphicsCommand builds.
     */
    private final static byte[] PRINT_GRAPHICS_COMMAND = new byte[]{(byte) 0x1d, (byte) 0x28, (byte) 0x4c, (byte) 0x02, (byte) 0x00, (byte) 0x30, (byte) 0x32};

    private Context context;

    /**
     * Holds either PRINTER_STATE_IDLE or CONNECTED_TO_STD_USB_PRINTER. The three image paths
     * refuse to print unless it is the latter, and initialize returns early unless it is idle.
     */
    private int printerState = 0;

    /**
     * Raw list of boxed Byte values. It queues command bytes until flushBuffer turns them into an
     * array for one send.
     */
    private final List pendingBytes = new ArrayList<>();

    /**
     * When true, feedLines, printText and initPrinter queue their bytes in pendingBytes instead of
     * sending them.
     */
    private boolean bufferingEnabled = false;

    /**
     * Pause after every chunk in sendBytes, so a 20000-byte job waits three times, 150 ms in all.
     */
    private int sleepIntervalMs = 50;

    /**
     * Last value given to setState, with 99 stored as 0. In this class it is read only by the log
     * line in setState.
     */
    private int connectionState;

    private UsbManager usbManager;

    /**
     * Set by findPrinterDevice and by the permission broadcast, and cleared by disconnect. The
     * detach handler compares the detached device against it.
     */
    private UsbDevice usbDevice;

    /**
     * Set by findEndpoints, claimed by openConnection and released by releaseUsbInterface.
     */
    private UsbInterface usbInterface;

    private UsbDeviceConnection usbConnection;

    private UsbEndpoint inEndpoint;

    /**
     * sendBytes transfers nothing while this or usbConnection is null.
     */
    private UsbEndpoint outEndpoint;

    private final Object stateLock = new Object();
    /**
     * Held by sendBytes for a whole job, so chunks of two concurrent jobs never interleave on the
     * OUT endpoint.
     */
    private final Object transferLock = new Object();

    /**
     * Target width handed to BitmapUtils.alignBitmap by the three image methods. setPrintWidth
     * changes it, and resetState puts it back to 384.
     */
    private int maxImageWidth = 384;

    private final static int PRINTER_STATE_IDLE = 0;

    /**
     * printerState is set to this as soon as permission is held for usbDevice, before any
     * connection is opened.
     */
    private static final int CONNECTED_TO_STD_USB_PRINTER = 1;

    // Internal state machine Constants
    private static final int RECEIPT_PRINTER_STATUS_IDLE = 99;

    private static final int RECEIPT_PRINTER_STATUS_USB_PERMISSION_REQUESTED = 12;

    private static final int RECEIPT_PRINTER_STATUS_USB_DEVICE_ATTACHED = 10;
    private static final int RECEIPT_PRINTER_STATUS_USB_DEVICE_DETACHED = 11;

    private static final int RECEIPT_PRINTER_STATUS_USB_PERMISSION_GRANTED = 13;
    private static final int RECEIPT_PRINTER_STATUS_USB_PERMISSION_DENIED = 14;

    /**
     * Bundle keys: the int under RECEIPT_PRINTER_STATUS is a status code, and the string under
     * RECEIPT_PRINTER_MSG carries a device name or message text.
     */
    private static final String RECEIPT_PRINTER_STATUS = "RECEIPT_PRINTER_STATUS";
    private static final String RECEIPT_PRINTER_MSG = "RECEIPT_PRINTER_MSG";

    private static final int RECEIPT_PRINTER_STATUS_CONNECTED = 3;

    private static final int RECEIPT_PRINTER_STATUS_ERROR = 95;

    /**
     * Codes posted by notifyPrinterName and notifyMessage; notifyError posts
     * RECEIPT_PRINTER_STATUS_ERROR.
     */
    private static final int RECEIPT_PRINTER_STATUS_DEV_NAME = 97;
    private static final int RECEIPT_PRINTER_STATUS_MESSAGE = 98;
    /**
     * Action of this app's permission-result broadcast. The same string is both the receiver
     * filter action and the action of the PendingIntent passed to requestPermission.
     */
    private static final String USB_PERMISSION = "com.selneno.usb.permission";

    /**
     * Created by getStatusLiveData. Every notify method and setState posts to it, so it must be
     * non-null before any of them runs.
     */
    private MutableLiveData<Bundle> statusLiveData;

    /**
     * Keeps registerUsbReceiver from registering twice and lets destroy unregister only what was
     * registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Set by connect and cleared by setupConnection the first time it runs, so each connect call
     * opens a connection at most once.
     */
    private boolean connectRequested = false;

    /**
     * Handles the permission result and the attach and detach broadcasts. For attach it starts a
     * new scan, and for detach it disconnects.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Logger.log("USB On Receive Action : " + action);

            switch (action) {

                case USB_PERMISSION:

                    // Locks the receiver object, not the service, so it only orders overlapping
                    // permission broadcasts among themselves.
                    synchronized (this) {

                        Logger.log("USB_PERMISSION");

                        // usbDevice is replaced with the broadcast's device even when permission
                        // was denied.
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            // Use the Device
                            printerState = CONNECTED_TO_STD_USB_PRINTER;

                            // getProductName may return null or empty, so the system device name
                            // is the fallback. findPrinterDevice and setupConnection repeat the
                            // same pattern.
                            String devName = usbDevice.getProductName();

                            if (devName == null || devName.isEmpty()) {
                                devName = usbDevice.getDeviceName();
                            }

                            notifyPrinterName(devName);

                            setState(RECEIPT_PRINTER_STATUS_USB_PERMISSION_GRANTED);

                            // Opens the connection only if connect() was called earlier; otherwise
                            // the grant only marks the printer usable.
                            setupConnection();

                        } else {
                            // Permission has been denied
                            setState(RECEIPT_PRINTER_STATUS_USB_PERMISSION_DENIED);
                        }
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:

                    Logger.log("DEVICE_ATTACHED");

                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {

                        Logger.log("USB DEVICE CLASS : " + device.getDeviceClass());

                        Logger.log("Usb Device Product ID : " + device.getProductId());
                        Logger.log("Usb Device Product Name : " + device.getProductName());
                        Logger.log("Usb Device Name : " + device.getDeviceName());
                        Logger.log("Usb Device Mfg Name : " + device.getManufacturerName());
                        Logger.log("Usb Device Class : " + device.getDeviceClass());
                        Logger.log("Usb Device Id : " + device.getDeviceId());
                        Logger.log("Usb Vendor Id : " + device.getVendorId());

                        // Class 0 means the device declares its class per interface. Other classes
                        // are only logged, and isPrinterDevice is applied later during the scan.
                        if (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM || device.getDeviceClass() == 0) {
                            setState(RECEIPT_PRINTER_STATUS_USB_DEVICE_ATTACHED);
                            // Scans the whole device list, not just the attached device, and stops
                            // at the first device that isPrinterDevice accepts.
                            findPrinterDevice();
                        } else {
                            Logger.log("Not a USB CLASS Printer ???? ");
                        }
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Logger.log("DEVICE_DETACHED");

                    // Reuses the local declared in the attach case, since switch cases share one
                    // scope.
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // Only the printer in use, of class COMM or 0, triggers disconnect.
                    if (device.equals(usbDevice) && (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM || device.getDeviceClass() == 0)) {
                        setState(RECEIPT_PRINTER_STATUS_USB_DEVICE_DETACHED);

                        // disconnect and release
                        disconnect();
                    } else {
                        Logger.log("Not a USB CLASS Printer ???? ");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    UsbPrinterService() {
        // Runs once, when the enum constant is created. USB and context fields stay null until
        // initialize.
        resetState();
    }

    /**
     * Packs one byte per pixel (0 or 1) into 8 pixels per byte behind an 8-byte header: three
     * command bytes, the mode bit, width in bytes (low, high) and row count (low, high). Example:
     * width 384 and 64 rows give 24576 pixels, widthBytes 48, height 64 and len 3072 + 8 = 3080.
     * width must be a multiple of 8 so the header width matches the packed rows.
     */
    private static byte[] encodeRasterBytes(byte[] bitmapBytes, int width, int m) {
        int widthBytes = width / 8;
        // Rows are derived from the pixel count, so 24576 pixels at width 384 give 64.
        int height = bitmapBytes.length / width;
        int len = bitmapBytes.length / 8 + 8;

        byte[] data = new byte[len];
        int j = 0;
        data[j++] = (byte) 0x1D;
        data[j++] = (byte) 0x76;
        data[j++] = (byte) 0x30;
        // Only the low bit of m is kept, so any m gives a mode byte of 0 or 1.
        data[j++] = (byte) (m & 0x1);
        data[j++] = (byte) (widthBytes % 256);
        data[j++] = (byte) (widthBytes / 256);
        data[j++] = (byte) (height % 256);
        data[j++] = (byte) (height / 256);

        byte b;
        int k = 0;

        // Each pass consumes 8 source pixels and writes one output byte until the 8-byte header
        // plus bitmapBytes.length / 8 bytes are filled.
        while (j < len) {
            b = (byte) ((BIT_MASK_7[bitmapBytes[k++]]) +
                    (BIT_MASK_6[bitmapBytes[k++]]) +
                    (BIT_MASK_5[bitmapBytes[k++]]) +
                    (BIT_MASK_4[bitmapBytes[k++]]) +
                    (BIT_MASK_3[bitmapBytes[k++]]) +
                    (BIT_MASK_2[bitmapBytes[k++]]) +
                    (BIT_MASK_1[bitmapBytes[k++]]) +
                    (bitmapBytes[k++]));

            data[j++] = b;
        }
        return data;
    }

    /**
     * Sends everything queued but does not clear it, so callers clear pendingBytes afterwards.
     * Returns false when the bytes did not all go out.
     */
    private boolean flushBuffer() {

        // Reads the list size at call time; anything queued before the image bytes is sent with
        // them.
        byte[] byteArr = new byte[pendingBytes.size()];

        for (int i = 0; i < pendingBytes.size(); i++) {
            // Each element is a boxed Byte, so the cast unboxes it.
            byteArr[i] = (byte) pendingBytes.get(i);
        }

        return sendBytes(byteArr);
    }

    /**
     * Sends the whole image as one job: init bytes, then for each strip of up to 128 rows a
     * graphics command from encodeGraphicsCommand followed by PRINT_GRAPHICS_COMMAND. For example,
     * width 384 and 300 rows (115200 pixels) give strips of 128, 128 and 44 rows.
     */
    private boolean printImageStrip(final int w, final int h, final byte[] bi) {

        if (printerState != CONNECTED_TO_STD_USB_PRINTER) {
            notifyError("Not connected to any USB printer");
            return false;
        }

        int currSplitPos = 0;

        // Clears anything previously queued, so buffered text is not sent with the image.
        pendingBytes.clear();

        for (byte b : INIT_COMMAND) {
            pendingBytes.add(b);
        }

        // The same three bytes as ALIGN_LEFT.
        pendingBytes.add((byte) 0x1b);
        pendingBytes.add((byte) 0x61);
        pendingBytes.add((byte) 0x00);

        int currPrintHeight = bi.length;
        int remaining = bi.length;

        // The loop starts with bi.length so it runs at least once for a non-empty image. It ends
        // on the pass after remaining reaches 0, when min gives 0.
        while (currPrintHeight > 0) {

            currPrintHeight = Math.min(w * 128, remaining);

            remaining -= currPrintHeight;

            if (currPrintHeight > 0) {

                byte[] rasterRow = Arrays.copyOfRange(bi, currSplitPos, currSplitPos + currPrintHeight);

                // The height argument is the strip's row count, since each strip holds whole rows
                // of w pixels.
                byte[] encoded = encodeGraphicsCommand(rasterRow, w, (currPrintHeight / w));

                for (byte b : encoded) {
                    pendingBytes.add(b);
                }

                for (byte b : PRINT_GRAPHICS_COMMAND) {
                    pendingBytes.add(b);
                }
                currSplitPos += currPrintHeight;
            }
        }

        // The entire job goes out in one sendBytes call, which splits it into 8192-byte chunks.
        boolean sent = flushBuffer();

        pendingBytes.clear();

        if (sent) {
            notifyMessage("Print Completed");
        }

        return sent;
    }

    /**
     * Works like printImageStrip but with encodeEscRaster and strips of up to 255 rows. The 255
     * limit matches the single height byte in that encoder, so width 384 and 600 rows give strips
     * of 255, 255 and 90 rows.
     */
    private boolean printImageRaster(final int w, final int h, final byte[] bi) {

        if (printerState != CONNECTED_TO_STD_USB_PRINTER) {
            notifyError("Not connected to any USB printer");
            return false;
        }

        int currSplitPos = 0;

        pendingBytes.clear();

        for (byte b : INIT_COMMAND) {
            pendingBytes.add(b);
        }

        int currPrintHeight = bi.length;
        int remaining = bi.length;

        while (currPrintHeight > 0) {

            currPrintHeight = Math.min(w * 255, remaining);

            remaining -= currPrintHeight;

            if (currPrintHeight > 0) {

                byte[] rasterRow = Arrays.copyOfRange(bi, currSplitPos, currSplitPos + currPrintHeight);

                byte[] encoded = encodeEscRaster(rasterRow, w, (currPrintHeight / w));

                for (byte b : encoded) {
                    pendingBytes.add(b);
                }

                currSplitPos += currPrintHeight;
            }
        }

        boolean sent = flushBuffer();

        pendingBytes.clear();

        if (sent) {
            notifyMessage("Print Completed");
        }

        return sent;
    }

    /**
     * Registers the receiver once, then scans at once for a printer that is already attached.
     */
    private void registerUsbReceiver() {

        Logger.trace();

        if (!receiverRegistered) {

            IntentFilter filter = new IntentFilter(USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // From API 33 on, a context-registered receiver needs an export flag. The permission
            // intent names this package, so it still reaches the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }

            receiverRegistered = true;

            findPrinterDevice();
        }
    }

    /**
     * Releases only when a connection exists. disconnect calls it before closing the connection.
     */
    private void releaseUsbInterface() {

        Logger.trace();

        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
        }
    }

    /**
     * Sends the image in strips of 64 rows, each as its own encodeRasterBytes command and its own
     * sendBytes call, and returns false at the first strip that fails. For width 384 and 200 rows
     * (76800 pixels), the strips are 64, 64, 64 and 8 rows.
     */
    private boolean printBitmapRows(final int w, final int h, final byte[] bi) {

        Logger.trace();

        Logger.log("w  " + w);
        Logger.log("h  " + h);

        if (printerState != CONNECTED_TO_STD_USB_PRINTER) {
            notifyError("Not connected to any USB printer");
            return false;
        }

        int currSplitPos = 0;
        // 64 rows' worth of pixels, which is 24576 at width 384.
        int currPrintHeight = w * 64;

        int height = w * h;

        currPrintHeight = Math.min(currPrintHeight, height);

        Logger.log("curr Print Height 0: " + currPrintHeight);
        Logger.log("w x h: " + height);
        Logger.log("image: " + bi.length);


        // currSplitPos is 0 here, so this trims the first strip only when the image is shorter
        // than 64 rows.
        if (currSplitPos + currPrintHeight > height) {
            currPrintHeight = height - currSplitPos;
        }

        Logger.log("curr Print Height 1: " + currPrintHeight);

        while (currPrintHeight > 0) {

            Logger.log("currPrintHeight : " + currPrintHeight);
            Logger.log("currSplitPos : " + currSplitPos);

            Logger.log("From : " + currSplitPos + " ; To : " + (currSplitPos + currPrintHeight));

            byte[] rasterRow = Arrays.copyOfRange(bi, currSplitPos, currSplitPos + currPrintHeight);

            Logger.log("bi len : " + rasterRow.length);

            int m = 0;
            byte[] encoded = encodeRasterBytes(rasterRow, w, m);

            // After the third 64-row strip in the 200-row example, the position is 73728. Adding
            // 24576 passes 76800, so the next strip shrinks to 3072 pixels (8 rows), and after
            // that strip the size becomes 0, which ends the loop.
            currSplitPos += currPrintHeight;

            if (currSplitPos + currPrintHeight > height) {
                currPrintHeight = height - currSplitPos;
                Logger.log("curr Print Height 2: " + currPrintHeight);
            }

            // pendingBytes is not cleared before the first strip, so anything already queued is
            // sent together with that strip.
            for (byte b : encoded) {
                pendingBytes.add(b);
            }

            boolean sent = flushBuffer();

            pendingBytes.clear();

            if (!sent) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a 5-byte header, the packed pixels and a 4-byte trailer. Width goes in as width / 8
     * in one byte and height as one byte, so height must not exceed 255 and width must be a
     * multiple of 8 below 2048. For example, width 384 and 255 rows give 97920 pixels, 12240
     * packed bytes and 12249 bytes in all.
     */
    private static byte[] encodeEscRaster(byte[] bitmapBytes, int width, int height) {

        int k = 0;

        int dataLen = bitmapBytes.length / 8 + 9;

        byte[] data = new byte[dataLen];

        Logger.log("src L  : " + bitmapBytes.length + " ;;; " + (bitmapBytes.length / 8));
        Logger.log("Data   : " + dataLen);
        Logger.log("width  : " + width);
        Logger.log("width/8  : " + (width / 8));
        Logger.log("width/8  : " + (byte) (width / 8));

        Logger.log("Height : " + height);

        // ESC X 4 width height
        data[k++] = 27;
        data[k++] = 88;
        data[k++] = 52;
        data[k++] = (byte) (width / 8);
        data[k++] = (byte) (height);

        byte b;
        int j = 5;
        int idx = 0;

        // Packing stops 4 bytes before the end, leaving room for the trailer.
        while (j < data.length - 4) {
            b = (byte) ((BIT_MASK_7[bitmapBytes[idx++]]) + (BIT_MASK_6[bitmapBytes[idx++]]) + (BIT_MASK_5[bitmapBytes[idx++]]) + (BIT_MASK_4[bitmapBytes[idx++]]) + (BIT_MASK_3[bitmapBytes[idx++]]) + (BIT_MASK_2[bitmapBytes[idx++]]) + (BIT_MASK_1[bitmapBytes[idx++]]) + (bitmapBytes[idx++]));

            data[j++] = b;
        }

        // The trailer repeats the height byte after a three-byte prefix.
        data[j++] = 27;
        data[j++] = 88;
        data[j++] = 50;
        data[j++] = (byte) (height);

        return data;
    }

    /**
     * Reads the pixels row by row with a stride of the bitmap width, so the output is row-major
     * with length width × height.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        byte[] grb = new byte[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // One byte per pixel, later used as 0/1 index into the bit masks
        ImageDitherer.dither(pixels, bitmap.getWidth(), bitmap.getHeight(), grb);

        return grb;
    }

    /**
     * Posts the device name under RECEIPT_PRINTER_MSG with status RECEIPT_PRINTER_STATUS_DEV_NAME.
     */
    private void notifyPrinterName(String devName) {

        Logger.trace();

        Bundle bundle = new Bundle();
        bundle.putInt(RECEIPT_PRINTER_STATUS, RECEIPT_PRINTER_STATUS_DEV_NAME);

        bundle.putString(RECEIPT_PRINTER_MSG, devName);
        statusLiveData.postValue(bundle);
    }

    /**
     * Both notifyError and notifyMessage post a one-string Bundle and differ only in the status
     * code.
     */
    private void notifyError(String message) {

        Logger.trace();

        Bundle bundle = new Bundle();

        bundle.putInt(RECEIPT_PRINTER_STATUS, RECEIPT_PRINTER_STATUS_ERROR);
        bundle.putString(RECEIPT_PRINTER_MSG, message);
        statusLiveData.postValue(bundle);
    }

    private void notifyMessage(String message) {

        Logger.trace();

        Bundle bundle = new Bundle();

        bundle.putInt(RECEIPT_PRINTER_STATUS, RECEIPT_PRINTER_STATUS_MESSAGE);
        bundle.putString(RECEIPT_PRINTER_MSG, message);
        statusLiveData.postValue(bundle);
    }

    /**
     * Fire A Status notification saying that the 'status' is set
     *
     * @param status The Status value to be set
     */
    private synchronized void setState(int status) {

        // synchronized locks the enum instance, so concurrent setState calls update
        // connectionState one at a time.
        Logger.log("conn state" + this.connectionState + " -> " + status);

        // RECEIPT_PRINTER_STATUS_IDLE is stored internally as PRINTER_STATE_IDLE
        this.connectionState = status != RECEIPT_PRINTER_STATUS_IDLE ? status : PRINTER_STATE_IDLE;

        // Create a Bundle, place the status in it with an appropriate Key
        Bundle bundle = new Bundle();
        // The original status goes into the Bundle, so observers still receive 99 for idle.
        // postValue hands values to the main thread, and when several posts arrive before it runs,
        // observers see only the last.
        bundle.putInt(RECEIPT_PRINTER_STATUS, status);

        // Hand the Bundle to the status observers
        statusLiveData.postValue(bundle);
    }

    /**
     * send a sequence of bytes to the Printer
     *
     * @param bytes the set of bytes to send to the printer
     * @return false when nothing could be sent or a transfer failed
     */
    private boolean sendBytes(final byte[] bytes) {

        Logger.trace();

        // Sends nothing when no connection or OUT endpoint is set. transferLock keeps chunks from
        // concurrent callers from interleaving. Each chunk is at most 8192 bytes and gets a 500 ms
        // timeout.
        if (usbConnection != null && outEndpoint != null) {

            synchronized (transferLock) {

                try {

                    // Offset of the next unsent byte, and it advances by each chunk's length.
                    int startIdx = 0;

                    byte[] buffer = nextChunk(startIdx, bytes);

                    while (buffer != null) {

                        int rc = usbConnection.bulkTransfer(outEndpoint, buffer, buffer.length, 500);

                        Logger.log("rc : " + rc);

                        // A failed transfer ends the job and is reported.
                        if (rc < 0) {
                            notifyError("Unable to send data to the printer");
                            return false;
                        }

                        startIdx += buffer.length;

                        buffer = nextChunk(startIdx, bytes);

                        // The pause also follows the last chunk, so every job takes at least
                        // sleepIntervalMs.
                        Thread.sleep(sleepIntervalMs);
                    }
                    // An empty array makes nextChunk return null at once, so the result is true
                    // without any transfer.
                    return true;
                } catch (Exception e) {
                    // Any exception, including an interrupt during the sleep, drops the remaining
                    // chunks and is reported.
                    Logger.logException(e);
                    notifyError("Unable to send data to the printer");
                }
            }
        }
        return false;
    }

    /**
     * Takes the first device, in HashMap order, that isPrinterDevice accepts. Without permission
     * it requests it and the result arrives as the USB_PERMISSION broadcast; with permission it
     * marks the printer usable and may connect at once. If nothing matches, it only logs.
     */
    private void findPrinterDevice() {

        Logger.trace();

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (UsbDevice device : deviceList.values()) {

            Logger.log(device.getDeviceClass() + " :: " + device.getDeviceName());

            if (isPrinterDevice(device)) {

                usbDevice = device;

                if (!usbManager.hasPermission(usbDevice)) {
                    // Observers see the request state before the system permission dialog appears.
                    setState(RECEIPT_PRINTER_STATUS_USB_PERMISSION_REQUESTED);

                    Logger.log("before requesting permission");

                    // Request for permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From API 31 on, a PendingIntent must carry an explicit mutability flag; it is
                        // mutable so that the system can add the device and granted extras.
                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE));
                    } else {
                        // Before API 31 a PendingIntent is mutable by default, so the system can
                        // still add its extras here.
                        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_ONE_SHOT));
                    }

                } else {

                    Logger.log("Permission already present");

                    // Same steps as the permission-granted branch of usbReceiver.
                    printerState = CONNECTED_TO_STD_USB_PRINTER;

                    String devName = usbDevice.getProductName();

                    if (devName == null || devName.isEmpty()) {
                        devName = usbDevice.getDeviceName();
                    }

                    notifyPrinterName(devName);

                    setState(RECEIPT_PRINTER_STATUS_USB_PERMISSION_GRANTED);

                    setupConnection();
                }
                // Returns after the first match, so later devices are never considered.
                return;
            }
        }

        Logger.log("Exiting checkUsbDevice");
    }

    /**
     * Scans every interface. usbInterface is set to the interface of the OUT endpoint, and a later
     * bulk endpoint replaces an earlier one of the same direction.
     */
    private void findEndpoints() {

        Logger.trace();

        // outEndpoint, inEndpoint and usbInterface are not cleared first, so values from an
        // earlier scan stay when this device has no bulk endpoint of that direction.
        int interfaceCount = usbDevice.getInterfaceCount();

        for (int interfaceNo = 0; interfaceNo < interfaceCount; interfaceNo++) {

            Logger.log(" Looping thru inf no : " + interfaceNo);

            UsbInterface scannedInterface = usbDevice.getInterface(interfaceNo);

            int epCount = scannedInterface.getEndpointCount();

            for (int epCntr = 0; epCntr < epCount; epCntr++) {
                UsbEndpoint ep = scannedInterface.getEndpoint(epCntr);

                Logger.log(" End Point : " + ep.toString());

                Logger.log(" End Point Type : " + ep.getType());

                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

                    Logger.log(" End Point Direction : " + ep.getDirection());

                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = ep;
                        usbInterface = scannedInterface;
                        Logger.log("USB Direction OUT : " + ep.getDirection());
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = ep;
                        Logger.log("USB Direction IN : " + ep.getDirection());
                    } else {

                        Logger.log("USB Direction ?? : " + ep.getDirection());

                        Logger.log("USB EP : " + ep);
                    }
                }
            }
        }
    }

    // Set up the connection if a connect was requested
    private void setupConnection() {

        // The flag is cleared before opening, so a failed open needs another connect() call.
        if (this.connectRequested) {
            this.connectRequested = false;
            // Find the endpoints
            findEndpoints();
            // Open the Usb Connection
            if (openConnection()) {
                String devName = usbDevice.getProductName();

                if (devName == null || devName.isEmpty()) {
                    devName = usbDevice.getDeviceName();
                }

                notifyPrinterName(devName);

                setState(RECEIPT_PRINTER_STATUS_CONNECTED);
            }
        }
    }

    /**
     * Builds a 15-byte header followed by the packed pixels. Unlike the other encoders, width is
     * in pixels, as a low/high byte pair, and height is also a low/high pair.
     */
    private static byte[] encodeGraphicsCommand(byte[] bitmapBytes, int width, int height) {

        int k = 0;

        // 15 header bytes plus one byte per 8 pixels.
        int dataLen = bitmapBytes.length / 8 + 15;

        byte[] data = new byte[dataLen];

        // Length field for the bytes after the low/high pair itself: the 10 header bytes that
        // follow plus the packed data. For width 384 and 128 rows, 49152 pixels pack to 6144
        // bytes, so g_m is 6154, written as low 10 and high 24, and dataLen is 6159.
        int g_m = bitmapBytes.length / 8 + 10;

        // GS ( L graphics data command header
        data[k++] = 0x1D;
        data[k++] = 0x28;
        data[k++] = 0x4C;
        data[k++] = (byte) (g_m % 256);
        data[k++] = (byte) (g_m / 256);

        data[k++] = 0x30;
        data[k++] = 0x70;
        data[k++] = 0x30;

        data[k++] = 0x01;
        data[k++] = 0x01;

        data[k++] = 0x31;

        // xL 16 bit 2 bytes
        data[k++] = (byte) (width % 256);
        // xH
        data[k++] = (byte) (width / 256);

        // yL
        data[k++] = (byte) (height % 256);

        // yH
        data[k++] = (byte) (height / 256);


        byte b;
        int idx = 0;

        // Packing starts at index 15, right after yH, and fills the array to its end.
        while (k < dataLen) {
            b = (byte) ((BIT_MASK_7[bitmapBytes[idx++]]) + (BIT_MASK_6[bitmapBytes[idx++]]) + (BIT_MASK_5[bitmapBytes[idx++]]) + (BIT_MASK_4[bitmapBytes[idx++]]) + (BIT_MASK_3[bitmapBytes[idx++]]) + (BIT_MASK_2[bitmapBytes[idx++]]) + (BIT_MASK_1[bitmapBytes[idx++]]) + (bitmapBytes[idx++]));

            data[k++] = b;
        }
        return data;
    }

    /**
     * Returns the next slice of at most 8192 bytes from startIdx, or null when nothing is left.
     * For 20000 bytes the slices are 8192, 8192 and 3616.
     */
    private byte[] nextChunk(final int startIdx, final byte[] bytes) {

        int bufferLen = bytes.length - startIdx;

        if (bufferLen > 0 && startIdx < bytes.length) {

            if (bufferLen > 8192) {
                bufferLen = 8192;
            }

            Logger.log("--- 2 --- : startIdx : " + startIdx + " ; BufLen : " + bufferLen);

            byte[] indBuffer = Arrays.copyOfRange(bytes, startIdx, startIdx + bufferLen);

            return indBuffer;
        }

        return null;
    }

    /**
     * Resets only the print settings and state codes. USB fields, the receiver flag and the
     * LiveData are left as they are.
     */
    private void resetState() {

        Logger.log("initClassMembers");

        this.maxImageWidth = 384;
        this.bufferingEnabled = false;
        this.connectionState = 0;
        this.printerState = PRINTER_STATE_IDLE;
    }

    /**
     * Accepts a device whose class is the USB printer class. Otherwise it accepts a device with a
     * class-7 interface in any configuration, a listed vendor ID, or, failing those, a listed
     * product ID. Any other device returns false.
     */
    private boolean isPrinterDevice(final UsbDevice device) {

        Logger.trace();

        Logger.log("Usb Device Product ID : " + device.getProductId());
        Logger.log("Usb Device Product Name : " + device.getProductName());
        Logger.log("Usb Device Name : " + device.getDeviceName());
        Logger.log("Usb Device Mfg Name : " + device.getManufacturerName());
        Logger.log("Usb Device Class : " + device.getDeviceClass());
        Logger.log("Usb Device Id : " + device.getDeviceId());
        Logger.log("Usb Vendor Id : " + device.getVendorId());

        if (device.getDeviceClass() != UsbConstants.USB_CLASS_PRINTER) {

            boolean devClass7Found = false;

            // The break leaves only the inner loop; later configurations are still scanned, which
            // does not change the result.
            for (int i = 0; i < device.getConfigurationCount(); i++) {
                for (int j = 0; j < device.getConfiguration(i).getInterfaceCount(); j++) {
                    if (device.getConfiguration(i).getInterface(j).getInterfaceClass() == 7) {
                        devClass7Found = true;
                        break;
                    }
                }
            }

            // 7 is the same value as UsbConstants.USB_CLASS_PRINTER, here checked per interface.
            if (devClass7Found) {
                Logger.log("Generic Printer Class 7");
                return true;
            }

            // Check for Vendor ID
            switch (device.getVendorId()) {

                // Each listed vendor ID only logs and breaks out, falling through to return true.
                case 0x0519:
                    Logger.log("Star Printer");
                    break;

                case 0x0570:
                    Logger.log("Epson America Printer");
                    break;

                case 0x0d3a:
                    Logger.log("Posiflex Printer");
                    break;

                case 0x03f8:
                    Logger.log("Epson Imaging Technology Center Printer");
                    break;

                case 0x04b8:
                    Logger.log("Seiko Printer");
                    break;

                case 0x0fe6:
                    Logger.log("Rongta / Rugtek Printer");
                    break;

                default:
                    // Check for Product ID
                    switch (device.getProductId()) {

                        // Product IDs are checked only for vendors not listed above.
                        case 0x0002:
                            Logger.log("Renesas Electronics Corporation");
                            break;

                        case 0x154f:
                            Logger.log("TVS E Printer RP 3150");
                            break;

                        default:
                            return false;
                    }
            }

        } else {
            Logger.log("Generic Printer");
        }
        return true;
    }

    /**
     * Returns true only when the device opened and usbInterface was claimed. findEndpoints must
     * have set usbInterface first.
     */
    private boolean openConnection() {

        Logger.trace();

        // A connection left open by an earlier connect() is closed before it is replaced.
        if (usbConnection != null) {
            usbConnection.close();
        }

        // openDevice returns null when the device cannot be opened.
        usbConnection = usbManager.openDevice(usbDevice);

        if (usbConnection == null) {
            Toast.makeText(context, "Unable to open printer", Toast.LENGTH_LONG).show();
            return false;
        }

        // force set to true lets the claim detach a kernel driver already bound to the interface.
        if (!usbConnection.claimInterface(usbInterface, true)) {
            Toast.makeText(context, "Unable to claim control interface", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * alignment (0 left, 1 center, 2 right) is used only by alignBitmap.
     */
    public boolean printBitmap(final Bitmap bitmap, final int alignment) {

        // Prepares, rotates and aligns the bitmap to maxImageWidth with BitmapUtils, then sends it
        // in 64-row strips, one transfer job per strip.
        Bitmap bf = BitmapUtils.prepareBitmap(bitmap);
        Bitmap bRotate = BitmapUtils.rotateBitmap(bf);
        Bitmap bAligned = BitmapUtils.alignBitmap(bRotate, this.maxImageWidth, alignment, false);

        Logger.log("3 bAligned");

        int w = bAligned.getWidth();
        int h = bAligned.getHeight();

        // One byte per pixel, so a 384 × 200 bitmap gives 76800 bytes.
        byte[] bi = bitmapToBytes(bAligned);

        Logger.log("After compress");

        Logger.log("b1 length : " + bi.length);
        Logger.log("b1 w : " + w);
        Logger.log("b1 h : " + h);

        // Returns false when not connected or when any strip fails to send.
        return printBitmapRows(w, h, bi);
    }

    /**
     * Same preparation as printBitmap, but the whole image is sent as one job of 128-row graphics
     * strips.
     */
    public boolean printImageCompact(final Bitmap bitmap, final int alignment) {

        Bitmap bf = BitmapUtils.prepareBitmap(bitmap);
        Bitmap bRotate = BitmapUtils.rotateBitmap(bf);
        Bitmap bAligned = BitmapUtils.alignBitmap(bRotate, this.maxImageWidth, alignment, false);

        int w = bAligned.getWidth();
        int h = bAligned.getHeight();

        Logger.log("Width : " + this.maxImageWidth);
        Logger.log("BMP W : " + w + " H : " + h);

        byte[] bi = bitmapToBytes(bAligned);

        return printImageStrip(w, h, bi);
    }

    /**
     * Same preparation, but the image is sent as one job of strips of up to 255 rows from
     * encodeEscRaster.
     */
    public boolean printImageRasterMode(final Bitmap bitmap, final int alignment) {

        Bitmap bf = BitmapUtils.prepareBitmap(bitmap);
        Bitmap bRotate = BitmapUtils.rotateBitmap(bf);
        Bitmap bAligned = BitmapUtils.alignBitmap(bRotate, this.maxImageWidth, alignment, false);

        int w = bAligned.getWidth();
        int h = bAligned.getHeight();

        byte[] bi = bitmapToBytes(bAligned);

        Logger.log("w : " + w + " ; h : " + h + " ; b : " + bi);

        return printImageRaster(w, h, bi);
    }

    /**
     * A count of 0 sends an empty array, which returns true when a connection exists. A negative
     * count adds nothing when buffering and throws NegativeArraySizeException otherwise.
     */
    public boolean feedLines(int count) {

        Logger.trace();

        Logger.log(Logger.bytesToString(LINE_FEED_CHAR));

        if (bufferingEnabled) {

            for (int i = 0; i < count; i++) {
                pendingBytes.add(LINE_FEED_CHAR[0]);
            }

        } else {

            byte[] byteArr = new byte[count];

            for (int i = 0; i < count; i++) {
                byteArr[i] = LINE_FEED_CHAR[0];
            }

            return sendBytes(byteArr);
        }
        return true;
    }

    public boolean printText(final String text) {

        // An empty string returns false and nothing is sent or queued.
        if (text.length() <= 0) {
            return false;
        }

        // Characters that ISO-8859-1 cannot encode become '?', one byte per character.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);

        for (int i = 0; i < bytes.length; i++) {

            if (bytes[i] == (byte) 0xA3) {
                bytes[i] = (byte) 0x9C;
            }
        }

        // Queued bytes wait for the next flushBuffer; buffered calls always return true.
        if (bufferingEnabled) {

            for (byte b : bytes) {
                pendingBytes.add(b);
            }
        } else {
            return sendBytes(bytes);
        }
        return true;
    }

    /**
     * Returns the sendBytes result, or true when the bytes are only queued.
     */
    public boolean initPrinter() {

        if (bufferingEnabled) {

            for (byte b : INIT_COMMAND) {
                pendingBytes.add(b);
            }

        } else {
            return sendBytes(INIT_COMMAND);
        }
        return true;
    }

    /**
     * The send result is dropped; failures show up only through the status LiveData.
     */
    public void sendRaw(final byte[] bytes) {
        sendBytes(bytes);
    }

    public void setDebugEnabled(final boolean debug) {

        Logger.setEnabled(debug);

        Logger.log(debug ? "USB Printer Service Debug - ON" : "USB Printer Service Debug - OFF");
    }

    /**
     * Set the width of the print
     *
     * @param printWidth - The width of the media &amp; the DPI value
     */
    public boolean setPrintWidth(final PrintWidth printWidth) {

        Logger.trace();

        // Every width here is a multiple of 8, as the encoders need. The new value affects only
        // images prepared after this call.
        switch (printWidth) {

            case PRINT_WIDTH_48MM_203DPI:
                this.maxImageWidth = 384;
                break;

            case PRINT_WIDTH_72MM_203DPI:
                this.maxImageWidth = 576;
                break;

            case PRINT_WIDTH_104MM_203DPI:
                this.maxImageWidth = 832;
                break;

            case PRINT_WIDTH_48MM_180DPI:
                this.maxImageWidth = 336;
                break;

            case PRINT_WIDTH_72MM_180DPI:
                this.maxImageWidth = 512;
                break;

            case PRINT_WIDTH_104MM_180DPI:
                this.maxImageWidth = 720;
                break;

            default:
                return false;
        }

        Logger.log("Max Image Width : " + this.maxImageWidth);

        // Also passes the width to BitmapUtils, besides storing it for alignBitmap.
        BitmapUtils.setMaxImageWidth(this.maxImageWidth);

        return true;
    }

    /**
     * Unregisters the receiver, then disconnects. initialize can register again afterwards, since
     * receiverRegistered is reset.
     */
    public void destroy() {

        Logger.trace();

        // An exception from unregisterReceiver is only logged, so disconnect still runs.
        try {
            if (receiverRegistered) {
                context.unregisterReceiver(usbReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        disconnect();
    }

    public void disconnect() {

        Logger.trace();

        // Works with no open connection. usbDevice, usbConnection and the printer state are
        // cleared; the interface and endpoints are kept.
        releaseUsbInterface();

        if (usbConnection != null) {
            usbConnection.close();
        }

        usbDevice = null;
        usbConnection = null;
        // Back to idle, so image prints are refused and initialize no longer returns early.
        printerState = PRINTER_STATE_IDLE;
    }

    /**
     * Sets the flag before scanning. If permission is already held, the connection opens during
     * this call; otherwise it opens when the permission broadcast arrives.
     */
    public void connect() {

        Logger.trace();

        Logger.log("bConnect : " + connectRequested);

        this.connectRequested = true;

        findPrinterDevice();
    }

    /**
     * Each call creates and stores a new instance, so later posts reach only observers of the most
     * recently returned LiveData.
     */
    public MutableLiveData<Bundle> getStatusLiveData() {
        statusLiveData = new MutableLiveData<>();
        return statusLiveData;
    }

    public void initialize(Context context) {

        Logger.trace();

        // printerState changes once a permitted printer is found and goes back at disconnect().
        // Before that a repeat call rescans, and receiverRegistered prevents a second registration.
        if (printerState != PRINTER_STATE_IDLE) {
            // Already initialized
            return;
        }

        // The null check comes after the early return, so a null context passes silently once a
        // printer is marked usable.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }

        this.context = context;

        printerState = PRINTER_STATE_IDLE;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        connectionState = PRINTER_STATE_IDLE;

        // Registration also triggers the first device scan.
        registerUsbReceiver();

        // Posted after the scan, so observers see it after any scan-time status.
        notifyMessage("USB Printer is initialized OK");
    }
}
