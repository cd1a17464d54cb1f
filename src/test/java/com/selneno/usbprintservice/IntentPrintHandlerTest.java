/*
 * Tests the raw-bytes activity. The PRINT_DATA bytes are sent unchanged once the printer reports
 * it is connected, and a later connected status must not send them again. The trial test checks
 * that a high count blocks printing with a dialog and sends nothing, and that canPrint is true
 * again at 25 or with premium on.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.printer.UsbPrinterService;

public class IntentPrintHandlerTest extends PrinterTestBase {

    /**
     * ESC @ followed by text and a line feed; the test only compares bytes, so the content itself
     * doesn't matter.
     */
    private static final byte[] DATA = {0x1B, 0x40, 'H', 'i', 0x0A};

    private ActivityController<IntentPrintHandler> start() {
        Intent intent = new Intent(app, IntentPrintHandler.class).putExtra("PRINT_DATA", DATA);
        return Robolectric.buildActivity(IntentPrintHandler.class, intent).setup();
    }

    @Test
    public void rawPrintSendsTheBytesOnceWhenConnected() {
        IntentPrintHandler activity = start().get();
        await(activity::isFinishing);
        // Exactly one copy arrives, byte for byte.
        assertArrayEquals(DATA, received());
        assertEquals(app.getString(R.string.printer_connected),
                ((TextView) activity.findViewById(R.id.tvMsg)).getText().toString());
        assertEquals(1, app.getPrintCount());

        // a further connected status sends nothing more
        Bundle connected = new Bundle();
        connected.putInt("RECEIPT_PRINTER_STATUS", 3);
        // Posts straight into the service's private LiveData by reflection, as if the printer had
        // reported again.
        ReflectionHelpers.<MutableLiveData<Bundle>>getField(UsbPrinterService.INSTANCE, "statusLiveData").setValue(connected);
        AtomicBoolean tasksDone = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in order, so once this marker has run, any print task queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> tasksDone.set(true));
        await(tasksDone::get);
        assertArrayEquals(DATA, received());
    }

    @Test
    public void trialLimitShowsUpgradeDialogAndSendsNothing() {
        // With 26 written under the preferences key used here, the handler shows a dialog naming
        // 26 prints instead of printing.
        prefs.edit().putInt("", 26).apply();
        start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("26 prints"));
        assertEquals(0, received().length);
        // 25 is still allowed, and premium lifts the limit even at 1000.
        prefs.edit().putInt("", 25).apply();
        assertTrue(app.canPrint());
        app.setPremium(true);
        prefs.edit().putInt("", 1000).apply();
        assertTrue(app.canPrint());
    }
}
