/*
 * Stand-in for the USB ESC/POS receipt printer, a device that can't be had here. attach() plugs a
 * printer-class UsbDevice into Robolectric's ShadowUsbManager with permission granted. As the
 * Robolectric shadow of UsbDeviceConnection (robolectric.properties) it is the printer's end of
 * the cable: it keeps every byte the app sends in a bulk transfer, and received() shows them.
 * Once unplug() pulls the cable, every transfer fails, as it does on a device.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterStandIn extends ShadowUsbDeviceConnection {

    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    private static volatile boolean unplugged;

    /** Attaches a device of the given USB classes and ids that has permission. */
    public static UsbDevice attach(Context context, int deviceClass, int interfaceClass, int vendorId, int productId) {
        synchronized (RECEIVED) {
            RECEIVED.reset();
        }
        unplugged = false;
        UsbInterface printer = new UsbInterface(0, 0, "Printer", interfaceClass, 1, 2);
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Printer", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, deviceClass, 0, 0,
                "Stand-in", "Receipt Printer", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** A printer-class device: class declared per interface, printer interface. */
    public static UsbDevice attach(Context context) {
        return attach(context, UsbConstants.USB_CLASS_PER_INTERFACE, UsbConstants.USB_CLASS_PRINTER, 0x1234, 0x5678);
    }

    /** Pulls the cable: the transfers that follow fail until the next attach. */
    public static void unplug() {
        unplugged = true;
    }

    /** Every byte the printer got since it was attached. */
    public static byte[] received() {
        synchronized (RECEIVED) {
            return RECEIVED.toByteArray();
        }
    }

    /**
     * Endpoint direction and timeout are ignored. A transfer on the IN endpoint 0x81 also stores
     * the buffer and returns length instead of reading from the printer. Unlike a device, no
     * transfer times out or moves fewer bytes than asked.
     */
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (unplugged) {
            return -1;
        }
        synchronized (RECEIVED) {
            RECEIVED.write(buffer, offset, length);
        }
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
