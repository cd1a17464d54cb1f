/*
 * Runs one USB print job for a PDF handed over in the launching intent. onCreate sets up a
 * transparent status window that keeps the screen on and then calls checkPrintPrerequisites. That
 * method stops with a dialog when no printer device is attached, the free print limit is spent or
 * the temp file is missing; otherwise it calls connectPrinter. connectPrinter subscribes
 * statusListener to the shared UsbPrinterService status and connects; the connected status starts
 * a PrintJobTask, which renders and sends each page in the background. After each copy the task
 * starts another or disconnects and finishes, and onDestroy releases the printer and deletes the
 * temp file.
 */
package com.selneno.usbprintservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintJobInfo;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Objects;

import app.pdf.PdfPageRenderer;
import app.printer.PrintWidth;
import app.printer.UsbPrinterService;

import log.Logger;

public class AndroidPrintHandler extends AppCompatActivity {

	private App app;

	/**
	 * Target number of copies; it stays 1 unless the intent carries job info, in which case
	 * checkPrintPrerequisites raises it.
	 */
	private int copies = 1;
	/**
	 * Incremented once per finished PrintJobTask in hasMoreCopies; printing continues while it is
	 * below copies.
	 */
	private int printedCopies = 0;

	private FirebaseAnalytics analytics;

	private TextView printerStatusView;
	/**
	 * Starts empty so that onDestroy skips deletion when the activity ends before the extra is
	 * read; onDestroy also checks for null, since the extra may be absent.
	 */
	private String tempFilePath = "";

	/**
	 * The UsbPrinterService instance is taken from its static INSTANCE field rather than created
	 * here.
	 */
	private final UsbPrinterService printer = UsbPrinterService.INSTANCE;

	/**
	 * Non-cancelable, and its only button goes to exitApp, so dismissing it ends the activity and
	 * then the whole process.
	 */
	private void showErrorDialog(String msg) {
		Logger.trace();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, this::exitApp);
		alertDialogBuilder.create().show();
	}

	/**
	 * The checks run in a fixed order (printer present, print limit, temp file present), and each
	 * failing check shows its own dialog and returns, so at most one dialog appears.
	 * connectPrinter runs only when all three pass.
	 */
	private void checkPrintPrerequisites() {
		Logger.trace();
		AlertDialog.Builder alertDialogBuilder;
		if (!this.app.hasUsbPrinter()) {
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
					.setMessage(R.string.no_printer_detected)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, this::cancelAndFinish);
			alertDialogBuilder.create().show();
			return;
		}

		if (!this.app.canPrint()) {
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
					.setMessage(getString(R.string.demo_complete, this.app.getPrintCount()))
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, this::openMainAndFinish)
					.setNegativeButton(android.R.string.cancel, this::closeOnDemoDecline);
			alertDialogBuilder.create().show();
			return;
		}

		// Extras are read only after both app checks pass, so tempFilePath stays empty when either
		// check fails.
		this.tempFilePath = getIntent().getStringExtra("temp_file");
		PrintJobInfo jobInfo = getIntent().getParcelableExtra("job_info");
		if (jobInfo != null) {
			// Takes the larger of the job's copies and the saved copy setting; for example, a job
			// asking for 1 copy with a setting of 3 prints 3 copies.
			this.copies = Math.max(jobInfo.getCopies(), this.app.getCopyCount());
		}

		// The file must already exist here; printing itself starts later, through statusListener,
		// once the connection succeeds.
		if (new File(this.tempFilePath).exists()) {
			connectPrinter();
			return;
		}

		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.print_job_not_found)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, this::closeOnJobMissing);
		alertDialogBuilder.create().show();
	}

	/**
	 * The observer is registered before connect so that the connected status, which starts
	 * printing, reaches statusListener. Any exception during setup is logged to analytics and
	 * shown in the fatal error dialog.
	 */
	private void connectPrinter() {
		Logger.trace();
		try {
			this.printer.getStatusLiveData().observe(this, this.statusListener);
			this.printer.initialize(this);
			this.printer.setDebugEnabled(false);

			// Maps the DPI setting and the paper width in dots to a PrintWidth. DPI setting 0 or 1
			// picks the 203 dpi widths and 2 the 180 dpi ones, and widths come in pairs; for
			// example, 512 or 576 selects 72 mm. Any other combination leaves selectedWidth null,
			// and that null is passed to setPrintWidth as it is.
			PrintWidth selectedWidth = null;
			int printerPaperWidth = this.app.getPrinterSize();
			int printerPaperDpi = this.app.getPrinterDpi();

			Logger.log("Printer Size : " + printerPaperWidth);
			Logger.log("Printer DPI : " + printerPaperDpi);

			switch (printerPaperDpi) {
				case 0:
				case 1:
					switch (printerPaperWidth) {
						case 336:
						case 384:
							selectedWidth = PrintWidth.PRINT_WIDTH_48MM_203DPI;
							break;

						case 512:
						case 576:
							selectedWidth = PrintWidth.PRINT_WIDTH_72MM_203DPI;
							break;

						case 720:
						case 832:
							selectedWidth = PrintWidth.PRINT_WIDTH_104MM_203DPI;
							break;
					}
					break;

				case 2:
					switch (printerPaperWidth) {
						case 336:
						case 384:
							selectedWidth = PrintWidth.PRINT_WIDTH_48MM_180DPI;
							break;

						case 512:
						case 576:
							selectedWidth = PrintWidth.PRINT_WIDTH_72MM_180DPI;
							break;

						case 720:
						case 832:
							selectedWidth = PrintWidth.PRINT_WIDTH_104MM_180DPI;
							break;
					}
					break;

				default:
					break;
			}

			this.printer.setPrintWidth(selectedWidth);
			Logger.log("Connecting to Printer");
			this.printer.connect();
		} catch (Exception startEx) {
			startEx.printStackTrace();

			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PRINTER_INIT_ERROR");
			this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
			showErrorDialog(getString(R.string.printer_init_error));
		}
	}

	/**
	 * Finishes the activity and then terminates the whole process with status 0.
	 */
	private void exitApp(DialogInterface dialog, int id) {
		finish();
		Runtime.getRuntime().exit(0);
	}

	private void cancelAndFinish(DialogInterface dialog, int id) {
		dialog.cancel();
		finish();
	}

	/**
	 * Replaces this activity with PrintManager, without a transition animation; this is the OK
	 * choice in the print-limit dialog.
	 */
	private void openMainAndFinish(DialogInterface dialog, int id) {
		dialog.cancel();
		Intent openMainIntent = new Intent(this, PrintManager.class);
		startActivity(openMainIntent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Closes without a transition animation when the user cancels at the print-limit dialog.
	 */
	private void closeOnDemoDecline(DialogInterface dialog, int id) {
		dialog.cancel();
		finish();
		overridePendingTransition(0, 0);
	}

	private void closeOnJobMissing(DialogInterface dialog, int id) {
		dialog.cancel();
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Pins the screen to its current orientation, which keeps a rotation from recreating the
	 * activity during a job; it does nothing when the SDK level is exactly O. Configuration
	 * orientation and display rotation together choose normal or reverse; for example, landscape
	 * at ROTATION_270 gives reverse landscape and portrait at ROTATION_180 gives reverse portrait.
	 * Any other orientation value keeps SCREEN_ORIENTATION_USER.
	 */
	private static void lockOrientation(Activity activity) {
		if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT) {
			return;
		}

		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Objects.requireNonNull(windowManager);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		int currentOrientation = activity.getResources().getConfiguration().orientation;

		int orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
		switch (currentOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;

			case Configuration.ORIENTATION_PORTRAIT:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				break;
		}

		activity.setRequestedOrientation(orientation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_status);

		Logger.setEnabled(false);
		Logger.trace();

		// Shows as a full-width panel that wraps its content and sits over the lock screen, keeps
		// the screen on, and ignores outside taps, so a job cannot be dismissed by touching
		// elsewhere.
		setFinishOnTouchOutside(false);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		lockOrientation(this);
		this.app = (App) getApplication();
		this.analytics = FirebaseAnalytics.getInstance(this);
		this.printerStatusView = findViewById(R.id.tvMsg);
		// Must come last: it relies on app, analytics (through connectPrinter) and
		// printerStatusView (through statusListener), all set just above.
		checkPrintPrerequisites();
	}

	@Override
	protected void onDestroy() {
		Logger.trace();
		// Releases the printer before the temp PDF is deleted; the result of delete is ignored, so
		// a file that cannot be removed is left in place.
		this.printer.destroy();
		if (null != this.tempFilePath && !this.tempFilePath.isEmpty()) {
			File tempFile = new File(this.tempFilePath);
			if (tempFile.exists()) {
				// noinspection ResultOfMethodCallIgnored
				tempFile.delete();
			}
		}
		super.onDestroy();
	}

	/**
	 * Prints one copy of the whole document. onPreExecute sets the status text on the UI thread,
	 * doInBackground renders and sends the pages, and onPostExecute decides whether another copy
	 * follows. Each copy uses a new task, because an AsyncTask instance can be executed only once.
	 */
	private class PrintJobTask extends AsyncTask<Void, Integer, Void> {

		private void printAnotherCopy(DialogInterface dialog, int id) {
			new PrintJobTask().execute();
		}

		private void finishActivity(DialogInterface dialog, int id) {
			finish();
		}

		private void showNextCopyDialog() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AndroidPrintHandler.this);
			alertDialogBuilder.setTitle(R.string.app_name);
			alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
			alertDialogBuilder.setMessage(getString(R.string.print_next_copy))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, this::printAnotherCopy)
					.setNegativeButton(android.R.string.cancel, this::finishActivity);
			alertDialogBuilder.create().show();
		}

		/**
		 * Counts the copy just printed and reports whether more remain. With copies 2, the first
		 * call makes printedCopies 1 and returns true, and the second makes it 2 and returns
		 * false. Call it exactly once per finished copy, since it changes the count.
		 */
		private boolean hasMoreCopies() {
			printedCopies++;
			return (copies > printedCopies);
		}

		/**
		 * Drawer mode 1 or 2 sends a raw command; any other value, including the default 0, sends
		 * nothing.
		 */
		private void sendOpenDrawerPulse() {
			Logger.trace();
			int drawerMode = app.getOpenDrawerMode();
			Logger.log("" + drawerMode);
			switch (drawerMode) {
				case 1:
					printer.sendRaw(new byte[]{});
					break;
				case 2:
					printer.sendRaw(new byte[]{});
					break;
				default:
					// Not Required
			}
		}

		/**
		 * Cut mode 1 or 2 sends a raw command; any other value, including the default 0, sends
		 * nothing.
		 */
		private void sendPaperCutCommand() {
			Logger.trace();
			int cutPaperMode = app.getPaperCutMode();
			Logger.log("" + cutPaperMode);
			switch (cutPaperMode) {
				case 1:
					printer.sendRaw(new byte[]{});
					break;
				case 2:
					printer.sendRaw(new byte[]{});
					break;
				default:
					// Not Required
			}
		}

		/**
		 * Runs on the background thread. It sends the drawer command once, then renders each page
		 * at the scale set from the DPI setting and prints it in the mode chosen by printer type:
		 * 1 bitmap, 2 compact image, 3 raster. Any other type prints nothing but still adds the
		 * page height. Pages that render to null are skipped entirely.
		 */
		protected Void printPages(Void... param) {
			Logger.trace();
			if (tempFilePath.isEmpty()) {
				return null;
			}

			sendOpenDrawerPulse();

			int iPrintLen = 0;
			PdfPageRenderer pdfPageRenderer = new PdfPageRenderer(AndroidPrintHandler.this, tempFilePath);
			pdfPageRenderer.setScaleMode(app.getPrinterDpi());
			int pageCount = pdfPageRenderer.getPageCount();
			for (int k = 0; k < pageCount; k++) {

				Bitmap page = pdfPageRenderer.renderPage(k);
				if (null == page) {
					continue;
				}

				printer.sendRaw(new byte[]{});
				switch (app.getPrinterType()) {
					case 1:
						printer.printBitmap(page, 1);
						break;
					case 2:
						printer.printImageCompact(page, 1);
						break;
					case 3:
						printer.printImageRasterMode(page, 1);
						break;
				}

				// Total rendered height in pixels; it is reused below as a wait time in
				// milliseconds.
				iPrintLen += page.getHeight();

				// With per-page cutting on, each page gets its own feed and cut; otherwise a
				// single feed and cut follow the last page.
				if (app.isPaperCutOn()) {
					printer.feedLines(app.getFeedLines());
					sendPaperCutCommand(); // Paper Cut
				}
			}
			pdfPageRenderer.close();

			if (!app.isPaperCutOn()) {
				printer.feedLines(app.getFeedLines());
				sendPaperCutCommand(); // Paper Cut
			}

			Logger.log("iPrintLen : " + iPrintLen);
			try {
				// Waits one millisecond per pixel of height, with a minimum of 500 ms; for
				// example, two 800 px pages wait 1600 ms before onJobDone can start the next copy
				// or disconnect.
				Thread.sleep(Math.max(iPrintLen, 500));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread after each copy. Each copy adds one to the stored print count that
		 * canPrint checks. With beep enabled, the next copy starts automatically after 500 ms;
		 * otherwise the user is asked after 200 ms. After the last copy the printer is
		 * disconnected and the activity finishes, which leads to onDestroy's cleanup.
		 */
		protected void onJobDone(Void param) {
			super.onPostExecute(param);
			Logger.trace();
			AndroidPrintHandler.this.app.incrementPrintCount();
			if (hasMoreCopies()) {
				if (app.isBeepEnabled()) {
					new Handler().postDelayed(() -> new PrintJobTask().execute(), 500);
				} else {
					new Handler().postDelayed(this::showNextCopyDialog, 200);
				}
			} else {
				printer.disconnect();
				finish();
			}
		}

		@Override
		protected Void doInBackground(Void... param) {
			return printPages(param);
		}

		@Override
		protected void onPostExecute(Void param) {
			onJobDone(param);
		}

		@Override
		protected void onPreExecute() {
			Logger.trace();
			super.onPreExecute();
			printerStatusView.setText(getString(R.string.printing));
		}
	}

	/**
	 * Tied to this activity's lifecycle in connectPrinter, so it gets status Bundles only while
	 * the activity is active. It reads the int status code and updates the status text. Code 3
	 * starts the first copy, 80 and 99 show the fatal error dialog, and 95 and 98 show the free
	 * text from the message extra. Any unlisted code changes nothing.
	 */
	private final Observer<Bundle> statusListener = new Observer<Bundle>() {
		@Override
		public void onChanged(Bundle data) {
			handlePrinterMessage(data);
		}

		public void handlePrinterMessage(Bundle data) {
			// A null Bundle is ignored and leaves the status text as it is.
			if (null == data) {
				return;
			}

			Logger.log("Printer Message Received : " + data.getInt("RECEIPT_PRINTER_STATUS"));
			switch (data.getInt("RECEIPT_PRINTER_STATUS")) {

				case 10:
					printerStatusView.setText(R.string.usb_printer_attached);
					break;
				case 11:
					printerStatusView.setText(R.string.usb_printer_detatched);
					break;
				case 0:
					printerStatusView.setText(R.string.printer_not_conn);
					break;
				case 1:
					printerStatusView.setText(R.string.ready_for_conn);
					break;
				case 2:
					printerStatusView.setText(R.string.printer_connecting);
					break;
				case 3:
					printerStatusView.setText(R.string.printer_connected);
					// Everything is prepared for print
					new PrintJobTask().execute();
					break;
				case 80:
					String printerFailedMsg = getResources().getString(R.string.printer_not_found);
					Logger.log(printerFailedMsg);
					printerStatusView.setText(R.string.printer_not_found);
					showErrorDialog(printerFailedMsg);
					break;
				case 99:
					printerStatusView.setText(R.string.printer_not_conn);
					String printerCommandErrorMsg = getResources().getString(R.string.printer_not_conn);
					showErrorDialog(printerCommandErrorMsg);
					break;
				case 12:
					printerStatusView.setText(R.string.usb_req_perm);
					break;
				case 14:
					printerStatusView.setText(R.string.usb_perm_denied);
					break;
				case 95:
					String printerMessage = data.getString("RECEIPT_PRINTER_MSG");
					Logger.log("PRINTER MSG : " + printerMessage);
					printerStatusView.setText(printerMessage);
					break;
				case 96:
					printerStatusView.setText(R.string.printer_saved);
					break;
				case 13:
					printerStatusView.setText(R.string.printing);
					break;
				case 98:
					String printerNMessage = data.getString("RECEIPT_PRINTER_MSG");
					Logger.log("PRINTER NOTI MSG : " + printerNMessage);
					printerStatusView.setText(printerNMessage);
					break;
			}
		}
	};
}
