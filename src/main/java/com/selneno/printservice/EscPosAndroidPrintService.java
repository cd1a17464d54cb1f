/*
 * Runs an Android print service that copies each queued job's document into a PDF in the app's
 * files directory, then either opens it in a viewer activity or prints it directly to a USB
 * receipt printer. On the direct path, onPrintJobQueued calls copyDocument,
 * createNotificationChannel and initPrinter; initPrinter checks the app settings, attaches
 * statusObserver to the printer's status LiveData, sets the print width and connects. Status
 * bundles then arrive in handleStatus. A connected status starts PrintTask once, which renders and
 * sends the pages, deletes the temp file and runs DisconnectTask. Fields such as printJob,
 * tempFilePath, copies, the cut and drawer modes and printStarted hold per-job state that the
 * background tasks read.
 */
package com.selneno.printservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.usbprintservice.AndroidPrintHandler;
import com.selneno.usbprintservice.App;
import com.selneno.usbprintservice.PrintManager;
import com.selneno.usbprintservice.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import printservice.UsbPrinterDiscoverySession;

import app.printer.PrintWidth;
import app.printer.UsbPrinterService;

import log.Logger;

import app.pdf.PdfPageRenderer;

public class EscPosAndroidPrintService extends PrintService {

    /**
     * Shared singleton, so its connection and status LiveData outlive a single job and a single
     * service instance.
     */
    private final UsbPrinterService printer = UsbPrinterService.INSTANCE;

    private FirebaseAnalytics analytics;
    private PrintJob printJob;
    private File tempFile;
    public App app;

    private String packageName;
    /**
     * Set per job in copyDocument and read as the outer loop bound in PrintTask.
     */
    private int copies = 1;
    private int jobState = 0;
    private int paperCutMode = 0;
    private int cashDrawerMode = 0;

    private String tempFilePath = "";
    /**
     * Guards against starting a second PrintTask when the printer reports the connected status
     * more than once for the same job.
     */
    private Boolean printStarted = false;

    /**
     * The same observer instance is passed to observeForever and removeObserver, so detaching it
     * requires this exact reference.
     */
    private final Observer<Bundle> statusObserver = new Observer<Bundle>() {
        @Override
        public void onChanged(Bundle bundle) {
            handleStatus(bundle);
        }
    };

    public EscPosAndroidPrintService() {
        Logger.setEnabled(false);
    }

    @Override
    protected void onConnected() {
        Logger.trace();
        super.onConnected();
        // cancel active print jobs.
        List<PrintJob> activeJobs = getActivePrintJobs();
        // Cancels every job the system still lists as active when the service binds, so no earlier
        // job stays pending.
        for (int i = 0; i < activeJobs.size(); i++) {
            PrintJob activeJob = activeJobs.get(i);
            activeJob.cancel();
        }
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Logger.trace();
        // app is only assigned here, yet copyDocument, initPrinter and both tasks dereference it,
        // so a discovery session must exist before a job is queued.
        app = ((App) getApplication());
        return new UsbPrinterDiscoverySession(this);
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
    }

    @Override
    public void onPrintJobQueued(PrintJob printJob) {
        Logger.trace();
        // actual print job will be registered here.
        if (printJob.isQueued()) {
            printJob.start();
        }
        this.printJob = printJob;

        // Copies the document before choosing a path, because both the viewer and the direct
        // printer read tempFile.
        copyDocument();

        // Prints directly in the background only above API 26 when overlay drawing is not allowed.
        // For example, API 33 without overlay permission prints directly, while API 33 with it, or
        // API 26 and lower, opens the viewer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && !App.canDrawOverlays(this)) {
            createNotificationChannel();
            initPrinter();
        } else {
            openPdfViewer();
        }

        // The job is marked complete right after dispatch; the actual printing continues
        // asynchronously in PrintTask or the viewer activity.
        if (printJob.isStarted()) {
            printJob.complete();
        }
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob printJob) {
        Logger.trace();
        // Disconnecting and detaching the observer stops later status bundles from starting a
        // print or posting notifications for the cancelled job.
        printer.disconnect();
        printer.getStatusLiveData().removeObserver(statusObserver);
        printJob.cancel();
    }

    // NOTE: COPY DOCUMENT TO TEMP FILE
    private void copyDocument() {
        PrintJobInfo info = printJob.getInfo();
        Logger.log(info.toString());
        Logger.log("Job Label : " + info.getLabel());
        Logger.log("Copies : " + info.getCopies());
        PrintAttributes.MediaSize size = info.getAttributes().getMediaSize();
        Logger.log("Width : " + size.getWidthMils());
        Logger.log("Height : " + size.getHeightMils());
        Logger.log("Resolution : " + info.getAttributes().getResolution());

        // NOTE: WRITE TO TEMP FILE
        tempFilePath = getFilesDir().getAbsolutePath() + "/temp_print_file.pdf";
        tempFile = new File(tempFilePath);
        // Takes the larger of the app setting and the requested count; for example, an app setting
        // of 2 and a job of 1 gives 2 copies.
        copies = Math.max(app.getCopyCount(), info.getCopies());

        InputStream in = new BufferedInputStream(
                new FileInputStream(printJob.
                        getDocument().getData().getFileDescriptor())
        );
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 at end of stream; each pass writes only the bytesRead bytes filled
            // in the 8192-byte buffer.
            while ((bytesRead = in.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.log("completing print job ...");
        }
    }

    /**
     * Maps internal codes to notifications: 1 means the app refuses to print and shows the print
     * count, 2 and 3 mean the printer type is unsupported, 4 means a missing temp file, 5 means an
     * init exception, 6 and 7 mean printer messages, 8 means not connected and 9 means not found.
     * Every branch, including the silent default used for 0, disconnects and detaches the
     * observer, so no further bundles arrive for the job.
     */
    private void reportStatus(int status) {
        switch (status) {
            case 1:
                showCompletedNotification(getString(R.string.demo_complete, app.getPrintCount()));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            case 2:
            case 3:
                showCompletedNotification(getString(R.string.printer_graphics_no_support));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            case 4:
                showErrorNotification(getString(R.string.print_job_not_found));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            case 5:
                showErrorNotification(getString(R.string.printer_init_error));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            case 6:
            case 7:
                showErrorNotification(getString(R.string.printer_error));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            case 8:
                showErrorNotification(getString(R.string.printer_not_conn));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            case 9:
                showErrorNotification(getString(R.string.printer_not_found));
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
                break;
            default:
                printer.disconnect();
                printer.getStatusLiveData().removeObserver(statusObserver);
        }
    }

    private void handleStatus(Bundle status) {
        if (status == null) return;
        Logger.log("Bundle : " + status);
        // Bundle codes: 3 starts printing, 4 carries an error message, 95 and 99 mean not
        // connected, and 80 means not found. Any other code, including the 0 that getInt returns
        // for a missing key, is ignored.
        switch (status.getInt("RECEIPT_PRINTER_STATUS")) {
            case 3:
                if (!printStarted) {
                    printStarted = true;
                    new PrintTask().execute();
                }
                break;
            case 4:
                String msg = status.getString("RECEIPT_PRINTER_MSG");
                Logger.log("PRINTER MSG : " + msg);
                // With no message, nothing is reported, so the printer stays connected and the
                // observer stays attached.
                if (msg == null) {
                    return;
                }
                // For example, "IOException: pipe closed" yields 6 and any other text yields 7;
                // both end up showing the same printer_error text.
                int errorState = 7;
                if (msg.contains("Exception")) errorState = 6;
                reportStatus(errorState); // 7 = error then 6 = Exception...
                break;
            case 95:
                Logger.log("PRINTER MSG : " + status.getString("RECEIPT_PRINTER_MSG"));
                // Fallthrough
            case 99:
                reportStatus(8); // not connected.
                break;
            case 80:
                reportStatus(9); // not found.
                break;
        }
    }

    // NOTE: NOTIFICATION SETUP AND CHANNEL SETUP.
    private void showCompletedNotification(String message) {
        Logger.trace();
        // Tapping the notification opens PrintManager in a fresh task, clearing any existing one.
        Intent notificationIntent = new Intent(this, PrintManager.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // The channel id is packageName, which is only set in createNotificationChannel, so that
        // method must run before any notification is built.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, packageName)
                .setSmallIcon(R.drawable.ic_noti).setContentTitle(getString(R.string.app_name)).setContentText(message)
                .setPriority(0)
                .setContentIntent(intent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        // Without the POST_NOTIFICATIONS grant, the notification is built but never posted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A fixed id, so a new completion notice replaces the previous one; error notices use id 2
        // and replace each other the same way.
        notificationManagerCompat.notify(1, builder.build());
    }

    // NOTE: NOTIFICATION SETUP AND CHANNEL SETUP.
    private void showErrorNotification(String message) {
        Logger.trace();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, packageName)
                .setSmallIcon(R.drawable.ic_noti).setContentTitle("No Pending Indent").setContentText(message)
                .setPriority(0).setAutoCancel(true);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManagerCompat.notify(2, builder.build());
    }

    private void createNotificationChannel() {
        Logger.trace();
        packageName = getPackageName();
        // Channels exist only from API 26, but packageName is assigned before this check on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(packageName, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void openPdfViewer() {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);

        // The activity receives the temp path and PrintJobInfo as extras plus a file URI; NEW_TASK
        // is needed because the start comes from a service rather than an activity.
        viewIntent.putExtra("temp_file", tempFile.getAbsolutePath());
        viewIntent.putExtra("job_info", printJob.getInfo());
        viewIntent.setClass(getApplicationContext(), AndroidPrintHandler.class);

        Uri uri = Uri.fromFile(tempFile);
        viewIntent.setDataAndType(uri, "application/pdf");
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(viewIntent, null);
    }

    private void initPrinter() {
        Logger.trace();
        // The checks run in order: printer type, temp file, USB printer, then permission to print.
        // The first one that fails reports its code and stops before anything connects.
        if (app.getPrinterType() == 0) {
            Logger.trace();
            reportStatus(2);
            return;
        }
        if (!tempFile.exists()) {
            reportStatus(4);
            return;
        }
        if (!app.hasUsbPrinter()) {
            reportStatus(9);
            return;
        }
        if (!app.canPrint()) {
            reportStatus(1);
            return;
        }

        // Copied into fields here because PrintTask reads the modes on its worker thread.
        paperCutMode = app.getPaperCutMode();

        cashDrawerMode = app.getOpenDrawerMode();

        // Each job starts its own print task once the printer connects.
        printStarted = false;

        try {
            analytics = FirebaseAnalytics.getInstance(this);
            // observeForever needs no lifecycle owner, so the observer stays attached until
            // reportStatus or a cancel removes it.
            printer.getStatusLiveData().observeForever(statusObserver);
            printer.initialize(this);
            printer.setDebugEnabled(false);
            PrintWidth width = null;
            int sizePrinter = app.getPrinterSize();
            int dpiPrinter = app.getPrinterDpi();
            Logger.log("Printer Size : " + sizePrinter);
            Logger.log("Printer DPI : " + dpiPrinter);
            // DPI setting 0 or 1 selects the 203 dpi widths and 2 selects the 180 dpi widths.
            // Sizes 336/384, 512/576 and 720/832 map to 48, 72 and 104 mm; for example, DPI 1 with
            // size 576 gives PRINT_WIDTH_72MM_203DPI. Any other combination leaves width null when
            // it is passed to setPrintWidth.
            switch (dpiPrinter) {
                case 0:
                case 1:
                    switch (sizePrinter) {
                        case 336:
                        case 384:
                            width = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                            break;
                        case 512:
                        case 576:
                            width = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                            break;
                        case 720:
                        case 832:
                            width = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                            break;
                    }
                    break;
                case 2:
                    switch (sizePrinter) {
                        case 336:
                        case 384:
                            width = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                            break;
                        case 512:
                        case 576:
                            width = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                            break;
                        case 720:
                        case 832:
                            width = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                            break;
                    }
                    break;
            }
            printer.setPrintWidth(width);
            Logger.log("Connecting to Printer");
            printer.connect();
        } catch (Exception e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            reportStatus(5);
        }
    }

    // NOTE: ASYNC TASK TO DISCONNECT PRINTER
    private class DisconnectTask extends AsyncTask<Void, Byte, Void> {

        /**
         * Runs the disconnect on a worker thread; onPostExecute then calls reportStatus(0), whose
         * default branch disconnects again and detaches the observer.
         */
        protected Void disconnectPrinter(Void... voids) {
            printer.disconnect();
            return null;
        }

        protected void onDisconnectDone(Void result) {
            super.onPostExecute(result);
            reportStatus(0); // generally disconnected / all good
        }

        protected Void doInBackground(Void... params) {
            return disconnectPrinter(params);
        }

        protected void onPostExecute(Void result) {
            onDisconnectDone(result);
        }
    }

    // NOTE: ASYNC TASK TO PRINT PAGES
    private class PrintTask extends AsyncTask<Void, Byte, Void> {

        /**
         * Called once per PrintTask, before the first page of the first copy, not once per copy;
         * modes other than 1 and 2 send nothing.
         */
        private void openCashDrawer() {
            Logger.log("" + cashDrawerMode);
            switch (cashDrawerMode) {
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        private void cutPaper() {
            Logger.log("" + paperCutMode);
            switch (paperCutMode) {
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        /**
         * Each page renders to a bitmap, and null or zero-sized pages are skipped. Printer types
         * 1, 2 and 3 choose bitmap, compact or raster output; any other type sends only the raw
         * prefix. With paper cut on, it feeds and cuts after every page; with it off, it does so
         * once per copy.
         */
        private Void printPages(Void... voids) {
            openCashDrawer();
            PdfPageRenderer renderer = new PdfPageRenderer(EscPosAndroidPrintService.this, tempFilePath);
            int pageCount = renderer.getPageCount();
            for (int i = 0; i < copies; i++) {
                int sumLength = 0;
                for (int j = 0; j < pageCount; j++) {
                    Bitmap renderedPage = renderer.renderPage(j);
                    if (renderedPage == null || renderedPage.getHeight() <= 0 || renderedPage.getWidth() <= 0) {
                        continue;
                    }

                    printer.sendRaw(new byte[]{});

                    // check printer type and print accordingly
                    switch (app.getPrinterType()) {
                        case 1:
                            printer.printBitmap(renderedPage, 1);
                            break;
                        case 2:
                            printer.printImageCompact(renderedPage, 1);
                            break;
                        case 3:
                            printer.printImageRasterMode(renderedPage, 1);
                            break;
                    }

                    sumLength += renderedPage.getHeight();

                    if (app.isPaperCutOn()) { // Paper Cut Mode On
                        printer.feedLines(app.getFeedLines());
                        cutPaper();
                    }
                }
                if (!app.isPaperCutOn()) { // Paper Cut Mode Off
                    printer.feedLines(app.getFeedLines());
                    cutPaper();
                }
                Logger.log("iPrintLen : " + sumLength);
                try {
                    // Waits roughly one millisecond per rendered pixel row, with a 500 ms minimum.
                    // For example, pages of 800 and 600 rows wait 1400 ms, while one 300-row page
                    // waits 500 ms.
                    Thread.sleep(Math.max(sumLength, 500));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The renderer stays open across all copies and is closed only after the last one.
            renderer.close();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINT_SERVICE");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            return null;
        }

        /**
         * Runs on the main thread after every copy is sent; it increments the count, deletes the
         * temp file and hands the disconnect off to DisconnectTask.
         */
        private void onPrintDone(Void result) {
            super.onPostExecute(result);
            app.incrementPrintCount();
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            new DisconnectTask().execute();
        }

        /**
         * Executes on AsyncTask's worker thread, keeping rendering and USB writes off the main
         * thread.
         */
        protected Void doInBackground(Void... params) {
            return printPages(params);
        }

        protected void onPostExecute(Void result) {
            onPrintDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
