/*
 * Opens a PDF from a send or view intent, shows one page at a time scaled to the screen with
 * first, previous, next and last buttons, and prints either the shown page or every page.
 * loadPdfFromIntent turns the URI into a file path, opens a PdfPageRenderer, sets its scale and
 * crop from the printer DPI and type, and renders page 0. pageCount and currentPage are shared by
 * the navigation handlers, renderPage and updateNavigation. The options menu sets printAllPages
 * and starts a print job; showPrintingStatus then prints accordingly and logs an analytics event,
 * and onDestroy closes the renderer.
 */
package com.selneno.usbprintservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selneno.widgets.TouchImageView;

import java.util.Locale;

import app.pdf.PdfFiles;
import app.pdf.PdfPageRenderer;
import printer.PrintActivity;
import log.Logger;

public class IntentPdfHandler extends PrintActivity {

    private TouchImageView pdfView;
    private ImageButton firstButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageButton lastButton;
    private TextView pageInfoText;

    /**
     * Null until a file path resolves; it is closed in onDestroy.
     */
    private PdfPageRenderer pdfDocument;
    /**
     * Screen-scaled copy used only for display; the print paths render their own bitmaps through
     * renderPage.
     */
    private Bitmap renderedBitmap;
    /**
     * Both stay -1 until a document with pages loads, and goFirst, goLast and the print-page menu
     * item test them for that case.
     */
    private int pageCount = -1;
    private int currentPage = -1;
    /**
     * Set by the menu before startPrintJob and read in showPrintingStatus to choose between one
     * page and all pages.
     */
    private boolean printAllPages = false;

    private void renderPage(int pageNo) {
        // Display uses the uncropped render; a null result, either here or from scaling, ends in
        // the reading-error dialog.
        renderedBitmap = pdfDocument.renderPageUncropped(pageNo);
        if (null != renderedBitmap) {
           renderedBitmap = scaleToScreen(renderedBitmap);
        }
        if (null != renderedBitmap) {
            showRenderedPage();
        } else {
            showErrorDialogOnUi(getString(R.string.pdf_file_reading_error));
        }
    }

    private void showRenderedPage() {
        // The thread only posts showBitmap back to the UI thread, where the view is updated; the
        // field is read when the post runs, so the latest rendered page is shown.
        new Thread() {
            private void showBitmap() {
                pdfView.setImageBitmap(renderedBitmap);
            }
            @Override
            public void run() {
                Logger.trace();
                runOnUiThread(() -> showBitmap());
            }
        }.start();
    }

    private void updateNavigation() {
        // With 3 pages: on page 0, next and last are on while previous and first are off; on page
        // 2, next and last are off, previous and first are on, and the label reads "3 / 3". With a
        // single page, page 0 disables every button.
        if (currentPage == 0) {
            nextButton.setEnabled(pageCount > 1);
            previousButton.setEnabled(false);
        } else {
            if (currentPage == pageCount-1) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
            previousButton.setEnabled(true);
        }
        firstButton.setEnabled(currentPage > 0);
        lastButton.setEnabled(currentPage != pageCount - 1);
        String pageString = String.format(Locale.getDefault(), "%d / %d", currentPage + 1, pageCount);
        pageInfoText.setText(pageString);
    }

    private void loadPdfFromIntent() {
        Logger.trace();
        String fileName = null;
        String type;
        Intent intent = getIntent();
        String action = intent.getAction();
        type = intent.getType();
        Logger.log("Action : " + action);
        Logger.log("Type   : " + type);
        // Unlike the image handler, a missing action is tolerated here and simply leaves fileName
        // null.
        if (action != null && (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW))) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(uri == null) {
                uri = intent.getData();
            }
            if (uri != null) {
                Logger.log("URI : " + uri);
                // The else branch below covers both a missing URI and a null path from this
                // lookup.
                fileName = PdfFiles.getFilePathFromUri(this, uri);
                Logger.log("get Shared File : " + fileName);
            } else {
                Logger.log("URI : NULL !!!");
            }
        }
        if(fileName != null) {
            pdfDocument = new PdfPageRenderer(this, fileName);
            // Any nonzero status stops loading before pageCount is set, so the navigation keeps
            // its -1 state.
            if (pdfDocument.getStatus() != 0) {
                String errorMessage;
                // Status 9 means the document is password protected
                if (pdfDocument.getStatus() == 9) {
                    FirebaseCrashlytics.getInstance().log("PDF Password file");
                    errorMessage = getString(R.string.pdf_file_password_error);
                } else {
                    FirebaseCrashlytics.getInstance().log("PDF Status file");
                    errorMessage = getString(R.string.pdf_file_reading_error);
                }
                showErrorDialogOnUi(errorMessage);
                return;
            }
            // Scale and crop are set before any page is counted or rendered, so both preview and
            // print use them.
            pdfDocument.setScaleMode(app.getPrinterDpi());
            pdfDocument.setCropMode(app.getPrinterType());
            pageCount = pdfDocument.getPageCount();
            Logger.log("Number of Pages : " + pageCount);
            // With no pages, currentPage stays -1, so the print-page menu item shows the reading
            // error instead of printing.
            if (pageCount <= 0) {
                app.showMessageDialog(this, getString(R.string.pdf_file_reading_error));
            } else {
                currentPage = 0;
                renderPage(currentPage);
            }
            // Runs in both branches so the buttons and label reflect the loaded state.
            updateNavigation();
        } else {
            FirebaseCrashlytics.getInstance().log("PDF null file");
            showErrorDialogOnUi(getString(R.string.pdf_file_reading_error));
        }
    }

    private void goFirst(View v) {
        Logger.log("Go First");
        // Without a loaded page there is nothing to go to, here and in goLast.
        if (pageCount <= 0) {
            return;
        }
        currentPage = 0;
        renderPage(currentPage);
        updateNavigation();
    }

    private void goPrevious(View v) {
        Logger.log("Go Prev");
        // At the first or last page the bounds check skips rendering, and only the navigation is
        // refreshed.
        if(currentPage > 0) {
            currentPage--;
            renderPage(currentPage);
        }
        updateNavigation();
    }

    private void goNext(View v) {
        Logger.log("Go Next");
        if(currentPage < pageCount - 1) {
            ++currentPage;
            renderPage(currentPage);
        }
        updateNavigation();
    }

    private void goLast(View v) {
        Logger.log("Go Last");
        if (pageCount <= 0) {
            return;
        }
        currentPage = pageCount - 1;
        renderPage(currentPage);
        updateNavigation();
    }

    private void onPrintAllUnsupported() {
        app.showMessageDialog(this, getString(R.string.printer_graphics_no_support));
    }

    private void onPrintPageUnsupported() {
        app.showMessageDialog(this, getString(R.string.printer_graphics_no_support));
    }

    private void printAllPages() {
        // Each page is rendered again for print and sent with alignment 1. With paper cut on,
        // every page gets its own feed and cut, so 3 pages give 3 cuts; with it off, one feed and
        // cut follow the last page. Type 0 still reaches the feed and cut, unlike the image
        // handler.
        for (int no = 0; no < pageCount; ++no) {
            Bitmap bitmap = pdfDocument.renderPage(no);
            // Types 1, 2 and 3 print the page as in IntentImageHandler; type 0 posts its message
            // once for each page.
            switch (printerType) {
                case 0:
                    runOnUiThread(() -> onPrintAllUnsupported());
                    break;
                case 1:
                    printerController.printBitmap(bitmap, 1);
                    break;
                case 2:
                    printerController.printImageCompact(bitmap, 1);
                    break;
                case 3:
                    printerController.printImageRasterMode(bitmap, 1);
                    break;
            }
            if(app.isPaperCutOn()) {
                printerController.feedLines(app.getFeedLines());
                cutPaper();
            }
        }
        if(!app.isPaperCutOn()) {
            printerController.feedLines(app.getFeedLines());
            cutPaper();
        }
    }

    private void printCurrentPage() {
        // Relies on the menu check that currentPage is at least 0 before this print is started.
        Bitmap bitmap = pdfDocument.renderPage(currentPage);
        switch (printerType) {
            case 0:
                runOnUiThread(() -> onPrintPageUnsupported());
                break;
            case 1:
                printerController.printBitmap(bitmap, 1);
                break;
            case 2:
                printerController.printImageCompact(bitmap, 1);
                break;
            case 3:
                printerController.printImageRasterMode(bitmap, 1);
                break;
        }
        printerController.feedLines(app.getFeedLines());
        cutPaper();
    }

    /**
     * Fits the page to the longer side of the display while keeping its aspect ratio, scaling up
     * or down as needed.
     */
    private Bitmap scaleToScreen(Bitmap original) {
        int width;
        int height;
        DisplayMetrics metrics;

        Logger.trace();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);

        final int ORIG_WIDTH = original.getWidth();
        final int ORIG_HEIGHT = original.getHeight();

        Logger.log("dWidth : " + metrics.widthPixels);
        Logger.log("dHeight : " + metrics.heightPixels);
        Logger.log("maxSize : " + maxSize);
        Logger.log("imgWidth : " + ORIG_WIDTH);
        Logger.log("imgHeight : " + ORIG_HEIGHT);

        float orgScale = (float) ORIG_WIDTH / ORIG_HEIGHT;

        // For example, with a 1080 x 2340 display, maxSize is 2340; a 1240 x 1754 page has a ratio
        // of about 0.707, so it becomes 1654 x 2340, while a 1754 x 1240 page becomes 2340 x 1654.
        // A square page takes the else branch and becomes 2340 x 2340.
        if (orgScale > 1) {
            height = (int) (maxSize / orgScale);
            width = maxSize;
        } else {
            width = (int) (maxSize * orgScale);
            height = maxSize;
        }
        return Bitmap.createScaledBitmap(original, width, height, true);
    }

    @Override
    public void showPrintingStatus() {
        super.showPrintingStatus();
        if(printAllPages) {
            printAllPages();
        } else {
            printCurrentPage();
        }
        // Report to FireBase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PDF_VIEW_PRINT");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_viewer);

        Logger.setEnabled(false);
        Logger.trace();

        initServices();

        setupPrinter();

        printButton = findViewById(R.id.btnPrint);
        pdfView = findViewById(R.id.ivPdfView);
        firstButton = findViewById(R.id.ibGoFirst);
        nextButton = findViewById(R.id.ibGoNext);
        previousButton = findViewById(R.id.ibGoPrev);
        lastButton = findViewById(R.id.ibGoLast);
        pageInfoText = findViewById(R.id.tvPageInfo);

        firstButton.setOnClickListener((View v) -> goFirst(v));
        previousButton.setOnClickListener((View v) -> goPrevious(v));
        nextButton.setOnClickListener((View v) -> goNext(v));
        lastButton.setOnClickListener((View v) -> goLast(v));

        loadPdfFromIntent();
    }

    @Override
    protected void onDestroy() {
        // The renderer is closed before the superclass teardown; it stays null when no file was
        // opened.
        if (pdfDocument != null) {
            pdfDocument.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pdf_print_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Unlike print page, there is no page-count check; with no document the loop runs zero
        // times and printAllPages does only the final feed and cut.
        if (id == R.id.action_print_all) {
            printAllPages = true;
            startPrintJob();
            return true;
        }

        if (id == R.id.action_print_page) {
            // With no page shown there is no page to print.
            if (currentPage < 0) {
                app.showMessageDialog(this, getString(R.string.pdf_file_reading_error));
                return true;
            }
            printAllPages = false;
            startPrintJob();
            return true;
        }

        if(id == R.id.action_about) {
            app.showAboutDialog(this);
            return true;
        }
        if(id == R.id.action_help) {
            app.openWebsite(this);
            return true;
        }
        if(id == R.id.action_privacy) {
            app.openPrivacyPolicy(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
