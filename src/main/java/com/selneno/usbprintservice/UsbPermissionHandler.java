/*
 * Finds attached USB devices that look like printers and asks the system for permission to use any
 * that lack it. The activity has no layout. onCreate registers a receiver for the permission
 * result, and onResume scans, requests and then finishes at once. onDestroy unregisters the
 * receiver. The receiver only logs whether permission was granted or denied.
 */
package com.selneno.usbprintservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import java.util.HashMap;

import log.Logger;

public class UsbPermissionHandler extends Activity {
    private UsbManager usbManager;
    /**
     * The same action string builds the PendingIntent and the IntentFilter, so the two must match
     * for results to reach permissionReceiver.
     */
    private static final String PERMISSION_ACTION ="com.selneno.usb.permission";

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PERMISSION_ACTION.equals(action)) {
				synchronized (this) {
					// The device extra may be null. The denied branch logs even then, while the
					// granted branch logs only for a non-null device.
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if ((usbDevice != null)) {
							Logger.log("permission granted for device " + usbDevice);
						}
					} else {
						Logger.log("permission denied for device " + usbDevice);
					}
				}
			}
		}
	};

    /**
     * Tests run in order: a per-interface device class with any printer-class interface in any
     * configuration, then a printer device class, then a fixed set of vendor IDs, then two product
     * IDs whatever the vendor. Example: a class 0 device with an interface of class 7 returns true
     * at that interface. A class 0 device without one still falls through to the vendor test.
     */
    private boolean isPrinterDevice(UsbDevice device) {
		Logger.trace();
        Logger.log("Usb Device Product ID : " + device.getProductId());
        Logger.log("Usb Device Name : " + device.getDeviceName());
        Logger.log("Usb Device Class : " + device.getDeviceClass());
        Logger.log("Usb Device Id : " + device.getDeviceId());
        Logger.log("Usb Vendor Id : " + device.getVendorId());

        if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
            for (int i = 0; i < device.getConfigurationCount(); ++i) {
                for (int j = 0; j < device.getConfiguration(i).getInterfaceCount(); ++j) {
                    if (device.getConfiguration(i).getInterface(j).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        Logger.log("Generic Printer Class 7");
                        return true;
                    }
                }
            }
        } else if (device.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) {
            Logger.log("Generic Printer");
            return true;
        }

        // Epson
        int vendorId  = device.getVendorId();
        if ((vendorId == 0x03f8) || (vendorId == 0x04b8) || (vendorId == 0x0570) || (vendorId == 0x0d3a) || (vendorId == 0x0fe6)) {
            Logger.log("Epson Printer");
            return true;
        }

		// Check for Star Printer Vendor ID support
		if (vendorId == 0x0519) {
			Logger.log("Star Printer");
			return true;
		}

        // Matched by product ID alone, whatever the vendor
		switch (device.getProductId()) {
			case 0x0002:
			Logger.log("Renesas Electronics Corporation");
			return true;
			case 0x154f:
			Logger.log("TVS E Printer");
			return true;
		}

        return false;
    }

    private void requestUsbPermissions() {
        Logger.trace();
        Intent intent = getIntent();
        String action = intent.getAction();
        Logger.log("Usb Permission Handler Action : " + action);
        // A scan runs only for device-attached or boot-completed actions. Any other action returns
        // with no effect.
        if (action == null) { return; }
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                || action.equals("android.intent.action.BOOT_COMPLETED")) {

            usbManager = (UsbManager)getSystemService(USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList != null) {
                for (UsbDevice usbDevice : deviceList.values()) {
                    if (isPrinterDevice(usbDevice)) {
                        if(!usbManager.hasPermission(usbDevice)){
                            // The broadcast is limited to this package. FLAG_MUTABLE lets the
                            // system add the device and granted extras that permissionReceiver
                            // reads.
                            PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(PERMISSION_ACTION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
                            usbManager.requestPermission(usbDevice, permissionIntent);
                        }else{
                            Logger.log("Already has permission");
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.setEnabled(false);
		Logger.trace();

        IntentFilter filter = new IntentFilter(PERMISSION_ACTION);
        // Registered in onCreate, so the receiver exists before onResume sends any request.
        registerReceiver(permissionReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure to unregister is logged and does not propagate out of onDestroy.
        try {
			unregisterReceiver(permissionReceiver);
		} catch (Exception ex) {
        	Logger.logException(ex);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestUsbPermissions();
        // The activity finishes right after requesting, and the system shows the permission prompt
        // itself.
        finish();
    }

}
