/*
 * Receives an image from a send or view intent, shows it both as received and in its converted
 * printer form, and prints it on a USB printer through the inherited printer controller. onCreate
 * checks for USB host support, binds the views, restores auto-print and alignment from app
 * settings, and then calls loadImageFromIntent to decode the image into sourceBitmap.
 * showPrintingStatus uses sourceBitmap and the alignment to choose a print path by printer type,
 * then feeds blank lines and cuts the paper. onPrintComplete closes the activity when auto-close
 * is set, and onStart starts a print job at once when auto-print is on.
 */
package com.selneno.usbprintservice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import app.printer.BitmapUtils;
import printer.PrintActivity;
import log.Logger;

public class IntentImageHandler extends PrintActivity {

    /**
     * asIsPreview is loaded straight from the URI, while grayScalePreview shows the adjusted
     * device bitmap, so the two previews can differ in size and tone.
     */
    private ImageView asIsPreview;
    private ImageView grayScalePreview;
    private TextView asIsSizeText;
    private TextView printSizeText;
    /**
     * Full decoded image and the one that gets printed; the adjusted and device bitmaps are only
     * shown in the preview. Null when nothing was decoded, which showPrintingStatus checks.
     */
    private Bitmap sourceBitmap;
    // 0 = left, 1 = center, 2 = right
    private int alignment = 0;

    private void loadImageFromIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // requireNonNull throws a NullPointerException when the intent carries no action, so this
        // handler expects to be started with one.
        if (Objects.requireNonNull(action).equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_VIEW))  {
            if (type != null && type.startsWith("image/")) {

                // ACTION_SEND puts the image in EXTRA_STREAM, while ACTION_VIEW carries it as the
                // intent data, hence the fallback.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(uri == null) {
                    uri = intent.getData();
                }

                Logger.log("Image URI : " + uri);

                if(uri != null) {
                    // The as-is preview is set before decoding, so it can still appear when
                    // decodeStream fails.
                    asIsPreview.setImageURI(uri);
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        sourceBitmap = BitmapFactory.decodeStream(input);
                        // decodeStream returns null for data it cannot decode; the size labels
                        // then stay unset and a later print shows the not-readable toast.
                        if(sourceBitmap != null) {

                            asIsSizeText.setText(String.format(Locale.getDefault(), "%d x %d", sourceBitmap.getWidth(), sourceBitmap.getHeight()));
                            Bitmap adjustedBitmap = BitmapUtils.adjustBitmap(sourceBitmap);
                            Bitmap deviceBitmap = BitmapUtils.toDeviceBitmap(adjustedBitmap);
                            grayScalePreview.setImageBitmap(deviceBitmap);
                            printSizeText.setText(String.format(Locale.getDefault(),"%d x %d", deviceBitmap.getWidth(), deviceBitmap.getHeight()));
                        }
                    } catch (IOException e) {
                        showErrorDialogOnUi("File not Found");
                    } catch (OutOfMemoryError error) {
                        showErrorDialogOnUi("Low Memory");
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread from onPrintComplete; with auto-close off the activity stays open
     * after printing.
     */
    private void finishIfPrinted() {
        if(app.isAutoClose()) {
            enablePrintButton();
            finish();
        }
    }

    private void onPrintClicked(View v) {
        startPrintJob();
    }

    private void onAutoPrintChanged(CompoundButton v, boolean status) {
        app.setAutoPrint(status);
    }

    /**
     * Does nothing when left is already selected; otherwise it moves the selected icon and stores
     * the choice through app.setAlignment, so the next onCreate restores it. The other two setters
     * follow the same pattern.
     */
    private void setAlignLeft(ImageView left, ImageView center, ImageView right, View v) {
        if(alignment != 0) {
            alignment = 0;
            left.setImageResource(R.drawable.ic_left_align_sel);
            center.setImageResource(R.drawable.ic_center_align);
            right.setImageResource(R.drawable.ic_right_align);
            app.setAlignment(alignment);
        }
    }

    private void setAlignCenter(ImageView left, ImageView center, ImageView right, View v) {
        if(alignment != 1) {
            alignment = 1;
            left.setImageResource(R.drawable.ic_left_align);
            center.setImageResource(R.drawable.ic_center_align_sel);
            right.setImageResource(R.drawable.ic_right_align);
            app.setAlignment(alignment);
        }
    }

    private void setAlignRight(ImageView left, ImageView center, ImageView right, View v) {
        if(alignment != 2) {
            alignment = 2;
            left.setImageResource(R.drawable.ic_left_align);
            center.setImageResource(R.drawable.ic_center_align);
            right.setImageResource(R.drawable.ic_right_align_sel);
            app.setAlignment(alignment);
        }
    }

    private void showNotReadableError() {
        Toast.makeText(this, "Image is not readable", Toast.LENGTH_SHORT).show();
    }

    private void showGraphicsNotSupported() {
        app.showMessageDialog(this, getString(R.string.printer_graphics_no_support));
    }

    @Override
    public void onPrintComplete() {
        runOnUiThread(() -> finishIfPrinted());
    }

    @Override
    public void showPrintingStatus() {
        super.showPrintingStatus();

        // Returns before initPrinter, so nothing at all is sent for an unreadable image.
        if(sourceBitmap == null) {
            runOnUiThread(() -> showNotReadableError());
            return;
        }

        printerController.initPrinter();

        // Printer type 2 is sent to printImageCompact and type 3 to printImageRasterMode; any other
        // type prints no image but still gets the feed lines below.
        switch (app.getPrinterType()) {
            // Type 0 returns early, so it skips the feed and the cut as well.
            case 0:
                runOnUiThread(() -> showGraphicsNotSupported());
                return;
            case 1:
                printerController.printBitmap(sourceBitmap, alignment);
                break;
            case 2:
                printerController.printImageCompact(sourceBitmap, alignment);
                break;
            case 3:
                printerController.printImageRasterMode(sourceBitmap, alignment);
                break;
        }

        // Feed the configured number of blank lines
        char[] chars = new char[app.getFeedLines()];
        // A new char array holds only '\0', so the replace turns it into that many newlines; for
        // example, 3 feed lines give "\n\n\n", and 0 gives an empty string.
        printerController.printText(new String(chars).replace("\0", "\n"));
        cutPaper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_receiver);

        Logger.setEnabled(false);
        Logger.trace();
        initServices();

        // Without USB host support the method returns before any view is bound or any image is
        // loaded.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            showErrorDialogOnUi(getString(R.string.no_usb_otg_support));
            return;
        }

        asIsSizeText = findViewById(R.id.tvAsIsSize);
        printSizeText = findViewById(R.id.tvPrintSize);
        statusView = findViewById(R.id.tvStatus);
        asIsPreview = findViewById(R.id.imgPreviewAsIs);
        grayScalePreview = findViewById(R.id.imgPreviewGrayScale);
        printButton = findViewById(R.id.btnPrintImage);
        printButton.setOnClickListener((View v) -> onPrintClicked(v));

        setupPrinter();

        CheckBox checkBox = findViewById(R.id.cbAutoPrint);
        checkBox.setChecked(app.isAutoPrint());
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> onAutoPrintChanged(compoundButton, b));


        // The stored alignment is read before the icons are set, so the selected icon matches the
        // saved setting.
        alignment = app.getAlignment();
        ImageView ivLeft = findViewById(R.id.ivLeftAlign);
        ImageView ivCenter = findViewById(R.id.ivCenterAlign);
        ImageView ivRight = findViewById(R.id.ivRightAlign);

        if(alignment == 0) {
            ivLeft.setImageResource(R.drawable.ic_left_align_sel);
        } else {
            ivLeft.setImageResource(R.drawable.ic_left_align);
        }
        ivLeft.setOnClickListener((View v) -> setAlignLeft(ivLeft, ivCenter, ivRight, v));

        if(alignment == 1) {
            ivCenter.setImageResource(R.drawable.ic_center_align_sel);
        } else {
            ivCenter.setImageResource(R.drawable.ic_center_align);
        }
        ivCenter.setOnClickListener((View v) -> setAlignCenter(ivLeft, ivCenter, ivRight, v));

        if(alignment == 2) {
            ivRight.setImageResource(R.drawable.ic_right_align_sel);
        } else {
            ivRight.setImageResource(R.drawable.ic_right_align);
        }
        ivRight.setOnClickListener((View v) -> setAlignRight(ivLeft, ivCenter, ivRight, v));

        // Runs last because it writes into the preview and size views bound above.
        loadImageFromIntent();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 9 reloads the image once storage permission is granted; only the first
        // result is checked.
        if (requestCode == 9) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImageFromIntent();
            } else {
                Toast.makeText(this, "Storage permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreate, so the image is already decoded; it also runs each time the
        // activity becomes visible again, and a new print job starts each time.
        if(app.isAutoPrint()) {
            startPrintJob();
        }
    }
}
