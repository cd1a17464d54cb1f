package printservice;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.selneno.printservice.EscPosAndroidPrintService;
import com.selneno.usbprintservice.App;
import com.selneno.usbprintservice.R;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

/**
 * Printer discovery session that reports a single ESC/POS USB printer
 * and its paper capabilities within the Android Print Service framework.
 */
public class UsbPrinterDiscoverySession extends PrinterDiscoverySession {

	private EscPosAndroidPrintService service;
	/**
	 * These defaults apply when the service has no app: 384 dots and DPI setting 0, which select
	 * the default case below.
	 */
	private int paperWidthDots = 384 ;
	private int printDpi = 0 ;

	/**
	 * Initializes a new printer discovery session for the given ESC/POS print service.
	 * Retrieves printer size and DPI settings from the service if available.
	 *
	 * @param service The ESC/POS print service to attach this discovery session to.
	 */
	public UsbPrinterDiscoverySession(EscPosAndroidPrintService service) {
		this.service = service;
		// Size and DPI are read once here, so later changes in app settings do not reach this
		// session.
		App app = service.app;
		if(app != null){
			paperWidthDots = app.getPrinterSize();
			printDpi = app.getPrinterDpi();
		}else{
			Logger.log("app is null");
		}
	}

	/**
	 * Called when printer discovery should begin.
	 * Builds printer capabilities and adds a static ESC/POS printer entry.
	 *
	 * @param priorityList List of printer IDs to prioritize in discovery.
	 */
	@Override
	public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
		// The same local id is used on every start, so each discovery reports the same printer.
		PrinterId printerId = service.generatePrinterId("ESC/POS USB Printer");

		PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, "ESC/POS USB Printer", PrinterInfo.STATUS_IDLE);
		PrinterCapabilitiesInfo.Builder capabilitiesBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

		String sLabel;

		// Sizes in mils; values not set below keep these defaults.
		int iHeightMills = 11693,
				iWidthMills = 2660;

		// The default branch sits mid-switch but runs only when no case matches, and every branch
		// breaks, so none falls through. For example, 576 dots with DPI 0 gives 8793 by 12488
		// mils.
		switch (this.paperWidthDots) {

			case 512: // 80MM
				sLabel = "80MM Thermal Paper";
				iWidthMills = 3711;
				break;

			default:
				sLabel = "58MM Thermal Paper";
				if(printDpi == 0){
					iHeightMills = 12488;
					iWidthMills = 6126;
				}
				break;

			case 832: // 114MM
				sLabel = "114MM Thermal Paper";
				if(printDpi == 0){
					iHeightMills = 12488;
					iWidthMills = 12348;
				} else if(printDpi == 1){
					iWidthMills = 4867;
				}
				
				break;


			case 336: // 58MM
				sLabel = service.getString(R.string._58mm_thermal_paper);
				iWidthMills = 2734;
				break;


			case 720: // 104MM
				sLabel = service.getString(R.string._104mm_thermal_paper);
				iWidthMills = 4867;
				break;
			case 576: // 80MM
			    sLabel = service.getString(R.string._80mm_thermal_paper);
				if (printDpi == 0) {
					iHeightMills = 12488;
					iWidthMills = 8793;
				} else if (printDpi == 1) {
					iWidthMills = 3606;
				}
				break;
		}
		Logger.log("iWidthMills : " + iWidthMills);
		Logger.log("iHeightMills : " + iHeightMills);
		Logger.log("sLabel : " + sLabel);
		Logger.log("iPrintDpi : " + printDpi);
		Logger.log("printerSize : " + this.paperWidthDots);
		capabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("Default", sLabel, iWidthMills, iHeightMills), true);
		// Resolution is fixed at 203 dpi whatever printDpi holds.
		capabilitiesBuilder.addResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203), true);
		// Monochrome is the only supported mode and also the default.
		capabilitiesBuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
		capabilitiesBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

		builder.setCapabilities(capabilitiesBuilder.build());

		PrinterInfo printerInfo = builder.build();
		List<PrinterInfo> list = new ArrayList<>();
		list.add(printerInfo);
		addPrinters(list);
	}

	/**
	 * Called when printer discovery should stop.
	 */
	@Override
	public void onStopPrinterDiscovery() {}

	/**
	 * Called to validate if provided printer IDs are still valid.
	 *
	 * @param printerIds List of printer IDs to validate.
	 */
	@Override
	public void onValidatePrinters(List<PrinterId> printerIds) {}

	/**
	 * Called when tracking the state of a specific printer should start.
	 *
	 * @param printerId The printer ID to start tracking.
	 */
	@Override
	public void onStartPrinterStateTracking(PrinterId printerId) {}

	/**
	 * Called when printer discovery session should be destroyed.
	 */
	@Override
	public void onDestroy() {}

	/**
	 * Called when tracking of a printer's state should stop.
	 *
	 * @param printerId The printer ID to stop tracking.
	 */
	@Override
	public void onStopPrinterStateTracking(PrinterId printerId) {}
}
