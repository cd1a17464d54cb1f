/*
 * Lets the user set up a USB receipt printer and run a test print, saving each choice through the
 * App object. onCreate checks for USB host support and starts the shared UsbPrinterService. It
 * then loads saved settings into fields and wires widgets whose listeners write changes back to
 * App, and, for width and DPI, to the printer. A test print runs as a chain: the test print button
 * checks for an attached printer and asks the service to connect, the status LiveData later
 * reports code 3, and that starts PrintTestTask, which prints and disconnects in the background
 * behind a progress dialog. Billing status LiveData sets or clears the premium flag and swaps
 * which test button is shown.
 */
package com.selneno.usbprintservice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selneno.iab.BillingManager;

import java.util.HashMap;

import printer.BaseActivity;

import app.printer.PrintWidth;
import app.printer.UsbPrinterService;

import log.Logger;

/**
 * Activity that finishes itself in onStop, so each visit starts again from onCreate with settings
 * reloaded from App.
 */
public class PrintManager extends BaseActivity {

    private App app;
    private TextView statusView, preferredPrinterView;
    private Button testPrintButton;
    private ProgressDialog progressDialog;

    private FirebaseAnalytics analytics;

    /**
     * Working copies of saved settings. printerWidthDots is the paper width in printer dots.
     * dpiMode is the DPI spinner position: 0 is legacy, 1 is 203 dpi and 2 is 180 dpi. The two
     * indexes are spinner positions where 0 leaves the action off. PrintTestTask reads
     * printerType, autoCutIndex and cashDrawerIndex from its background thread.
     */
    private int printerWidthDots, dpiMode = 0, printerType, autoCutIndex = 0, cashDrawerIndex = 0;
    /**
     * Single service instance; this activity observes its status LiveData and calls destroy on it
     * in onDestroy.
     */
    private final UsbPrinterService printer = UsbPrinterService.INSTANCE;

    /**
     * Turns printer status codes from the service's LiveData into status text. It is tied to this
     * activity's lifecycle in initPrinter and removed in onDestroy. Code 3 is the only case that
     * starts printing.
     */
    private Observer<android.os.Bundle> printerListener = new Observer<android.os.Bundle>() {

        @Override
        public void onChanged(android.os.Bundle data) {
            onPrinterMessage(data);
        }

        private void onPrinterMessage(android.os.Bundle msgBundle) {
            if (msgBundle == null){
                return;
            }

            Logger.log("Printer Message Received Bundle : " + msgBundle);

            Logger.log("Bundle Status Code: " + msgBundle.getInt("RECEIPT_PRINTER_STATUS"));

            // A bundle without the status key reads as 0 and shows the not-connected text. Codes
            // with no case are ignored and leave the current text.
            switch (msgBundle.getInt("RECEIPT_PRINTER_STATUS")) {

                case 2:
                    statusView.setText(R.string.printer_connecting);
                    break;

                case 0:
                case 99:
                    statusView.setText(R.string.printer_not_conn);
                    break;

                case 1:
                    statusView.setText(R.string.ready_for_conn);
                    break;

                case 3:
                    statusView.setText(R.string.printer_connected);

                    // Printing is started by the connection event, not by the button handler. The
                    // button only asks the service to connect.
                    new PrintTestTask().execute();

                    break;

                case 10:
                    statusView.setText(R.string.usb_printer_attached);
                    break;

                case 11:
                    statusView.setText(R.string.usb_printer_detatched);
                    break;

                case 13:
                    statusView.setText(R.string.usb_perm_granted);
                    break;

                case 14:
                    statusView.setText(R.string.usb_perm_denied);
                    break;

                case 12:
                    statusView.setText(R.string.usb_req_perm);
                    break;

                // Printer not found is reported three ways: in the log, in a modal dialog and on
                // the status line.
                case 80:
                    Logger.log(getResources().getString(R.string.printer_not_found));
                    app.showMessageDialog(PrintManager.this, getResources().getString(R.string.printer_not_found));
                    statusView.setText(R.string.printer_not_found);
                    break;

                // Unlike the other codes, 97 updates the preferred printer line instead of the
                // status line, using the text carried under the message key.
                case 97:
                    preferredPrinterView.setText(msgBundle.getString("RECEIPT_PRINTER_MSG"));
                    break;

                case 96:
                    statusView.setText(R.string.printer_saved);
                    break;

                case 98:
                    String retMsgAnalysis = msgBundle.getString("RECEIPT_PRINTER_MSG");

                    Logger.log("PRINTER NOTI MSG : " + retMsgAnalysis);

                    statusView.setText(retMsgAnalysis);

                    break;

                case 95:
                    String retMsg = msgBundle.getString("RECEIPT_PRINTER_MSG");

                    Logger.log("PRINTER MSG : " + retMsg);

                    statusView.setText(retMsg);

                    break;

                default:
                    break;
            }
        }
    } ;

    /**
     * Makes show and hide each act once per print. It is set and cleared on the UI thread, from
     * PrintTestTask's onPreExecute and onPostExecute.
     */
    private boolean printing = false;

    /**
     * Disables the test button and shows a spinner the user cannot dismiss. testPrintButton is
     * assigned only in updatePremiumUi, which is also where the click handler that leads here is
     * attached.
     */
    private void showPrintingProgress() {
        if (printing) {
            return;
        }

        printing = true;

        testPrintButton.setEnabled(false);

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.printing));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Re-enables the button, closes the dialog and shows the completed text whatever the outcome
     * of the print commands.
     */
    private void hidePrintingProgress() {
        if (!printing) {
            return;
        }

        testPrintButton.setEnabled(true);

        printing = false;

        progressDialog.cancel();

        statusView.setText(R.string.print_completed);
    }

    /**
     * Applies billing states to the premium flag. Unpurchased and pending clear it, purchased and
     * purchased-and-acknowledged set it, and refresh only redraws. Every other state is only
     * logged. Each flag change is followed by updatePremiumUi so the visible buttons match the
     * flag.
     */
    private final Observer<Bundle> billingListener = new Observer<Bundle>() {
        @Override
        public void onChanged(Bundle data) {
            onBillingMessage(data);
        }

        private void onBillingMessage(Bundle msgBundle) {
            if (msgBundle == null) {
                return;
            }

            Logger.log("BILLING_MANAGER Bundle : " + msgBundle);

            switch (msgBundle.getInt("")) {

                case 0:
                    Logger.log("BILLING_MANAGER STATUS : BMS_INIT : " + msgBundle.getInt(""));
                    break;

                case 1:
                    Logger.log("BILLING_MANAGER STATUS : BMS_SETUP_OK : " + msgBundle.getInt(""));
                    break;

                case 98:
                    Logger.log("BILLING_MANAGER STATUS : BMS_SETUP_DISC : " + msgBundle.getInt(""));
                    break;

                case 97:
                    Logger.log("BILLING_MANAGER STATUS : BMS_SETUP_RECON : " + msgBundle.getInt(""));
                    break;

                case 2:
                    Logger.log("BILLING_MANAGER STATUS : BMS_REFRESH_OK : " + msgBundle.getInt(""));
                    updatePremiumUi();
                    break;

                case 4:
                    Logger.log("BILLING_MANAGER STATUS : BMS_UNPURCHASED : " + msgBundle.getInt(""));
                    app.setPremium(false);
                    updatePremiumUi();
                    break;

                case 5:
                    Logger.log("BILLING_MANAGER STATUS : BMS_PENDING : " + msgBundle.getInt(""));
                    app.setPremium(false);
                    updatePremiumUi();
                    break;

                case 6:
                    Logger.log("BILLING_MANAGER STATUS : BMS_PURCHASED : " + msgBundle.getInt(""));
                    app.setPremium(true);
                    updatePremiumUi();
                    break;

                case 7:
                    Logger.log("BILLING_MANAGER STATUS : BMS_PURCHASED_AND_ACKNOWLEDGED : " + msgBundle.getInt(""));
                    app.setPremium(true);
                    updatePremiumUi();
                    break;

                default:
                    break;
            }
        }
    } ;

    private BillingManager billingManager;

    /**
     * The observer is attached before initialize, so status codes emitted during initialization
     * reach printerListener. Any exception from these calls is logged as an analytics event and
     * brings up the exit dialog. onCreate still carries on afterwards, because showing the dialog
     * does not block.
     */
    private void initPrinter() {
        try {
            printer.getStatusLiveData().observe(this, printerListener);
            printer.initialize(this);
            printer.setDebugEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            showErrorAndExit(getString(R.string.printer_init_error));
        }
    }

    /**
     * Accepts a device as a printer in this order: device class 0 with any interface of class 7,
     * device class 7 itself, a listed vendor ID, then a listed product ID. For example, a class 0
     * device whose second interface has class 7 returns true from the inner loop before any ID is
     * checked.
     */
    private boolean isPrinterDevice(UsbDevice device) {
        Logger.trace();

        // Class 0 means the class is declared per interface, and 7 is the USB printer class. So
        // both the device and each interface of each configuration are checked.
        if (device.getDeviceClass() == 0) {
            for (int i = 0; i < device.getConfigurationCount(); i++) {
                for (int j = 0; j < device.getConfiguration(i).getInterfaceCount(); j++) {
                    if (device.getConfiguration(i).getInterface(j).getInterfaceClass() == 7) {
                        Logger.log("Generic Printer Class 7");
                        return true;
                    }
                }
            }
        } else if (device.getDeviceClass() == 7) {
            Logger.log("Generic Printer");
            return true;
        }

        // Reached only when the class checks fail. Each listed vendor ID is accepted whatever
        // class the device reports.
        switch (device.getVendorId()) {
            case 0x04B8:
                Logger.log("");
                return true;

            case 0x0570:
                Logger.log("Epson America Printer");
                return true;

            case 0x0519:
                Logger.log("Star Printer");
                return true;

            case 0x03F8:
                Logger.log("Epson Imaging Technology Center Printer");
                return true;

            case 0x0FE6:
                Logger.log("Rongta / Rugtek Printer");
                return true;

            case 0x0D3A:
                Logger.log("Posiflex Printer");
                return true;
            default:
                break;
        }

        // The product ID check does not look at the vendor, so a device from any vendor with one
        // of these product IDs is treated as a printer.
        switch (device.getProductId()) {
            case 0x0002:
                Logger.log("Renesas Electronics Corporation");
                return true;

            case 0x154F:
                Logger.log("TVS E Printer");
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_manager);

        BaseActivity.lockOrientation(this);

        Logger.setEnabled(false);

        Logger.trace();

        // Billing observation starts before the USB host check, so it is active even on devices
        // that get the exit dialog.
        app = (App) getApplication();
        billingManager = app.billingManager;
        billingManager.getStatusLiveData().observe(this, billingListener);

        analytics = FirebaseAnalytics.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        statusView = (TextView) findViewById(R.id.tvStatus);
        preferredPrinterView = (TextView) findViewById(R.id.tvPreferredPrinter);

        PackageManager pm = getPackageManager();
        // Without USB host mode no printer can be reached. The early return leaves the printer
        // uninitialized and the settings widgets unwired, and the dialog's only button exits.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            showErrorAndExit(getString(R.string.no_usb_otg_support));
            return;
        }

        initPrinter();

        //UI Stuff begins here

        autoCutIndex = app.getPaperCutMode();
        // Settings are read before any widget is touched, so the setSelection and setChecked calls
        // below show the saved values.
        cashDrawerIndex = app.getOpenDrawerMode();
        printerType = app.getPrinterType();
        printerWidthDots = app.getPrinterSize();
        dpiMode = app.getPrinterDpi();

        // A negative saved DPI means no choice has been stored yet. Installs that have already
        // printed get legacy mode 0 and new ones get 203 dpi (mode 1). The result is saved back at
        // once.
        if (dpiMode < 0) {
            if (app.getPrintCount() > 0)
                dpiMode = 0;
            else
                dpiMode = 1;

            app.setPrinterDpi(dpiMode);
        }

        Logger.log("Printer Size : " + printerWidthDots);
        Logger.log("Printer DPI : " + dpiMode);

        preferredPrinterView.setText(app.getPrinterMac());

        // A one-element array lets the listeners below replace the selected width. A plain local
        // could not be reassigned from a lambda or anonymous class.
        final PrintWidth[] printWidth = new PrintWidth[1];

        // Each saved dot count selects its size button and PrintWidth. 384, 576 and 832 are the
        // 203 dpi widths for 2, 3 and 4 inch, and 336, 512 and 720 are the 180 dpi ones. Any other
        // value falls back to 2 inch at 203 dpi without saving it. The button is checked before
        // the group listener exists, so restoring it shows no dialog.
        switch (printerWidthDots) {
            case 384:
                ((RadioButton) findViewById(R.id.rbPrinterSize2Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                break;
            case 336:
                ((RadioButton) findViewById(R.id.rbPrinterSize2Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                break;
            case 576:
                ((RadioButton) findViewById(R.id.rbPrinterSize3Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                break;
            case 512:
                ((RadioButton) findViewById(R.id.rbPrinterSize3Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                break;
            case 832:
                ((RadioButton) findViewById(R.id.rbPrinterSize4Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                break;
            case 720:
                ((RadioButton) findViewById(R.id.rbPrinterSize4Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                break;
            default:
                ((RadioButton) findViewById(R.id.rbPrinterSize2Inch)).setChecked(true);
                printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                break;
        }

        // The restored width goes to the printer now, before any test print, so printing uses the
        // saved size even if the user changes nothing.
        printer.setPrintWidth(printWidth[0]);

        ((RadioGroup) findViewById(R.id.rgPrinterSize)).setOnCheckedChangeListener((group, checkedId) -> {
            // The width comes from the chosen size and the current dpiMode: mode 2 uses 180 dpi
            // widths, and modes 0 and 1 both use 203 dpi. For example, 3 inch with dpiMode 2 gives
            // 512 dots and PRINT_WIDTH_72MM_180DPI. The dot count is saved to App and the
            // PrintWidth is pushed to the printer together, keeping the two in step.
            String size = "";

            if (checkedId == R.id.rbPrinterSize2Inch) {
                if (dpiMode != 2) {
                    printerWidthDots = 384;
                    printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                } else {
                    printerWidthDots = 336;
                    printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                }

                size = getString(R.string._2_inch_58mm);
            } else if (checkedId == R.id.rbPrinterSize3Inch) {
                if (dpiMode != 2) {
                    printerWidthDots = 576;
                    printWidth[0] = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                } else {
                    printerWidthDots = 512;
                    printWidth[0] = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                }

                size = getString(R.string._3_inch_80mm);
            } else if (checkedId == R.id.rbPrinterSize4Inch) {
                if (dpiMode != 2) {
                    printerWidthDots = 832;
                    printWidth[0] = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                } else {
                    printerWidthDots = 720;
                    printWidth[0] = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                }

                size = getString(R.string._4_inch_104mm);
            }

            app.showMessageDialog(this, getString(R.string.printer_size_saved) + size);

            app.setPrinterSize(printerWidthDots);

            printer.setPrintWidth(printWidth[0]);

            Logger.log("CBPS Printer Size : " + printerWidthDots);
            Logger.log("CBPS Printer DPI : " + dpiMode);
        });

        final Spinner linesSpinner = (Spinner) findViewById(R.id.spLinesBeforeAutoCut);

        // Spinner positions are offset by two from the stored feed line count. A saved value of 5
        // selects position 3, and the listener stores position plus 2.
        int pos = app.getFeedLines() - 2;

        linesSpinner.setSelection(pos);

        linesSpinner.setTag("");

        linesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!linesSpinner.getTag().equals("")) {
                    app.setFeedLines(position + 2);

                    app.showMessageDialog(PrintManager.this, getString(R.string.lf_b4_cut) + linesSpinner.getItemAtPosition(position).toString());
                } else {
                    linesSpinner.setTag("");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final Spinner autoCutSpinner = (Spinner) findViewById(R.id.spAutoCutter);

        final CheckBox autoCutEveryPageBox = (CheckBox) findViewById(R.id.cbAutoCutEveryPage);

        // Every-page cutting only applies with an auto cut mode set. With mode 0 the box stays
        // disabled and its saved state is not shown.
        if (app.getPaperCutMode() > 0)
            autoCutEveryPageBox.setChecked(app.isPaperCutOn());
        else
            autoCutEveryPageBox.setEnabled(false);

        autoCutEveryPageBox.setOnCheckedChangeListener((v, newState) -> app.setPaperCutOn(newState));

        autoCutSpinner.setSelection(autoCutIndex);

        autoCutSpinner.setTag("");

        autoCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!autoCutSpinner.getTag().equals("")) {
                    // Choosing position 0 (no auto cut) also unchecks, disables and saves
                    // every-page cutting as off, so that flag is not left on without a cut mode.
                    // Any other position only re-enables the box and keeps its state.
                    autoCutIndex = position;

                    app.setPaperCutMode(autoCutIndex);

                    if (autoCutIndex == 0) {
                        autoCutEveryPageBox.setChecked(false);
                        autoCutEveryPageBox.setEnabled(false);
                        app.setPaperCutOn(false);
                    } else {
                        autoCutEveryPageBox.setEnabled(true);
                    }

                    app.showMessageDialog(PrintManager.this, getString(R.string.paper_auto_cut) + autoCutSpinner.getItemAtPosition(position).toString());
                } else {
                    autoCutSpinner.setTag("");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });


        final Spinner cashDrawerSpinner = (Spinner) findViewById(R.id.spOpenCashDrawer);

        cashDrawerSpinner.setSelection(cashDrawerIndex);

        cashDrawerSpinner.setTag("");

        cashDrawerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!cashDrawerSpinner.getTag().equals("")) {
                    cashDrawerIndex = position;

                    app.setOpenDrawerMode(cashDrawerIndex);

                    app.showMessageDialog(PrintManager.this, getString(R.string.open_cash_drawer_colon) + cashDrawerSpinner.getItemAtPosition(position).toString());

                } else {
                    cashDrawerSpinner.setTag("");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final Spinner printerTypeSpinner = (Spinner) findViewById(R.id.spPrinterType);

        // The printer type position picks how PrintTestTask sends the logo: 1 prints a bitmap, 2 a
        // compact image and 3 raster mode. Position 0 prints no image.
        printerTypeSpinner.setSelection(printerType);

        printerTypeSpinner.setTag("");

        printerTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!printerTypeSpinner.getTag().equals("")) {
                    printerType = position;

                    app.setPrinterType(printerType);

                    app.showMessageDialog(PrintManager.this, getString(R.string.printer_type_saved) + printerTypeSpinner.getItemAtPosition(position).toString());

                } else {
                    printerTypeSpinner.setTag("");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final CheckBox autoPrintBox = (CheckBox) findViewById(R.id.cbAutoPrint);

        // Auto print and auto close are saved on each toggle with no confirmation dialog, unlike
        // the spinner settings.
        autoPrintBox.setChecked(app.isAutoPrint());

        autoPrintBox.setOnCheckedChangeListener((v, newState) -> app.setAutoPrint(newState));

        final CheckBox autoCloseBox = (CheckBox) findViewById(R.id.cbAutoClose);

        autoCloseBox.setChecked(app.isAutoClose());

        autoCloseBox.setOnCheckedChangeListener((v, newState) -> app.setAutoClose(newState));

        final Spinner dpiSpinner = (Spinner) findViewById(R.id.spPrintDpi);

        dpiSpinner.setSelection(dpiMode);

        dpiSpinner.setTag("");

        // Changing DPI maps the current width to the same paper size at the new resolution,
        // leaving the size button as it is. Modes 0 and 1 move to the 203 dpi widths and mode 2 to
        // the 180 dpi widths. For example, a 4 inch width of 832 becomes 720 on choosing mode 2. A
        // width outside the six known values is left unchanged, but it is still saved and
        // printWidth keeps its previous value.
        dpiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (!dpiSpinner.getTag().equals("")) {
                    dpiMode = position;

                    app.setPrinterDpi(dpiMode);

                    switch (dpiMode) {
                        case 0:
                        case 1:
                            if (printerWidthDots == 384 || printerWidthDots == 336)
                            {
                                printerWidthDots = 384;

                                printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_203DPI;
                            }
                            else if (printerWidthDots == 576 || printerWidthDots == 512)
                            {
                                printerWidthDots = 576;

                                printWidth[0] = PrintWidth.PRINT_WIDTH_72MM_203DPI;
                            }
                            else if (printerWidthDots == 832 || printerWidthDots == 720)
                            {
                                printerWidthDots = 832;

                                printWidth[0] = PrintWidth.PRINT_WIDTH_104MM_203DPI;
                            }

                            break;
                        case 2:
                            if (printerWidthDots == 384 || printerWidthDots == 336)
                            {
                                printerWidthDots = 336;

                                printWidth[0] = PrintWidth.PRINT_WIDTH_48MM_180DPI;
                            }
                            else if (printerWidthDots == 576 || printerWidthDots == 512)
                            {
                                printerWidthDots = 512;

                                printWidth[0] = PrintWidth.PRINT_WIDTH_72MM_180DPI;
                            }
                            else if (printerWidthDots == 832 || printerWidthDots == 720)
                            {
                                printerWidthDots = 720;

                                printWidth[0] = PrintWidth.PRINT_WIDTH_104MM_180DPI;
                            }

                            break;
                    }

                    app.setPrinterSize(printerWidthDots);

                    printer.setPrintWidth(printWidth[0]);

                    String dpi = "";

                    // The label shown in the confirmation dialog. Positions other than 0, 1 and 2
                    // get no label.
                    switch (dpiMode) {
                        case 1:
                            dpi = getString(R.string._203_dpi);
                            break;
                        case 2:
                            dpi = getString(R.string._180_dpi);
                            break;
                        case 0:
                            dpi = getString(R.string.legacy);
                            break;
                        default:
                            break;
                    }

                    app.showMessageDialog(PrintManager.this, getString(R.string.printer_dpi_set_to) + dpi);

                    Logger.log("DDPI Printer Size : " + printerWidthDots + " -- " + app.getPrinterSize());
                    Logger.log("DDPI Printer DPI : " + dpiMode + " -- " + app.getPrinterDpi());
                } else {
                    dpiSpinner.setTag("");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        final TextView creditsView = (TextView) findViewById(R.id.tvSelneNo);

        // The credits text opens the same website as the help menu item.
        creditsView.setOnClickListener(v -> onCreditsClicked(v));

        setupStayOnTop();
    }

    /**
     * The stay-on-top box is shown only on API levels above 26. It starts checked when overlay
     * drawing is already allowed. Toggling it does not change the permission itself; it opens a
     * dialog that leads to the app's system settings.
     */
    private void setupStayOnTop() {
        if ( Build.VERSION.SDK_INT > 26) {
            final CheckBox stayOnTopBox = (CheckBox) findViewById(R.id.cbStayOnTop);

            stayOnTopBox.setVisibility(CheckBox.VISIBLE);

            stayOnTopBox.setChecked(App.canDrawOverlays(this));

            stayOnTopBox.setOnCheckedChangeListener((v, newState) -> showStayOnTopDialog(v, newState));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_menu, menu);
        return true;
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button ends the app. It is used when
     * the app cannot work on this device. show() returns at once, so callers keep running until
     * the user presses OK.
     */
    private void showErrorAndExit(String errorMessage) {
        Logger.trace();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setCancelable(false);

        builder.setMessage(errorMessage);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> exitApp(dialog, which));

        builder.create().show();
    }

    /**
     * finish() closes this screen, and Runtime exit(0) then ends the whole process, not just this
     * activity.
     */
    private void exitApp(DialogInterface dialogInterface, int i) {
        this.finish();

        Runtime.getRuntime().exit(0);
    }

    /**
     * Detaches the observer before tearing down the service, so status codes emitted during
     * shutdown do not reach this activity's views. The listener field is then cleared.
     */
    @Override
    protected void onDestroy() {
        Logger.trace();

        printer.getStatusLiveData().removeObserver(printerListener);

        printerListener = null;

        printer.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Menu items that are handled return true; anything else falls through to the default
        // handling.
        if (itemId == R.id.action_about) {
            app.showAboutDialog(this);
            return true;
        }
        if (itemId == R.id.action_help) {
            app.openWebsite(this);
            return true;
        }
        if (itemId == R.id.action_privacy) {
            app.openPrivacyPolicy(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Test print sequence, run off the UI thread once the printer reports connected. It can open
     * the cash drawer, then initializes the printer, prints the logo in the style set by
     * printerType, feeds and can cut, then disconnects. onPreExecute and onPostExecute run on the
     * UI thread and wrap the work with the progress dialog.
     */
    private class PrintTestTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            openCashDrawer();

            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // inScaled false decodes the logo at its pixel size instead of scaling it for screen
            // density, so the printed image does not vary between phones.
            bfo.inScaled = false;

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo, bfo);

            printer.initPrinter();

            printer.sendRaw(new byte[]{});
            printer.sendRaw("".getBytes());

            switch (printerType)
            {
                case 1:
                    printer.printBitmap(bmp, 1);
                    break;
                case 2:
                    printer.printImageCompact(bmp, 1);
                    break;
                case 3:
                    printer.printImageRasterMode(bmp, 1);
                    break;
            }

            feedAndCut();

            // Waits half a second before disconnecting. An interrupt is rethrown as an unchecked
            // exception instead of being ignored.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            printer.disconnect();

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            showPrintingProgress();
        }

        /**
         * Sends a drawer command only for index 1 or 2. Index 0 and any other value send nothing.
         * This runs before the printer is initialized in doInBackground.
         */
        private void openCashDrawer() {
            Logger.trace();
            Logger.log(cashDrawerIndex + "");
            switch (cashDrawerIndex) {
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        /**
         * Feeds blank lines based on the saved feed line count, then sends a cut command for index
         * 1 or 2. Any other index leaves the paper uncut.
         */
        private void feedAndCut() {
            Logger.trace();

            printer.printText(new String(new char[app.getFeedLines()]).replace("", "\n"));

            Logger.log(autoCutIndex + "");
            switch (autoCutIndex) {
                case 1:
                    printer.sendRaw(new byte[]{});
                    break;
                case 2:
                    printer.sendRaw(new byte[]{});
                    break;
            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            hidePrintingProgress();
        }
    }

    protected void onStart() {
        Logger.trace();
        super.onStart();
    }
    /**
     * Finishing in onStop means that leaving the screen, even briefly, destroys it, and that in
     * turn destroys the printer service in onDestroy.
     */
    protected void onStop() {
        Logger.trace();
        super.onStop();

        finish();
    }

    private void onBuyPremiumClicked(View view) {
        launchPurchase();
    }

    /**
     * Connection is requested only when some attached device passes isPrinterDevice. The actual
     * printing starts later, from printerListener, when status code 3 arrives.
     */
    private void onTestPrintClicked(View view) {
        if (hasUsbPrinter())
            printer.connect();
        else
            app.showMessageDialog(this, getString(R.string.no_printer_detected));
    }

    /**
     * Starts the purchase of the premium.print product. The outcome comes back as billing states
     * through billingListener.
     */
    private void launchPurchase() {
        Logger.log("Purchase button clicked.");
        billingManager.launchPurchaseFlow(this, "premium.print");
    }

    /**
     * The premium and free layouts have different test print buttons. This picks the visible one
     * and stores it in testPrintButton, which the progress methods enable and disable. The buy
     * button listener is attached only in the free branch. It is called only from billing updates,
     * so no test button is wired until billing reports refresh, unpurchased, pending or purchased.
     */
    private void updatePremiumUi() {
        Logger.trace();

        if (app.isPremium()) {
            Logger.log("App is premium !");
            findViewById(R.id.trBuy).setVisibility(View.GONE);
            findViewById(R.id.trPremium).setVisibility(View.VISIBLE);
            testPrintButton = (Button) findViewById(R.id.btnTestPrint1);
        } else {
            Logger.log("App is not premium");
            findViewById(R.id.trBuy).setVisibility(View.VISIBLE);
            findViewById(R.id.trPremium).setVisibility(View.GONE);
            testPrintButton = (Button) findViewById(R.id.btnTestPrint);
            findViewById(R.id.btnBuyPremium).setOnClickListener(v-> onBuyPremiumClicked(v));
        }

        testPrintButton.setOnClickListener(v-> onTestPrintClicked(v));
    }

    /**
     * Returns true at the first attached device that isPrinterDevice accepts. A missing USB
     * service or device list counts as no printer.
     */
    private boolean hasUsbPrinter() {
        Logger.trace();

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            return false;
        }

        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();

        if (devices == null){
            return false;
        }

        for (UsbDevice device : devices.values()) {
            if (isPrinterDevice(device))
                return true;
        }

        return false;
    }

    /**
     * Closes the dialog and opens this app's details page in system settings, found by its package
     * name.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));

        startActivity(intent);
    }

    /**
     * Shown on each toggle of the stay-on-top box. OK leads to the settings page; the dialog can
     * also be dismissed without leaving the app.
     */
    private void showStayOnTopDialog(final CompoundButton view, final boolean newVal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.app_name);

        builder.setIcon(R.mipmap.ic_launcher)
                .setMessage(getString(R.string.request_stay_on_top))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> openAppSettings(dialog, id));

        builder.create().show();
    }

    private void onCreditsClicked(View v) {
        app.openWebsite(this);
    }
}
