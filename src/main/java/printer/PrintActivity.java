/*
 * Drives a USB receipt print job from an activity: it connects to the shared printer service,
 * reacts to the status codes that service posts, and runs each copy in a background task. A
 * subclass is expected to call initServices first, because setupPrinter and the dialog helpers use
 * the app, host activity and progress dialog set there. It then calls setupPrinter to read
 * settings, observe printer status and set the print width. startPrintJob either connects or
 * offers the print manager when printing is not allowed. Status code 3 (connected) starts a
 * PrintTask, whose completion either repeats the copy or ends the job through onPrintComplete.
 */
package printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.printer.PrintWidth;
import app.printer.UsbPrinterService;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.usbprintservice.App;
import com.selneno.usbprintservice.PrintManager;
import com.selneno.usbprintservice.R;

import log.Logger;

public abstract class PrintActivity extends AppCompatActivity {

    //region "variables"
    protected boolean openPrintManager=false;
    /**
     * Single spinner dialog shared by every progress message; each call to showProgress reuses it
     * with new text.
     */
    protected ProgressDialog progressDialog;
    protected Button printButton;
    /**
     * Set to this in initServices; the UI-thread helpers and dialogs go through it, so they fail
     * if called before initServices.
     */
    private Activity hostActivity;
    protected TextView preferredPrinterView;

    protected FirebaseAnalytics analytics;

    /**
     * Process-wide printer service whose status LiveData feeds statusObserver.
     */
    protected final UsbPrinterService printerController = UsbPrinterService.INSTANCE;
    protected View decorView;
    //endregion

    //region "protected/public variables"

    /**
     * The support action bar
     */
    protected ActionBar actionBar;

    /**
     * Cash drawer mode read from the app settings
     */
    protected int cashDrawerMode = 0;

    /**
     * Paper cut mode read from the app settings
     */
    protected int paperCutMode = 0;

    /**
     * Index of the selected printer type
     */
    protected int printerType;

    /**
     * The label to show the device status information
     */
    protected TextView statusView;

    /**
     * Delay in milliseconds between repeated copies
     */
    protected int retryDelay = 1000;

    /**
     * reference to the running application
     */

    protected App app;
    /**
     * Set on any user interaction; the shown code never resets it.
     */
    protected boolean userInteracted;

    //endregion

    //region "protected/public methods"
    public void initServices(){

        // The support action bar and decor view are read here, so subclasses get them only after
        // this call.
        actionBar = getSupportActionBar();
        decorView = getWindow().getDecorView();
        hostActivity = this;
        preferredPrinterView = findViewById(R.id.tvPreferredPrinter);
        openPrintManager=false;

        progressDialog=new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        analytics=FirebaseAnalytics.getInstance(this);
        app=(App)getApplication();
        // Observing with this activity as lifecycle owner stops billing updates automatically once
        // the activity is destroyed.
        app.billingManager.getStatusLiveData().observe(this, billingObserver);

    }

    /**
     * Needs initServices to have run first, since the preferences below are read through app.
     */
    public void setupPrinter(){
        statusView = findViewById(R.id.tvStatus);

        // Read preferences
        retryDelay = app.getDelayMillis();

        int printerSize =app.getPrinterSize();
        printerType = app.getPrinterType();
        paperCutMode = app.getPaperCutMode();
        cashDrawerMode = app.getOpenDrawerMode();

        // Any exception from observing or initializing is printed and swallowed, so setup still
        // goes on to set the print width and labels.
        try {

            //Handle the messages from the printer
            printerController.getStatusLiveData().observe(this, statusObserver);

            //Initialize the printer
            printerController.initialize(PrintActivity.this);

        } catch (Exception e) {
            e.printStackTrace();
        }



        // Set printer dimensions based on preferences
        final String printWidthStr;
        final PrintWidth printWidth;
        // For example, a stored size of 576 shows the 3-inch label and selects
        // PRINT_WIDTH_72MM_203DPI, while an unlisted value such as 384 falls to the default
        // 2-inch, 48MM_203DPI width.
        switch (printerSize) {
            case 336:
                printWidthStr = getString(R.string._2_inch_58mm);
                printWidth = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                break;

            case 512:
                printWidthStr = getString(R.string._3_inch_80mm);
                printWidth = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                break;

            case 576:
                printWidthStr = getString(R.string._3_inch_80mm);
                printWidth = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                break;

            case 720:
                printWidthStr = getString(R.string._4_inch_104mm);
                printWidth = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                break;

            case 832:
                printWidthStr = getString(R.string._4_inch_104mm);
                printWidth = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                break;

            default:
                printWidthStr = getString(R.string._2_inch_58mm);
                printWidth = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                break;
        }

        // Applied to the shared service, so the chosen width holds for every later print through
        // it.
        printerController.setPrintWidth(printWidth);


        final TextView tvPrinterSize = findViewById(R.id.tvPrinterSize);
        tvPrinterSize.setText(printWidthStr);

        final TextView tvPrinterType = findViewById(R.id.tvPrinterType);
        // printerType is used directly as an index into the printer_type array and must lie within
        // its length.
        tvPrinterType.setText(getResources().getStringArray(R.array.printer_type)[printerType]);

        //setup printer config button
        final View printerConfigButton = findViewById(R.id.btnPrinterConfig);
        printerConfigButton.setOnClickListener(this::onConfigClick);

        final View textLogo = findViewById(R.id.tvSelneNo);
        textLogo.setOnClickListener(this::onLogoClick);


        //Printer type 0 has no graphics support
        if(printerType == 0){
            // Printing still goes ahead; the user is only warned once at setup.
            app.showMessageDialog(PrintActivity.this, getString(R.string.printer_graphics_no_support));
        }

    }

    /*
     ****************************************************************
     * Menu Options
     ****************************************************************
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app_menu, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //check selected menu item
        if (id==R.id.action_about) {
            app.showAboutDialog(this);
            return true;
        }

        if (id==R.id.action_help) {
            app.openWebsite(this);
            return true;
        }

        if (id==R.id.action_privacy) {
            app.openPrivacyPolicy(this);
            return true;
        }

        // Items not handled above go to the default handling, such as the home button.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {

        // Removing the observer before destroying the service keeps later status posts from
        // reaching views of a dead activity.
        Logger.log("Print Activity");
        printerController.getStatusLiveData().removeObserver(statusObserver);
        // Cleared after removal so the observer instance cannot be registered again.
        statusObserver=null;

        // Release printer resource
        printerController.destroy();


        // Start print manager after destroy
        if(openPrintManager) {
            final Intent settingsIntent = new Intent(hostActivity, PrintManager.class);
            startActivity(settingsIntent);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {

        Logger.log("Print Activity" );
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.log("Print Activity" );
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        Logger.trace();
        super.onUserInteraction();
        // Records that the user has touched the screen, after the base class has had the event.
        userInteracted=true;
    }

    /**
     * Hook run on the UI thread after the last copy of a job has printed; empty by default.
     */
    public void onPrintComplete(){

    }

    /*
    ****************************************************************
    * Override PrintActivity Protected Methods
    ****************************************************************
    */

    public boolean shouldRepeatPrint() {
        // Default of false means each connection prints exactly one copy; subclasses override this
        // to ask for more.
        return false;
    }


    protected void cutPaper() {

        Logger.trace();
        Logger.log(""+paperCutMode );
        switch (paperCutMode) {
            case 1:
                printerController.sendRaw(new byte[]{});
                break;

            case 2:
                printerController.sendRaw(new byte[]{});
                break;
        }

    }

    public void showPrintingStatus() {

        // Safe to call from the background task because the message is posted to the UI thread.
        showProgressOnUi(getString(R.string.printing));
    }


    protected void startPrintJob(){
        Logger.trace();

        // Only when printing is allowed is the printer contacted; otherwise a dialog shows the
        // current print count instead.
        if (app.canPrint()) {
            showProgressOnUi(getString(R.string.connecting_to_printer));
            // Connection is asynchronous; its outcome comes back as a status code through
            // statusObserver, and code 3 starts the print.
            printerController.connect();

        } else {
            // Create and show a confirm dialog containing a title, message and OK/Cancel buttons
            final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle(R.string.app_name);
            // The demo_complete string is formatted with the print count. OK opens the print
            // manager and finishes this activity, and Cancel only closes the dialog.
            builder.setIcon(R.mipmap.ic_launcher)
                    .setMessage(String.format(getString(R.string.demo_complete), app.getPrintCount()))
                    .setCancelable(true)
                    // Set a listener to be invoked when the positive button of the dialog is pressed
                    .setPositiveButton(android.R.string.ok, this::goToPrintManager)
                    .setNegativeButton(android.R.string.cancel, PrintActivity::cancelDialog);
            builder.create().show();

        }

    }
    //endregion

    //region "private protected methods and classes"

    private Observer<Bundle> statusObserver = new Observer<Bundle>() {
        // Runs on the main thread for every status Bundle the printer service posts.
        @Override
        public void onChanged(@Nullable Bundle bundle) {

            onStatusChanged(bundle);
        }

        public void onStatusChanged(@Nullable Bundle bundle){

            // A null Bundle, such as one posted before any status exists, is ignored.
            if(bundle==null) return;

            Logger.log("Bundle Status Code: " + bundle.getInt("RECEIPT_PRINTER_STATUS"));

            // Codes with no case here are ignored without touching the status label.
            switch (bundle.getInt("RECEIPT_PRINTER_STATUS")) {
                // printer connected
                case 3: {
                    statusView.setText(R.string.printer_connected);
                    // Each connect event starts a fresh task, since an AsyncTask instance can run
                    // only once.
                    PrintTask printTask = new PrintTask();
                    printTask.execute();
                    break;
                }
                // printer connecting
                case 2: {
                    statusView.setText(R.string.printer_connecting);
                    break;
                }
                // printer not connected
                case 0: {
                    statusView.setText(R.string.printer_not_conn);
                    break;
                }
                // printer not found
                case 80: {
                    // Not-found and failed-connect both dismiss the progress dialog, because no
                    // print task will run to dismiss it.
                    Logger.log(getResources().getString(R.string.printer_not_found));
                    dismissProgressOnUi();
                    app.showMessageDialog(hostActivity, getResources().getString(R.string.printer_not_found));
                    statusView.setText(R.string.printer_not_found);
                    break;
                }
                // connection to the printer failed
                case 99: {
                    dismissProgressOnUi();
                    app.showMessageDialog(hostActivity, getResources().getString(R.string.printer_not_conn));
                    statusView.setText(R.string.printer_not_conn);
                    break;
                }

                // printer message
                case 95: {
                    // Codes 95 and 98 carry their text under RECEIPT_PRINTER_MSG and show it
                    // unchanged.
                    Logger.log("PRINTER MSG : " + bundle.getString("RECEIPT_PRINTER_MSG"));
                    statusView.setText(bundle.getString("RECEIPT_PRINTER_MSG"));
                    break;
                }

                // printer notification message
                case 98: {
                    Logger.log("PRINTER NOTI MSG : " + bundle.getString("RECEIPT_PRINTER_MSG"));
                    statusView.setText(bundle.getString("RECEIPT_PRINTER_MSG"));
                    break;
                }


                // preferred printer saved
                case 96: {
                    statusView.setText(R.string.printer_saved);
                    break;
                }

                // preferred printer name
                case 97: {
                    // Code 97 updates the preferred printer label rather than the status label.
                    preferredPrinterView.setText(bundle.getString("RECEIPT_PRINTER_MSG"));
                    break;
                }

                case 10: {
                    statusView.setText(R.string.usb_printer_attached);
                    break;
                }
                case 11: {
                    statusView.setText(R.string.usb_printer_detatched);
                    break;
                }
                case 12: {
                    statusView.setText(R.string.usb_req_perm);
                    break;
                }
                case 13: {
                    statusView.setText(R.string.usb_perm_granted);
                    break;
                }
                case 14: {
                    statusView.setText(R.string.usb_perm_denied);
                    break;
                }

                // ready for connection
                case 1:
                    // Code 1 sets the ready text; it is the last case, so it needs no break to
                    // stop fall-through.
                    statusView.setText(R.string.ready_for_conn);
                    break;
            }
        }
    };

    /**
     * Keeps the premium flag in the app in step with billing status changes.
     */
    private final Observer<Bundle> billingObserver = new Observer<Bundle>() {

        @Override
        public void onChanged(@Nullable Bundle bundle) {

            onBillingChanged(bundle);
        }

        public void onBillingChanged(@Nullable Bundle bundle){

            // Codes 4 and 5 clear premium and codes 6 and 7 set it; any other code leaves it
            // unchanged.
            if(bundle==null) return;
            Logger.log("BILLING_MANAGER" +" Bundle : " +bundle);
            switch (bundle.getInt("")) {

                case 4:
                case 5: {
                    app.setPremium(false);
                    break;
                }


                case 6:
                case 7: {
                    app.setPremium(true);
                    break;
                }
            }
        }
    };

    /**
     * Finishes with no exit animation, then ends the whole process with status 0.
     */
    private void exitApplication(DialogInterface dialog, int which){

        // Destroy activity and exit application
        this.finish();
        this.overridePendingTransition(0, 0);
        Runtime.getRuntime().exit(0);
    }

    private void showErrorDialog(String message) {
        Logger.trace();
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        // Not cancelable, so the OK button, which exits the app, is the only way out of the
        // dialog.
        builder.setIcon(R.mipmap.ic_launcher).setCancelable(false);
        builder.setMessage(message)
                // Set a listener to be invoked when the possitive button of the dialog is pressed
                // Call exit method when positive button clicked.
                .setPositiveButton(android.R.string.ok, this::exitApplication);
        builder.create().show();
    }

    /**
     * Must run on the UI thread; callers go through dismissProgressOnUi.
     */
    private void dismissProgress(){
        progressDialog.cancel();
    }

    /**
     * Sets the flag that makes onDestroy open the print manager after this activity is gone.
     */
    private void onConfigClick(View view) {
        openPrintManager=true;
        finish();
    }
    private void onLogoClick(View view) {
        app.openWebsite(this);
    }

    private void showProgress(String message) {
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Cancels the dialog, opens the print manager and closes this activity, so going back does not
     * return to this screen.
     */
    private void goToPrintManager(DialogInterface dialog, int which) {

        dialog.cancel();
        startActivity(new Intent(this, PrintManager.class));
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }


    /**
     * Logs the cash drawer mode read from settings, then sends raw bytes only for modes 1 and 2.
     */
    private void openCashDrawer() {
        Logger.trace();
        Logger.log(""+cashDrawerMode );
        switch (cashDrawerMode) {
            case 1:
                printerController.sendRaw(new byte[]{});
                break;

            case 2:
                printerController.sendRaw(new byte[]{});
                break;
        }

    }

    /**
     * Unlike the task callbacks, this has no null check, so printButton must be assigned before a
     * repeat is declined.
     */
    protected void enablePrintButton(){
        printButton.setEnabled(true);
    }

    /**
     * runOnUiThread runs the action at once if already on the UI thread and posts it otherwise, so
     * these helpers work from any thread.
     */
    protected void showErrorDialogOnUi(String message){
        AppCompatActivity activity=this;
        activity.runOnUiThread(()->{
            showErrorDialog(message);
        });
    }

    protected void dismissProgressOnUi(){
        hostActivity.runOnUiThread(()->{
            dismissProgress();
        });
    }

    protected void showProgressOnUi(String message){
        hostActivity.runOnUiThread(()->{
            showProgress(message);
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so UI work in the background step goes through the OnUi helpers.
     */
    private class PrintTask extends AsyncTask<Void, Void, Void> {

        private PrintTask() {
        }

        /**
         * Opens the cash drawer before the printing status is shown.
         */
        protected Void doInBackground(Void... params) {

            openCashDrawer();
            showPrintingStatus();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //disable print button until print job complete
            if(printButton !=null) {
                printButton.setEnabled(false);
            }
            // Shown before the background work starts; it is dismissed only when the job ends or
            // the repeat dialog appears.
            showProgressOnUi(getString(R.string.rendering));
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Incremented for every copy, repeats included, before deciding whether another copy
            // follows.
            app.incrementPrintCount();
            if (shouldRepeatPrint()) {

                //wait before printing the next copy
                if(app.isBeepEnabled()) {
                    // The Handler is created on the UI thread, so the delayed new task starts from
                    // there after retryDelay milliseconds, which is 1000 unless settings change
                    // it.
                    Logger.log("Calling Again");
                    // initiate another print job after the delay, without blocking the UI thread
                    new Handler().postDelayed(() -> new PrintTask().execute(), retryDelay);

                }else {
                    // Otherwise wait for the user to decide what to do next
                    new Handler().postDelayed(this::showNextCopyDialog, 200);
                }



            } else {

                //hide progress indicator
                dismissProgressOnUi();

                //re enable print button
                if(printButton!=null){
                    // Enabled again only when no further copy follows; during repeats it stays
                    // disabled.
                    printButton.setEnabled(true);
                }

                // Called only after the last copy, so subclasses see one completion per job.
                onPrintComplete();
            }
        }

        /**
         * Starts a new task rather than reusing this one, since a finished AsyncTask cannot run
         * again.
         */
        private void onRepeatConfirm(DialogInterface dialog, int which) {
            PrintTask printTask = new PrintTask();
            printTask.execute();
        }

        /**
         * Declining a repeat re-enables printing but does not call onPrintComplete.
         */
        private void onStopConfirm(DialogInterface dialog, int which) {
            enablePrintButton();
        }

        private void showNextCopyDialog() {

            // The progress dialog is dismissed first so it does not cover the non-cancelable
            // question.
            dismissProgressOnUi();

            final AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher).setMessage(getString(R.string.print_next_copy)).setCancelable(false)
                    // Set a listener to be invoked when the possitive button of the dialog is pressed
                    .setPositiveButton(android.R.string.ok, this::onRepeatConfirm)
                    // Set a listener to be invoked when the negative button of the dialog is pressed
                    .setNegativeButton(android.R.string.cancel, this::onStopConfirm);
            builder.create().show();
        }

    }
    //endregion

}
