/*
 * Receives a print link, downloads the image, PDF or web page it names over http or https, and
 * prints it on a USB receipt printer. handleIntent reads either a JSON array of jobs or separate
 * query parameters, and handlePrintParams checks each job and adds it to pendingJobs.
 * processNextJob starts one job at a time, guarded by jobRunning, and each job type ends by
 * calling printerManager.connect(). Printer status arrives as Bundles through LiveData, and status
 * 3 starts PrintJobTask, whose finishPrint clears jobRunning and starts the next job. The fields
 * contentType, bitmap, filePath, numCopies and cashDrawerMode carry the current job from one step
 * to the next.
 */
package com.selneno.usbprintservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.print.PrintAttributes;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import model.PrintJob;

import app.printer.PrintWidth;
import app.printer.UsbPrinterService;

import app.pdf.PdfFiles;
import app.pdf.PdfPageRenderer;

import printing.PdfGenerator;

import com.google.gson.Gson;

import log.Logger;

/**
 * Runs as a transparent, screen-wide status window that stays open until the queue is empty or an
 * error dialog ends the process.
 */
public class IntentLinkHandler extends AppCompatActivity {
    private TextView statusText;
    /**
     * Process-wide printer service shared by every step; its status LiveData is the only route by
     * which a print can start.
     */
    private final UsbPrinterService printerManager = UsbPrinterService.INSTANCE;
    private WebView webView;
    /**
     * Set from each job in processNextJob and used as the copy loop count in PrintJobTask.
     */
    private int numCopies = 1;
    /**
     * Read from app.getPrinterType() in onCreate, where 0 is rejected; 1, 2 and 3 choose
     * printBitmap, printImageCompact and printImageRasterMode, and any other value prints no
     * graphics but still feeds and cuts.
     */
    private int printGraphicsMode;

    private App app;
    private FirebaseAnalytics analytics;

    /**
     * FIFO queue of PrintJob objects; only its head is removed, and only when no job is running.
     */
    Queue pendingJobs = new LinkedList();
    /**
     * Chooses the branch in PrintJobTask; PDF and HTML jobs both use HTML because both end as a
     * PDF file at filePath.
     */
    private IntentLinkHandler.ContentType contentType = IntentLinkHandler.ContentType.NONE;
    /**
     * Written by ImageDownloadTask on a background thread and read by PrintJobTask for image jobs.
     */
    private Bitmap bitmap = null;
    private int paperCutMode = 0;
    private int cashDrawerMode = 0;
    private String filePath = "";
    /**
     * True from the moment a job leaves the queue until finishPrint runs, so links that arrive in
     * between are only queued.
     */
    private boolean jobRunning = false;
    /**
     * Replaced with a timestamped name for each PDF; the FileObserver matches close events against
     * the current value.
     */
    private String fileName = "temp_print_file.pdf";
    private FileObserver fileObserver = null;

    /**
     * Captures this activity, so onDestroy removes it from the LiveData before the activity goes
     * away.
     */
    private Observer<Bundle> bundleListener =
            bundle -> onBundleReceived(this, bundle);

    private enum ContentType {
        NONE, IMAGE, HTML
    }

    /**
     * Loads the page in a fresh, off-screen WebView; when the page finishes loading, PDF
     * generation starts through startHtmlPrint. Load errors are only logged and do not stop the
     * job themselves.
     */
    private void loadHtmlPage(final String url) {
        Logger.log(url);

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.log("Error : " + description);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Logger.log("Error Received");
                // Forwards the newer callback to the older overload so that both report through
                // the same log line.
                onReceivedError(view,error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Logger.log("page finished loading " + url);
                // Printing waits for this callback so that the PDF is made from the loaded page.
                startHtmlPrint();
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Only links whose host and path match the expected print endpoint are accepted; an intent
     * without data is ignored, and any other link shows an error dialog.
     */
    private void handleIntent(Intent intent) {
        Logger.trace();

        final Uri data = intent.getData();
        if (data == null) return;
        Logger.logUri(data);

        if (data.getHost().equalsIgnoreCase("print-link.example") &&
            data.getPath().equalsIgnoreCase("/escpos/usb/print"))
        {
            // A JSON job list in this parameter takes precedence, and the separate parameters are
            // read only when it is absent.
            String json = data.getQueryParameter("");
            if (json != null) {
                handleJsonLinks(json);
            } else {
                final String  srcObj          = data.getQueryParameter("srcObj");
                final String  srcTp           = data.getQueryParameter("srcTp");
                final String  src             = data.getQueryParameter("src");
                final String  numCopiesP      = data.getQueryParameter("numCopies");
                final String  cashDrawer      = data.getQueryParameter("openCashDrawer");

                // Missing parameters come through as null, and handlePrintParams replaces them
                // with app defaults or rejects them.
                handlePrintParams(srcObj, srcTp, src, numCopiesP, cashDrawer);
            }

            Logger.log("exiting handleLinkIntent");
            return;
        }

        showErrorMessage(getString(R.string.unknown_print_url));
    }

    /**
     * Empty queue finishes the activity, which is how it closes after the last job. If a job is
     * still running, nothing happens here; finishPrint calls this again once that job is done.
     */
    private void processNextJob()
    {
        if (pendingJobs.size() <= 0) {
            finish();
            return;
        }

        if (jobRunning == false) {
            jobRunning = true;
            // Copies and cash drawer mode are taken from the job now because PrintJobTask reads
            // them from fields later.
            PrintJob pj = (PrintJob) pendingJobs.remove();
            cashDrawerMode = pj.getCashDrawerMode();
            numCopies = pj.getCopies();

            String cleanUrl = pj.getSanitizedSrc();

            // srcObj was already limited to these five values in handlePrintParams, so one of the
            // cases always runs.
            switch (pj.getSrcObj().toLowerCase()) {
                case "jpg" :
                case "png" :
                case "img" :
                    contentType = IntentLinkHandler.ContentType.IMAGE;
                    new IntentLinkHandler.ImageDownloadTask().execute(cleanUrl);
                    break;
                case "pdf":
                    // A downloaded PDF is printed through the same page-rendering path as an HTML
                    // page turned into PDF.
                    contentType = IntentLinkHandler.ContentType.HTML;
                    new IntentLinkHandler.PdfDownloadTask().execute(cleanUrl);
                    break;
                case "html":
                    Logger.log("Downloading HTML.....");
                    contentType = IntentLinkHandler.ContentType.HTML;
                    Logger.log(cleanUrl);
                    loadHtmlPage(cleanUrl);
                    break;
            }
        }
    }

    /**
     * Ends the whole process after the activity finishes, so queued jobs and the printer
     * connection are dropped too.
     */
    private void exitApp(android.content.DialogInterface dialog, int id) {
        finish();
        overridePendingTransition(0, 0);
        Runtime.getRuntime().exit(0);
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which calls exitApp, is the only way out
     * of an error.
     */
    private void showErrorDialog(String msg) {
        Logger.trace();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> exitApp(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Turns the loaded WebView page into a PDF in the app's files dir. fileName is given a new
     * timestamp before generation starts, so the observer set up afterwards only reacts to this
     * job's file.
     */
    private void generatePdf(PrintAttributes attributes) {
        Logger.trace();

        String jobName = getString(R.string.app_name) + " Document";
        PdfGenerator pdfPrint = new PdfGenerator(attributes);

        fileName = "" + System.currentTimeMillis() + ".pdf";
        Logger.log("" + fileName);
        pdfPrint.generate(webView.createPrintDocumentAdapter(jobName),
                          getFilesDir(), fileName);

        watchPdfFile();
    }

    // Waits until the generated PDF in the files dir is written and closed, then connects to the
    // printer
    private void watchPdfFile() {
        Logger.trace();

        // Watches the whole files dir; path in onEvent is the name relative to that dir, which is
        // why it is compared to fileName and not to a full path.
        fileObserver = new FileObserver(getFilesDir().getAbsolutePath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                Logger.trace();
                if (path != null && path.equalsIgnoreCase(fileName)) {
                    Logger.log("File created [" + path + "]");
                    // Stops watching first so that later writes in the dir cannot connect again;
                    // connecting leads to the status bundles that start PrintJobTask.
                    fileObserver.stopWatching();
                    filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                    Logger.log("Full File " + filePath);
                    webView = null;
                    printerManager.connect();
                }
            }
        };
        fileObserver.startWatching();
    }

    /**
     * Maps printer status codes to status text or error dialogs. A Bundle without the status key
     * gives 0 from getInt, which shows the not-connected text.
     */
    private void handleStatusBundle(Bundle bundle) {
        Logger.trace();

        if (bundle == null) return;

        Logger.log("Bundle : " + bundle);
        Logger.log("Bundle Status Code: " + bundle.getInt("RECEIPT_PRINTER_STATUS"));

        switch (bundle.getInt("RECEIPT_PRINTER_STATUS")) {
            case 0:
                showStatus(R.string.printer_not_conn);
                break;
            case 1:
                showStatus( R.string.ready_for_conn);
                break;
            case 2:
                showStatus(R.string.printer_connecting);
                break;
            case 3:
                showStatus(R.string.printer_connected);
                // The only place where printing of a job begins, once the printer reports it is
                // connected.
                new PrintJobTask().execute();
                break;
            case 4:
                String msg = bundle.getString("RECEIPT_PRINTER_MSG");
                Logger.log("PRINTER MSG : " + msg);
                postStatus(String.format("", getString(R.string.status), msg));
                String msgw = String.format("", getString(R.string.status), msg);
                // Ends in the error dialog whose OK button exits the process.
                showErrorMessage(msgw);
                break;
            // Codes 4, 80, 95 and 99 all end in the error dialog, while 0, 1, 2, 96 and 98 only
            // update the status text.
            case 80:
                postStatus(getResources().getString(R.string.printer_not_found));
                showErrorMessage(getString(R.string.printer_not_found));
                break;
            case 95:
                showErrorMessage(bundle.getString("RECEIPT_PRINTER_MSG"));
                break;
            case 96:
                showStatus(R.string.printer_saved);
                break;
            case 98:
                postStatus(bundle.getString("RECEIPT_PRINTER_MSG"));
                break;
            case 99:
                postStatus(getString(R.string.printer_not_conn));
                showErrorMessage(getString(R.string.printer_not_conn));
                break;
            // Any other code is ignored.
            default: {}
        }
    }

    /**
     * Static entry point used by bundleListener to pass each bundle to the given activity.
     */
    public static void onBundleReceived(IntentLinkHandler handler,
                                        Bundle bundle) {
        handler.handleStatusBundle(bundle);
    }

    /**
     * Posts to the UI thread because the download tasks call this from their background threads.
     */
    private void showErrorMessage(String msg) {
        runOnUiThread(() -> showErrorDialog(msg));
    }

    /**
     * Builds print attributes sized to the configured printer and asks for the PDF on the UI
     * thread. A size of 576 gives a width of 3606 mils and 832 gives 4877; any other size gives
     * 2660. The height is always 11693 mils, at 203 dpi, in monochrome and with no margins.
     */
    private void startHtmlPrint() {
        Logger.trace();

        int printerSize = app.getPrinterSize();
        Logger.log("Printer Size : " + printerSize);

        int iWidthMils;
        switch (printerSize) {
            case 576:
                iWidthMils = 3606;
                break;
            case 832:
                iWidthMils = 4877;
                break;
            default:
                iWidthMils = 2660;
                break;
        }
        int iHeightMils = 11693;
        Logger.log("iWidthMils : " + iWidthMils);
        Logger.log("iHeightMils : " + iHeightMils);

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("Default", "Thermal Paper", iWidthMils, iHeightMils))
                .setResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // WebView methods must be called on the UI thread, so generatePdf is posted there.
        runOnUiThread(() -> generatePdf(attributes));
    }

    /**
     * Dialog button handlers from onCreate; each closes the dialog and finishes, and the two named
     * after PrintManager first open that activity.
     */
    private void cancelAndFinish(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    private void openPrintManagerAndExit(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    private void dismissAndFinish(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    private void openPrintManagerOnUnsupported(android.content.DialogInterface dialog, int id) {
        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    /**
     * statusText stays null when onCreate returned early, so status updates are skipped then.
     */
    private void setStatusText(String text) {
        if (statusText != null) statusText.setText(text);
    }

    private void showStatus(int res) {
        postStatus(getString(res));
    }

    /**
     * Posts to the UI thread so that background tasks can report progress.
     */
    private void postStatus(String text) {
        Logger.trace();
        runOnUiThread(() -> setStatusText(text));
    }

    /**
     * Keeps the screen in its current orientation, including the reversed forms. For example,
     * portrait with ROTATION_90 gives reverse portrait, and landscape with ROTATION_270 gives
     * reverse landscape. On API level O exactly, the method returns without locking.
     */
    private static void lockOrientation(Activity activity) {
        Logger.trace();

        if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) return;

        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;

        int frc = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                    frc = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    frc = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    frc = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    frc = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            default:
                frc = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
        }
        activity.setRequestedOrientation(frc);
    }

    /**
     * Parses a JSON array of PrintJob objects and passes each to handlePrintParams, so the first
     * valid one starts and the rest wait in the queue. An empty src stops the loop with an error,
     * but earlier entries stay queued. Empty copy or drawer text is replaced by app defaults. Any
     * exception, such as from malformed JSON, shows the unknown URL error.
     */
    private void handleJsonLinks(String s) {
        Logger.log("" + s);
        try {
            Gson mapper = new Gson();
            PrintJob[] list = mapper.fromJson(s, PrintJob[].class);
            Logger.log("list c : " + list.length);

            for (PrintJob pj : list) {
                String src = pj.getSrc();
                if (src.isEmpty()) {
                    showErrorMessage(getString(R.string.unknown_print_url));
                    return;
                }

                String numCopies = pj.getCopiesText();
                if (numCopies.isEmpty()) {
                    numCopies = String.valueOf(app.getCopyCount());
                }

                String cashDrawer = pj.getCashDrawerText();
                if (cashDrawer.isEmpty()) {
                    cashDrawer = String.valueOf(app.getOpenDrawerMode());
                }
                handlePrintParams(pj.getSrcObj(),pj.getSrcType(), src, numCopies, cashDrawer);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            showErrorMessage(getString(R.string.unknown_print_url));
        }
    }

    /**
     * Checks one job's parameters, fills in defaults and queues it. Any failure shows an error
     * dialog and queues nothing.
     */
    private void handlePrintParams(final String  srcObj,
                                   final String  srcTp,
                                   final String  src,
                                   final String  numCopiesP,
                                   final String  cashDrawer)
    {
        Logger.log("Param srcObj : " + srcObj);
        Logger.log("Param srcTp : " + srcTp);
        Logger.log("Param src : " + src);
        Logger.log("Param openCashDrawer : " + cashDrawer);
        Logger.log("Param numCopies : " + numCopiesP);

        String finalCopies = null;
        if (numCopiesP != null) {
            try {
                int ncop = Integer.parseInt(numCopiesP);
                // Only 1 to 10 copies are accepted: "3" gives 3, "0" or "11" shows a toast and
                // finishes the activity, and "abc" shows a toast and falls back to the app's copy
                // count.
                if (ncop <= 0 || ncop > 10) {
                    Toast.makeText(this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                finalCopies = numCopiesP;
            } catch (Exception ex) {
                Toast.makeText(this, R.string.invalid_num_copies, Toast.LENGTH_LONG).show();
            }
        }

        finalCopies = finalCopies == null ?
                String.valueOf(app.getCopyCount()) : finalCopies;

        String ncd = cashDrawer;
        // Only 0, 1 and 2 are accepted; other numbers or text show a toast and use the app
        // default, null uses the default with no toast, and an empty string is kept as it is.
        if (ncd != null) {
            if (!ncd.isEmpty()) {
                try {
                    int nd = Integer.parseInt(ncd);
                    if (nd != 0 && nd != 1 && nd != 2) {
                        Toast.makeText(this, R.string.invalid_cash_drawer_cmd, Toast.LENGTH_LONG).show();
                        ncd = String.valueOf(app.getOpenDrawerMode());
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, R.string.invalid_cash_drawer_cmd, Toast.LENGTH_LONG).show();
                    ncd = String.valueOf(app.getOpenDrawerMode());
                }
            }
        } else {
            ncd = String.valueOf(app.getOpenDrawerMode());
        }

        if (srcObj == null || srcObj.isEmpty()) {
            showErrorMessage(getString(R.string.unknown_print_object));
            return;
        }

        switch (srcObj.toLowerCase()) {
            case "jpg" :
            case "png" :
            case "img" :
            case "pdf":
            case "html":
                Logger.log("srcObj Valid");
                break;
            default:
                showErrorMessage(getString(R.string.unknown_print_object));
                return;
        }

        // srcTp is optional, but when given it must be "uri" in any case.
        if (srcTp != null) {
            if ("uri".equalsIgnoreCase(srcTp)) {
                Logger.log("srcTp Valid");
            } else {
                showErrorMessage(getString(R.string.unknown_print_data));
                return;
            }
        }

        if (src == null) {
            showErrorMessage(getString(R.string.unknown_print_url));
            return;
        }

        String cleanUrl = src.replaceAll("", "");
        Logger.log("src sanitized : " + cleanUrl);

        Uri srcUri = Uri.parse(cleanUrl);
        String srcScheme = srcUri.getScheme();
        // Only absolute http or https URLs can be queued; for example, a file: or content: URI is
        // rejected.
        if (srcUri.isRelative()
                || !("http".equalsIgnoreCase(srcScheme) || "https".equalsIgnoreCase(srcScheme))) {
            showErrorMessage(getString(R.string.unreachable_url));
            return;
        }

        // The job stores copies and drawer mode as text; processNextJob reads them back through
        // getCopies and getCashDrawerMode.
        PrintJob pj = new PrintJob();
        pj.setSanitizedSrc(cleanUrl);
        pj.setSrcType(srcTp);
        pj.setSrcObj(srcObj);
        pj.setCopiesText(finalCopies);
        pj.setCashDrawerText(ncd);

        pendingJobs.add(pj);

        // Starts this job at once only when none is running; otherwise it waits for finishPrint.
        processNextJob();
    }

    /**
     * Sends the current job to the printer in the background after it connects, then on the UI
     * thread cleans up and moves to the next job.
     */
    private class PrintJobTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sends a drawer command before printing when cashDrawerMode is 1 or 2; 0 sends nothing.
         */
        private void sendPrintStart() {
            Logger.log("" + cashDrawerMode);
            switch (cashDrawerMode) {
                case 0:
                    break;
                case 1:
                    printerManager.sendRaw(new byte[]{});
                    break;
                case 2:
                    printerManager.sendRaw(new byte[]{});
                    break;
            }
        }
        /**
         * Feeds the configured number of lines after each copy, then sends a cut command when
         * paperCutMode is 1 or 2.
         */
        private void sendPrintEnd() {
            Logger.log("" + paperCutMode);
            printerManager.feedLines(app.getFeedLines());
            switch (paperCutMode) {
                case 0:
                    break;
                case 1:
                    printerManager.sendRaw(new byte[]{});
                    break;
                case 2:
                    printerManager.sendRaw(new byte[]{});
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            Logger.trace();
            super.onPreExecute();
            showStatus(R.string.rendering);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.trace();

            sendPrintStart();
            printerManager.sendRaw(new byte[]{});

            Bundle b = new Bundle();
            switch (contentType) {
                case IMAGE:
                    Logger.log( "Intent Print - Printing Image");
                    b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "IMAGE_LINK");
                    // Each copy is printed, ended with feed and cut, then followed by a pause in
                    // milliseconds equal to the bitmap height, with a minimum of 500. For example,
                    // a 1200 px image waits 1200 ms and a 300 px image waits 500 ms.
                    for (int i = 0; i < numCopies; i++) {
                        switch (printGraphicsMode) {
                            case 1:
                                printerManager.printBitmap(bitmap, 1);
                                break;
                            case 2:
                                printerManager.printImageCompact(bitmap, 1);
                                break;
                            case 3:
                                printerManager.printImageRasterMode(bitmap, 1);
                                break;
                        }
                        sendPrintEnd();

                        int iPrintLen = bitmap.getHeight();
                        Logger.log("iPrintLen : " + iPrintLen);
                        try {
                            Thread.sleep(Math.max(iPrintLen,500));
                        } catch (InterruptedException e) {
                            // An interrupted pause ends the task with an unchecked exception.
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                case HTML:
                    Logger.log("Intent Print - Printing HTML");
                    b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "HTML_LINK");
                    // filePath holds either the downloaded PDF or the one generated from the
                    // WebView.
                    PdfPageRenderer pr = new PdfPageRenderer(IntentLinkHandler.this, filePath);

                    int pageCount = pr.getPageCount();
                    Logger.log("Page Count : " + pageCount);
                    showStatus(R.string.printing);
                    for (int i = 0; i < numCopies; i++) {
                        int iPrintLen = 0;
                        // Every page is rendered again for each copy. A page that fails to render
                        // prints a text line instead, and the pause is the sum of the page
                        // heights: pages of 800 and 600 px give 1400 ms.
                        for (int p = 0; p < pageCount; p++) {
                            Bitmap pgBmp = pr.renderPage(p);
                            if (pgBmp != null) {
                                switch (printGraphicsMode) {
                                    case 1:
                                        printerManager.printBitmap(pgBmp, 1);
                                        break;
                                    case 2:
                                        printerManager.printImageCompact(pgBmp, 1);
                                        break;
                                    case 3:
                                        printerManager.printImageRasterMode(pgBmp, 1);
                                        break;
                                }
                                iPrintLen += pgBmp.getHeight();
                            } else {
                                printerManager.sendRaw("IMAGE ERROR\n".getBytes());
                            }
                        }
                        sendPrintEnd();

                        Logger.log("iPrintLen : " + iPrintLen);
                        try {
                            Thread.sleep(Math.max(iPrintLen,500));
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // The renderer is closed only after all copies are done.
                    pr.close();
                    break;
            }
            // One analytics event per job records whether an image or a page was printed.
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishPrint(result);
        }

        /**
         * Deletes the job's PDF, disconnects and counts the print. It then clears jobRunning
         * before processNextJob, which starts the next queued job or finishes the activity.
         */
        protected void finishPrint(Void result) {
            Logger.trace();
            super.onPostExecute(result);
            showStatus(R.string.print_completed);
            File file = new File(filePath);
            if (file.exists()) { file.delete();}

            printerManager.disconnect();
            app.incrementPrintCount();

            jobRunning = false;
            processNextJob();
        }
    }

    /**
     * Sets up the window and checks the printer before any link is handled. A missing printer, a
     * spent print allowance or graphics mode 0 shows a dialog and returns early, so the link is
     * never read. The status observer is registered before initialize so that early status bundles
     * are not missed. Setup exceptions are only printed, and handleIntent still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging is switched off here, so the Logger calls in this class have effect only if it
        // is enabled again.
        Logger.setEnabled(false);

        Logger.trace();

        setContentView(R.layout.print_status);

        setFinishOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Lets the window appear over the lock screen, turn the screen on and keep it on while
        // printing.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lockOrientation(this);

        app = (App) getApplication();
        analytics = FirebaseAnalytics.getInstance(this);

        if (app.hasUsbPrinter() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.no_printer_detected).setCancelable(true)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> cancelAndFinish(dialog, id));
            builder.create().show();
            return;
        }
        
        if (app.canPrint() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            int cnt =  app.getPrintCount();
            String msg = getString(R.string.demo_complete, cnt);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> openPrintManagerAndExit(dialog, id))
                .setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> dismissAndFinish(dialog, id));
            builder.create().show();
            return;
        }

        printGraphicsMode = app.getPrinterType();
        if (printGraphicsMode == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage(R.string.printer_graphics_no_support).setCancelable(true)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> openPrintManagerOnUnsupported(dialog, id));
            builder.create().show();
            return;
        }

        paperCutMode = app.getPaperCutMode();

        statusText = findViewById(R.id.tvMsg);
        int pWidth = app.getPrinterSize();
        try
        {
            showStatus(R.string.print_init);
            printerManager.getStatusLiveData().observe(this, bundleListener);
            printerManager.initialize(this);
            // Maps the printer's dot width to a print width, for example 576 to 72MM_203DPI; any
            // unlisted width, such as 384, uses 48MM_203DPI.
            PrintWidth printWidth = pWidth == 336 ? PrintWidth.PRINT_WIDTH_48MM_180DPI :
                (pWidth == 512 ? PrintWidth.PRINT_WIDTH_72MM_180DPI :
                (pWidth == 576 ? PrintWidth.PRINT_WIDTH_72MM_203DPI :
                (pWidth == 720 ? PrintWidth.PRINT_WIDTH_104MM_180DPI :
                (pWidth == 832 ? PrintWidth.PRINT_WIDTH_104MM_203DPI : PrintWidth.PRINT_WIDTH_48MM_203DPI))));
            printerManager.setPrintWidth(printWidth);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handleIntent(getIntent());
    }

    /**
     * Stops receiving status before disconnecting, so disconnect events no longer reach a finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        Logger.trace();
        printerManager.getStatusLiveData().removeObserver(bundleListener);
        bundleListener = null;
        printerManager.disconnect();
        super.onDestroy();
    }

    /**
     * A link that arrives while the activity is running is handled the same way, and its jobs join
     * the same queue.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("Called onNewIntent()");
        handleIntent(intent);
    }

    /**
     * Reads the URL content as a stream and decodes it into bitmap. A read error or a stream that
     * does not decode shows the invalid image error; success connects the printer, which later
     * leads to PrintJobTask.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(String... url) {
            Logger.trace();
            try (InputStream in = (InputStream) new URL(url[0]).getContent()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Logger.logException(e);
                showErrorMessage(getString(R.string.invalid_image_file));
                return false;
            }

            if (bitmap == null) {
                showErrorMessage(getString(R.string.invalid_image_file));
                return false;
            }
            printerManager.connect();
            return true;
        }
    }

    /**
     * Opens a connection first so that an unreachable URL fails here, then copies the response to
     * a new timestamped file in 1024-byte chunks. The file is connected for printing only if
     * PdfFiles.isPdfFile accepts it; any download exception shows the download error.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(String... url) {
            Logger.trace();
            try {
                URL uReal = new URL(url[0]);
                uReal.openConnection().connect();
                contentType = IntentLinkHandler.ContentType.HTML;
                // A new name per download keeps this job's file apart from files made by earlier
                // jobs.
                fileName = "" +  System.currentTimeMillis() + ".pdf";

                filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
                Logger.log("Full File " + filePath);

                try (InputStream input = new BufferedInputStream(uReal.openStream(), 8192);
                     OutputStream output = new FileOutputStream(filePath)) {
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1)
                    {
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
            } catch (Exception e) {
                Logger.logException(e);
                showErrorMessage(getString(R.string.url_download_error));
                return false;
            }

            if (PdfFiles.isPdfFile(filePath)) {
                printerManager.connect();
            } else {
                showErrorMessage(getString(R.string.invalid_pdf_file));
                return false;
            }
            return true;
        }
    }
}
