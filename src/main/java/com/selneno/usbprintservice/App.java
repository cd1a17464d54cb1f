/*
 * Application object holding app-wide state. onCreate opens the private SharedPreferences store
 * and the BillingManager. Typed getters and setters over that store supply the print activity with
 * paper width, DPI, printer type, cutting, drawer and copy settings. The class also detects
 * attached USB printers and enforces a free print limit through the stored print count and premium
 * flag. It further checks overlay permission and shows simple info dialogs and links.
 */
package com.selneno.usbprintservice;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.provider.Settings;

import com.selneno.iab.BillingManager;

import java.lang.reflect.Method;
import java.util.HashMap;

import log.Logger;

public class App extends Application {

	/**
	 * Product ids passed to BillingManager for the premium purchase.
	 */
	static final String[] PREMIUM_SKUS = {"premium.print"};
	private Context appContext;
	public BillingManager billingManager;
	private SharedPreferences prefs;

	// Callback when the application is created.
	@Override
	public void onCreate() {
		super.onCreate();

		// Access reference to prefs
		this.prefs = getSharedPreferences("", Context.MODE_PRIVATE);

		// Save application context
		this.appContext = getApplicationContext();

		// BillingManager
		this.billingManager = BillingManager.getInstance(this, PREMIUM_SKUS);
	}

	/**
	 * Turns logging off at construction, before onCreate and before any activity runs.
	 */
	public App() {
		Logger.setEnabled(false);
	}

	/**
	 * Reads the stored count, adds one and writes it back. apply() persists asynchronously, but
	 * the in-memory preferences update at once, so the next getPrintCount sees the new value.
	 */
	public void incrementPrintCount() {
		int printCount = this.prefs.getInt("", 0);
		this.prefs.edit().putInt("", ++printCount).apply();
	}

	public void setAutoClose(boolean autoClose) {
		this.prefs.edit().putBoolean("", autoClose).apply();
	}

	public void setAutoPrint(boolean autoPrint) {
		this.prefs.edit().putBoolean("", autoPrint).apply();
	}

	public void setFontFamily(int fontFamily) {
		this.prefs.edit().putInt("", fontFamily).apply();
	}

	public void setTextSize(int textSize) {
		this.prefs.edit().putInt("", textSize).apply();
	}

	public void setFeedLines(int feedLines) {
		this.prefs.edit().putInt("", feedLines).apply();
	}

	public void setFontSize(int fontSize) {
		this.prefs.edit().putInt("", fontSize).apply();
	}

	public void setOpenDrawerMode(int drawerMode) {
		this.prefs.edit().putInt("OPEN_DRAWER", drawerMode).apply();
	}

	public void setBeepEnabled(boolean beepOption) {
		this.prefs.edit().putBoolean("", beepOption).apply();
	}

	public void setPaperCutOn(boolean paperCutOn) {
		this.prefs.edit().putBoolean("", paperCutOn).apply();
	}

	public void setPaperCutMode(int paperCutMode) {
		this.prefs.edit().putInt("PAPER_CUT", paperCutMode).apply();
	}

	public void setPremium(boolean premium) {
		this.prefs.edit().putBoolean("premium", premium).apply();
	}

	public void setCopyCount(int copyCount) {
		this.prefs.edit().putInt("", copyCount).apply();
	}

	public void setPrinterDpi(int dpi) {
		this.prefs.edit().putInt("", dpi).apply();
	}

	public void setPrinterSize(int size) {
		this.prefs.edit().putInt("PRINTER_SIZE", size).apply();
	}

	public void setPrinterType(int type) {
		this.prefs.edit().putInt("PRINTER_TYPE", type).apply();
	}

	public void setAlignment(int alignment) {
		this.prefs.edit().putInt("", alignment).apply();
	}

	/**
	 * Returns true when the device class is 0 and any interface in any configuration has USB class
	 * 7 (printer), or when the device class itself is 7. Otherwise it falls back to matching the
	 * vendor id against a fixed list, then the product id, and returns false only when neither
	 * matches. The log strings only label which match was made.
	 */
	private static boolean isPrinterDevice(UsbDevice usbDevice) {
		Logger.trace();
		String stringLog;
		if (usbDevice.getDeviceClass() == 0) {
			for (int i = 0; i < usbDevice.getConfigurationCount(); i++) {
				for (int j = 0; j < usbDevice.getConfiguration(i).getInterfaceCount(); j++) {
					if (usbDevice.getConfiguration(i).getInterface(j).getInterfaceClass() == 7) {
						stringLog = "Generic Printer Class 7";
						Logger.log(stringLog);
						return true;
					}
				}
			}
		} else if (usbDevice.getDeviceClass() == 7) {
			stringLog = "Generic Printer";
			Logger.log(stringLog);
			return true;
		}
		switch (usbDevice.getVendorId()) {
			case 1016:
			case 1208:
				stringLog = "Epson Printer";
				break;
			case 1305:
				stringLog = "Star Printer";
				break;
			case 1392:
			case 3386:
			case 4070:
				stringLog = "Epson Printer";
				break;
			default:
				// Unknown vendor: fall back to the product id
				switch (usbDevice.getProductId()) {
					case 2:
						stringLog = "Renesas Electronics Corporation";
						break;
					case 5455:
						stringLog = "TVS E Printer";
						break;
					default:
						return false;
				}
		}
		Logger.log(stringLog);
		return true;
	}

	/**
	 * Button handler that does nothing; the dialog still closes when the button is pressed.
	 */
	private static void noOp(DialogInterface dialog, int id) {
	}

	/**
	 * Calls Settings.canDrawOverlays directly and falls back to the reflective AppOpsManager check
	 * only when that method is missing at runtime. Each path runs its check twice, once for the
	 * log line and once for the result.
	 */
	public static boolean canDrawOverlays(Context context) {
		Logger.trace();
		try {
			Logger.log("ok settings found : " + android.provider.Settings.canDrawOverlays(context));
			return android.provider.Settings.canDrawOverlays(context);
		} catch (NoSuchMethodError noSuchMethodError) {
			Logger.log("Using Reflection : " + canDrawOverlaysReflective(context));
			return canDrawOverlaysReflective(context);
		}
	}

	/**
	 * Invokes checkOp(op, uid, package) by reflection for the overlay op with the calling uid. It
	 * returns true only for mode 0, and false on any reflection or invocation failure.
	 */
	private static boolean canDrawOverlaysReflective(Context context) {
		Logger.trace();
		try {
			AppOpsManager man = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Method manMethod = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
			final int permissionGranted = 0; //MODE_ALLOWED
			final int OP_SYSTEM_ALERT_WINDOW = 24; // equal Manifest.permission.SYSTEM_ALERT_WINDOW
			int res = (Integer) manMethod.invoke(man, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
			return (res == permissionGranted);
		} catch (Exception e) {
			Logger.error("Reflection Failed", e);
			return false;
		}
	}

	public void openWebsite(Context context) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse("https://company.example/esc-pos-usb-print-service/"));
		context.startActivity(webIntent);
	}

	public void openPrivacyPolicy(Context context) {
		Intent policyIntent = new Intent(Intent.ACTION_VIEW);
		policyIntent.setData(Uri.parse("https://company.example/apps/privacy"));
		context.startActivity(policyIntent);
	}

	/**
	 * The message includes the stored print count as read at the time the dialog is built.
	 */
	public void showAboutDialog(Context context) {
		showMessageDialog(context, "App Version : 2.1.4"
				+ "\nDeveloped By : Example Company"
				+ "\nhttps://company.example"
				+ "\n\nNo. of prints served : " + getPrintCount()
		);
	}

	/**
	 * Non-cancelable, so the dialog closes only through its OK button.
	 */
	public void showMessageDialog(Context context, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
		alertDialogBuilder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, App::noOp);
		alertDialogBuilder.create().show();
	}

	/**
	 * Returns true as soon as any attached USB device passes isPrinterDevice. It returns false
	 * when the USB service or device list is unavailable or no device matches. It tests presence
	 * only, not permission or connection.
	 */
	public boolean hasUsbPrinter() {
		Logger.trace();

		UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
		if (null != usbManager) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (null != deviceList) {
				for (UsbDevice device : deviceList.values()) {
					if (isPrinterDevice(device)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean isAutoClose() {
		return this.prefs.getBoolean("", false);
	}

	public boolean isAutoPrint() {
		return this.prefs.getBoolean("", false);
	}

	public boolean isBeepEnabled() {
		return this.prefs.getBoolean("", false);
	}

	public int getCopyCount() {
		return this.prefs.getInt("", 1);
	}

	public int getDelayMillis() {
		return this.prefs.getInt("DD", 5000);
	}

	public int getFontFamily() {
		return this.prefs.getInt("", 0);
	}

	public int getTextSize() {
		return this.prefs.getInt("", 26);
	}

	public int getFontSize() {
		return this.prefs.getInt("", 1);
	}

	public int getFeedLines() {
		return this.prefs.getInt("", 2);
	}

	public int getOpenDrawerMode() {
		return this.prefs.getInt("OPEN_DRAWER", 0);
	}

	public boolean isPaperCutOn() {
		return this.prefs.getBoolean("", false);
	}

	public int getPaperCutMode() {
		return this.prefs.getInt("PAPER_CUT", 0);
	}

	public int getPrintCount() {
		return this.prefs.getInt("", 0);
	}

	/**
	 * Defaults to -1 when unset, which matches no DPI case in connectPrinter, so no print width is
	 * selected there.
	 */
	public int getPrinterDpi() {
		return this.prefs.getInt("", -1);
	}

	public String getPrinterMac() {
		return this.prefs.getString("PrinterMac", " - ");
	}

	/**
	 * Defaults to 384 dots, which connectPrinter maps to the 48 mm width.
	 */
	public int getPrinterSize() {
		return this.prefs.getInt("PRINTER_SIZE", 384);
	}

	/**
	 * Defaults to 1, the plain bitmap mode in printPages.
	 */
	public int getPrinterType() {
		return this.prefs.getInt("PRINTER_TYPE", 1);
	}

	public int getAlignment() {
		return this.prefs.getInt("", 1);
	}

	public boolean isPremium() {
		return this.prefs.getBoolean("premium", false);
	}

	/**
	 * Allows printing while the stored count is at most 25 or premium is set. For example, a count
	 * of 25 still allows one more job; that job raises the count by at least one, and the next
	 * check then fails until premium is set.
	 */
	public boolean canPrint() {
		return (getPrintCount() <= 25 || isPremium());
	}
}
