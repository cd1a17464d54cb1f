/*
 * Exercises the Android print service: printer discovery, the paper size it reports for each
 * printer width and DPI setting, and print jobs reaching the USB printer. discover builds a fresh
 * EscPosAndroidPrintService and runs a discovery session. It keeps the service in a field that
 * queue needs, so discover must run before queue. queue hands the service a job backed by Spooler,
 * which supplies a PDF when the service asks for the job's data and records the state the service
 * sets. The last test drives the same printing through the AndroidPrintHandler activity.
 */
package com.selneno.usbprintservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;

import com.selneno.printservice.EscPosAndroidPrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.UsbPrinterStandIn;
import printservice.UsbPrinterDiscoverySession;

public class PrintServiceTest extends PrinterTestBase {

    private EscPosAndroidPrintService service;

    private List<PrinterInfo> discover() {
        // Every call builds a new service, so the printer it reports follows the settings written
        // just before the call, as mediaSize relies on.
        service = Robolectric.buildService(EscPosAndroidPrintService.class).create().get();
        UsbPrinterDiscoverySession session = (UsbPrinterDiscoverySession) service.onCreatePrinterDiscoverySession();
        // Discovery starts with an empty list of prior printer ids.
        session.onStartPrinterDiscovery(new ArrayList<>());
        return session.getPrinters();
    }

    private int[] mediaSize(int printerSize, int dpi) {
        app.setPrinterSize(printerSize);
        prefs.edit().putInt("", dpi).apply();
        // Only the first printer's first media size is read.
        PrintAttributes.MediaSize size = discover().get(0).getCapabilities().getMediaSizes().get(0);
        return new int[]{size.getWidthMils(), size.getHeightMils()};
    }

    @Test
    public void discoveryReportsOnePrinterWithItsPaper() {
        List<PrinterInfo> printers = discover();
        assertEquals(1, printers.size());
        assertEquals("ESC/POS USB Printer", printers.get(0).getName());
        PrintAttributes.MediaSize size = printers.get(0).getCapabilities().getMediaSizes().get(0);
        assertEquals("58MM Thermal Paper", size.getLabel(app.getPackageManager()));
        assertArrayEquals(new int[]{2660, 11693}, new int[]{size.getWidthMils(), size.getHeightMils()});
    }

    @Test
    public void mediaSizeFollowsPrinterWidthAndDpi() {
        // Each row pairs a printer width in dots and a DPI setting with the expected paper width
        // and height in mils. Setting 0 always gives 12488 mils high and setting 1 always 11693,
        // whatever the width. 720 dots at setting 2 match 832 dots at setting 1, and 384 dots at
        // setting 1 match what discovery reports in the test above.
        assertArrayEquals(new int[]{6126, 12488}, mediaSize(384, 0));
        assertArrayEquals(new int[]{2660, 11693}, mediaSize(384, 1));
        assertArrayEquals(new int[]{8793, 12488}, mediaSize(576, 0));
        assertArrayEquals(new int[]{3606, 11693}, mediaSize(576, 1));
        assertArrayEquals(new int[]{12348, 12488}, mediaSize(832, 0));
        assertArrayEquals(new int[]{4867, 11693}, mediaSize(832, 1));
        assertArrayEquals(new int[]{3711, 11693}, mediaSize(512, 1));
        assertArrayEquals(new int[]{2734, 11693}, mediaSize(336, 1));
        assertArrayEquals(new int[]{4867, 11693}, mediaSize(720, 2));
    }

    /** The print spooler's side of a queued job: its state and its document. */
    private static final class Spooler extends IPrintServiceClient.Stub {
        /**
         * One PrintJobInfo is both the info the PrintJob is built with and the one every query
         * returns, so the state the service sets through setPrintJobState is the state the job
         * then reports, as isCompleted checks.
         */
        final PrintJobInfo info = new PrintJobInfo();
        /**
         * The whole PDF held in memory and written out again on each data request.
         */
        final byte[] document;

        Spooler(byte[] document) {
            this.document = document;
        }

        @Override public List<PrintJobInfo> getPrintJobInfos() { return List.of(info); }
        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) { return info; }
        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) { info.setState(state); return true; }
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return true; }
        @Override public void setProgress(PrintJobId id, float progress) { }
        @Override public void setStatus(PrintJobId id, CharSequence status) { }
        @Override public void setStatusRes(PrintJobId id, int res, CharSequence pkg) { }
        @Override public void onPrintersAdded(android.content.pm.ParceledListSlice printers) { }
        @Override public void onPrintersRemoved(android.content.pm.ParceledListSlice printers) { }
        @Override public void onCustomPrinterIconLoaded(android.print.PrinterId id, android.graphics.drawable.Icon icon) { }

        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            // The service passes the descriptor it reads the job from; closing this stream closes
            // that descriptor once the document is written.
            try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write(document);
            } catch (IOException e) {
                // An I/O failure is rethrown unchecked so that it fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Queues a job of a PDF with one 100 x 50 pt box on the service. */
    private PrintJob queue() throws IOException {
        // One page with the 100 x 50 pt box, read into memory so the spooler can write it out on
        // request.
        Spooler spooler = new Spooler(Files.readAllBytes(pdf(new File(app.getCacheDir(), "job.pdf"), 50).toPath()));
        spooler.info.setId(new PrintJobId());
        spooler.info.setState(PrintJobInfo.STATE_QUEUED);
        spooler.info.setCopies(1);
        // The job asks for ISO A7 paper, not the printer's own size, and still prints at the
        // printer width as the test expects.
        spooler.info.setAttributes(new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A7).build());
        // PrintJob has no public constructor, so it is built through Robolectric's
        // ReflectionHelpers, with the service as its context and Spooler as its client.
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(android.content.Context.class, service),
                ClassParameter.from(PrintJobInfo.class, spooler.info), ClassParameter.from(IPrintServiceClient.class, spooler));

        // The caller reads the job's state only after this returns.
        service.onPrintJobQueued(job);
        return job;
    }

    @Test
    public void queuedJobsAreCopiedAndPrinted() throws IOException {
        // the DPI setting shares the hidden key "" with the print count and the copies
        prefs.edit().putInt("", 1).apply();
        // Creates the service that queue hands the job to; without it the service field is still
        // null.
        discover();
        // Completion is checked as soon as onPrintJobQueued returns; the printed rows are awaited
        // separately below.
        assertTrue(queue().isCompleted());
        // the 100 x 50 pt box at 2.82 dots a point; the feed that follows reads a boolean under
        // the hidden key "", which holds an int, and stops the task
        await(() -> rasterRows(received()).length == 3);
        // 100 x 50 pt at 2.82 dots a point is 50 x 2.82 = 141 rows, sent as strips of 64, 64 and
        // 13.
        assertArrayEquals(new int[]{64, 64, 13}, rasterRows(received()));

        // the next job on the same service prints as well
        UsbPrinterStandIn.attach(app);
        queue();
        await(() -> rasterRows(received()).length == 3);
    }

    @Test
    public void printDialogPrintsTheTempPdf() throws IOException {
        File pdf = pdf(new File(app.getFilesDir(), "temp_print_file.pdf"), 50);
        // AndroidPrintHandler finds the PDF by the absolute path in the temp_file extra.
        Intent intent = new Intent(app, AndroidPrintHandler.class).putExtra("temp_file", pdf.getAbsolutePath());
        // without a DPI setting there is no print width to set
        Robolectric.buildActivity(AndroidPrintHandler.class, intent).setup();
        assertEquals(app.getString(R.string.printer_init_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        prefs.edit().putInt("", 1).apply();
        // With DPI setting 1 stored, a new activity for the same intent prints the box just as the
        // queued job does: 141 rows in strips of 64, 64 and 13.
        Robolectric.buildActivity(AndroidPrintHandler.class, intent).setup();
        await(() -> rasterRows(received()).length == 3);
        assertArrayEquals(new int[]{64, 64, 13}, rasterRows(received()));
    }
}
