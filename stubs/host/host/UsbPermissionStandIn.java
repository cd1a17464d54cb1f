/*
 * Stand-in for the system's USB permission dialog, which can't be shown here. As the Robolectric
 * shadow of UsbManager (robolectric.properties) it answers requestPermission, on the main looper's
 * next turn, as a user who allows the device: the permission is granted, and the request's
 * PendingIntent is sent with the device and the grant filled in, which the system can do only when
 * the PendingIntent is mutable.
 */
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionStandIn extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            grantPermission(device);
            try {
                request.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
