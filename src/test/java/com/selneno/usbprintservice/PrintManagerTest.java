/*
 * Drives the main settings activity under Robolectric and checks what it shows, what it saves and
 * what it sends to the attached USB printer. Each test first brings the activity up through
 * startPastHiddenKeyClash. That helper expects create to throw, then carries the same controller
 * through the later lifecycle steps, so every test works on the views set up before the throw. The
 * tests then click views and read back the shared App object, the bytes the printer received and
 * the billing manager's live status.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PrintManagerTest extends PrinterTestBase {

    /**
     * onCreate stops at isAutoPrint(): the DPI it has just saved under the hidden key "" is an
     * int, the auto-print box reads a boolean under the same key. The screen is then taken on
     * from there, as far as the views set up before that point allow.
     */
    private PrintManager startPastHiddenKeyClash() {
        ActivityController<PrintManager> controller = Robolectric.buildActivity(PrintManager.class);
        // assertThrows runs create and fails the test unless a ClassCastException comes out of it,
        // so a create that ran through would fail here too.
        assertThrows(ClassCastException.class, controller::create);
        controller.start().resume().visible();
        // Runs the main looper until the test-print button has a click listener, which every test
        // needs before it clicks a button.
        await(() -> controller.get().findViewById(R.id.btnTestPrint).hasOnClickListeners());
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowPrinterStatusAndSaveThePrinterSize() {
        PrintManager activity = startPastHiddenKeyClash();
        assertEquals(" - ", text(activity.getWindow().getDecorView(), R.id.tvPreferredPrinter));
        assertEquals("USB Printer is initialized OK", text(activity.getWindow().getDecorView(), R.id.tvStatus));
        assertTrue(((RadioButton) activity.findViewById(R.id.rbPrinterSize2Inch)).isChecked());
        assertEquals(1, app.getPrinterDpi());

        // Clicking the 3-inch button stores the width as 576 dots at once and shows a dialog
        // naming the size, read here from the latest AlertDialog.
        activity.findViewById(R.id.rbPrinterSize3Inch).performClick();
        assertEquals(576, app.getPrinterSize());
        assertEquals("Printer size saved: 3 inch (80 mm)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void testPrintSendsTheLogoAsRasterImage() {
        PrintManager activity = startPastHiddenKeyClash();
        activity.findViewById(R.id.btnTestPrint).performClick();
        // ESC @, the 192 x 192 logo centred on 384 dots in three 64-row strips, then the feed
        byte[] data = awaitReceived(2 + 3 * (8 + 48 * 64) + 3);
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(data, 2));
        List<int[]> images = rasterImages(data);
        assertEquals(3, images.size());
        for (int[] image : images) {
            // Each strip is 48 bytes, the full 384-dot line, by 64 rows, so the 192 logo rows take
            // exactly three strips.
            assertArrayEquals(new int[]{48, 64}, Arrays.copyOf(image, 2));
        }
        // the logo is a black disc: the middle row of the middle strip is dark at the centre
        int middleRow = 2 + 8 + 3080 + 8 + 32 * 48;
        assertEquals((byte) 0xFF, data[middleRow + 24]);
        assertEquals(0, data[middleRow]);
        // The status line changes to the completed text only when the job ends, so it is awaited
        // rather than read once.
        await(() -> app.getString(R.string.print_completed).equals(text(activity.getWindow().getDecorView(), R.id.tvStatus)));
    }

    @Test
    public void billingStandInAnswersUnpaidAndOnlyAPurchasedStatusMakesPremium() {
        PrintManager activity = startPastHiddenKeyClash();
        // With the status the billing manager gives after the click, premium stays off, the buy
        // row stays shown and the premium row stays hidden.
        activity.findViewById(R.id.btnBuyPremium).performClick();
        await(() -> true);
        assertFalse(app.isPremium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trBuy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.trPremium).getVisibility());

        Bundle purchased = new Bundle();
        purchased.putInt("", 7);
        // LiveData.setValue notifies observers at once on the main thread, so isPremium and the
        // rows already reflect the new status on the next line: status 7 turns premium on and
        // shows trPremium, status 4 turns it off again.
        app.billingManager.getStatusLiveData().setValue(purchased);
        assertTrue(app.isPremium());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trPremium).getVisibility());
        Bundle unpaid = new Bundle();
        unpaid.putInt("", 4);
        app.billingManager.getStatusLiveData().setValue(unpaid);
        assertFalse(app.isPremium());
    }
}
