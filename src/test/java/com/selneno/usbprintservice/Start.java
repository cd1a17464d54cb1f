/*
 * Launches the app's launcher activity as a plain Robolectric test and prints to standard output
 * what ends up on its screen. It looks up the launcher in the package manager, builds that class
 * by name and sets it up. Any RuntimeException is caught, so whatever was drawn before it is still
 * printed. print then walks the view tree, writing out the text of each visible TextView, and the
 * latest dialog's message is printed if that dialog is showing.
 */
package com.selneno.usbprintservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.UsbPrinterStandIn;

/**
 * Starts the app under Robolectric, its host here: the launcher activity of the manifest on a
 * host with USB host support and the USB printer stand-in attached. Prints what the screen shows,
 * or what stopped it. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbPrinterStandIn.attach(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        try {
            controller.setup();
            // Runs the tasks posted during setup before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // The first frame outside classes whose names start with android, which also leaves
            // out androidx, points at the code that threw; it is null when every frame is such a
            // class.
            StackTraceElement where = java.util.Arrays.stream(e.getStackTrace())
                    .filter(frame -> !frame.getClassName().startsWith("android")).findFirst().orElse(null);
            System.out.println("Stopped by: " + e + " at " + where);
        }
        // controller.get() still returns the activity after a setup that threw.
        Activity activity = controller.get();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(View view, String indent) {
        // A view that isn't visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Checkboxes, switches and radio buttons are CompoundButtons and get [x] or [ ] before
            // their text.
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + state + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children go out in order with the same indent, so the listing is flat rather
                // than nested.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
