/*
 * Checks for USB host support and a stored printer, starts the shared printer service, then takes
 * the byte payload from the launching intent and asks the printer to connect. Status updates come
 * back through a lifecycle-bound observer. The first connected status after a request starts a
 * background task that sends the bytes, counts the print and closes the activity. onCreate
 * attaches the observer and initializes the service before handlePrintIntent calls connect, and
 * onPause disconnects.
 */
package com.selneno.usbprintservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import app.printer.UsbPrinterService;

import log.Logger;

/**
 * Activity that takes raw bytes from the "PRINT_DATA" extra, sends them unchanged to the shared
 * UsbPrinterService once it is connected, and shows the printer's status.
 */
public class IntentPrintHandler extends androidx.appcompat.app.AppCompatActivity {
	private App app;
	private byte[] printData;
	// Set when this activity asks for the connection, and taken by the first connected status.
	private boolean printRequested = false;
	private final UsbPrinterService printer = UsbPrinterService.INSTANCE;
	private enum PrintFormat {
		NONE,
		IMAGE,
		PDF,
		HTML
	}

	private PrintFormat format = PrintFormat.NONE;
	private Bitmap bitmap = null;
	private int offsetX = 0;
	private int offsetY = 0;
	private String statusText = "";
	private TextView statusView;
	private String jobName = "";
	private String deviceName = "";
	private String mimeType = "";
	private String fileName = "";

	private void handlePrintIntent(){
		Logger.trace();

		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the intent carries no extras, so a missing bundle and a
		// missing key both leave printData null.
		printData = extras != null ? extras.getByteArray("PRINT_DATA") : null;

		// Only a non-empty array reaches the canPrint() check. Null shows "Nothing to print" and
		// an empty array shows "No data to print"; neither toast path finishes the activity.
		if(printData == null){
			Toast.makeText(this, "Nothing to print",Toast.LENGTH_SHORT).show();
		}else
			if(printData.length > 0) {
				// When canPrint() is false, nothing is sent; either dialog button finishes the
				// activity, and OK opens PrintManager first. Otherwise the data goes out once the
				// printer reports it is connected.
				if(app.canPrint()) {
					// The flag must be set before connect(), since statusReceiver starts a
					// PrintTask only when it sees the flag at the connected status.
					printRequested = true;
					printer.connect();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(IntentPrintHandler.this);
					builder.setTitle(com.selneno.usbprintservice.R.string.app_name);
					String tmsg = "ESC POS Print Service has served "+
							app.getPrintCount()+" prints successfully. \n\nplease upgrade to continue using this service.";

					builder.setIcon(R.mipmap.ic_launcher)
							.setMessage(tmsg)
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									startActivity(new Intent(IntentPrintHandler.this, com.selneno.usbprintservice.PrintManager.class));
									finish();
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				Toast.makeText(this, "No data to print",Toast.LENGTH_SHORT).show();
			}
	}

	/**
	 * sendRaw runs off the UI thread. onPostExecute runs back on the UI thread, so the count
	 * increment and finish() follow the send. sendRaw returns nothing here, so the count goes up
	 * each time the task completes.
	 */
	private class PrintTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			printer.sendRaw(printData);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			app.incrementPrintCount();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.setEnabled(false);
		Logger.trace();

		setContentView(R.layout.print_status);
		// With outside taps ignored, the activity ends through its buttons, the dialogs or the
		// print task.
		setFinishOnTouchOutside(false);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		app = (App) getApplication();
		// Without USB host support the activity ends before any observer or service setup.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			Toast.makeText(this, R.string.no_usb_otg_support, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// A stored printer MAC shorter than 4 characters counts as no printer chosen. onCreate
		// does not return here, so the setup and handlePrintIntent below still run behind the
		// dialog.
		if (app.getPrinterMac().length() < 4) {
			AlertDialog.Builder builder = new AlertDialog.Builder(IntentPrintHandler.this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher)
					.setMessage("Please select a printer to print")
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent intent = new Intent(IntentPrintHandler.this, PrintManager.class);
							startActivity(intent);
							finish();
						}
					});
			builder.create().show();
		}

		try {
			// Observation is set up before initialize() and before handlePrintIntent() calls
			// connect(). An exception from either call is only printed, and onCreate goes on.
			printer.getStatusLiveData().observe(this, statusReceiver);
			printer.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		statusView =  findViewById(R.id.tvMsg);
		Button btnCancel =  findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		Button btnDone =  findViewById(R.id.btnPrinterConfig);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(IntentPrintHandler.this, PrintManager.class));
				finish();
			}
		});

		handlePrintIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Each pause drops the connection requested in handlePrintIntent, while printRequested
		// keeps its value.
		printer.disconnect();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// Observed with this activity's lifecycle, so status updates reach the view only while the
	// activity is visible.
	private final Observer<Bundle> statusReceiver = new Observer<Bundle>() {
		@Override
		public void onChanged(Bundle msgBundle) {
			Logger.log("Printer Message Received");
			// getInt returns 0 when the key is missing, which shows the not-connected text. A code
			// with no case leaves the text unchanged.
			switch (msgBundle.getInt("RECEIPT_PRINTER_STATUS")) {
				case 0:
					statusView.setText(R.string.printer_not_conn);
					break;
				case 1:
					statusView.setText(R.string.ready_for_conn);
					break;
				case 2:
					statusView.setText(R.string.printer_connecting);
					break;
				case 3:
					// printer connected: send the pending data once, if this activity asked for it
					statusView.setText(R.string.printer_connected);
					if (printRequested) {
						printRequested = false;
						new PrintTask().execute();
					}
					break;
				case 80:
					statusView.setText("Printer Not Found");
					break;
				case 95: {
					// Codes 95 and 98 show the text sent with the status instead of a fixed
					// string.
					String msg = msgBundle.getString("RECEIPT_PRINTER_MSG");
					statusView.setText(msg);
					break;
				}
				case 98: {
					String msg = msgBundle.getString("RECEIPT_PRINTER_MSG");
					statusView.setText(msg);
					break;
				}
				case 96:
					statusView.setText(R.string.printer_saved);
					break;
				case 99:
					statusView.setText("Printer Not Connected");
					break;
			}
		}
	};
}
