/*
 * Checks that the activity handling a USB attach asks for permission only when the attached device
 * is a printer. attached clears any permission left from earlier attaches, starts
 * UsbPermissionHandler as the system does on USB_DEVICE_ATTACHED and reports whether it finished.
 * permissionRequest then looks for the broadcast PendingIntent that a permission request would
 * have created.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.UsbPrinterStandIn;

public class UsbPermissionHandlerTest extends PrinterTestBase {

    private PendingIntent permissionRequest() {
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so this only
        // finds one the handler made.
        return PendingIntent.getBroadcast(app, 0, new Intent("com.selneno.usb.permission").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    private boolean attached(UsbDevice device) {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // each attach granted it once more
        while (usbManager.hasPermission(device)) {
            shadowOf(usbManager).revokePermission(device, app.getPackageName());
        }
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, UsbPermissionHandler.class);
        // isFinishing tells whether the handler closed itself during setup.
        return Robolectric.buildActivity(UsbPermissionHandler.class, intent).setup().get().isFinishing();
    }

    @Test
    public void permissionIsAskedForAnAttachedPrinterOnly() {
        // The HID-class device gets no permission request; the printer attached next does.
        assertTrue(attached(UsbPrinterStandIn.attach(app, UsbConstants.USB_CLASS_HID, UsbConstants.USB_CLASS_HID, 0x1234, 0x5678)));
        assertNull(permissionRequest());
        assertTrue(attached(UsbPrinterStandIn.attach(app)));
        assertNotNull(permissionRequest());
    }
}
