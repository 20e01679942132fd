package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the readers attached over USB, as devices (USB host) or as accessories.
 */
public class UsbDiscoverer {

	private static final String MANUFACTURER = "Solvilio";

	/**
	 * Returns the attached USB devices whose product id is a reader's, keyed by device name as
	 * UsbManager.getDeviceList keys them.
	 */
	public static HashMap<String, UsbDevice> getDataManDevices(Context context) {
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
		for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
			if (UsbProductId.fromValue(entry.getValue().getProductId()) != null) {
				devices.put(entry.getKey(), entry.getValue());
			}
		}
		return devices;
	}

	/**
	 * Returns the attached accessories made by Solvilio; empty, never null, if there is none.
	 */
	public static UsbAccessory[] getDataManAccessories(Context context) {
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		List<UsbAccessory> result = new ArrayList<UsbAccessory>();
		if (accessories != null) {
			for (UsbAccessory accessory : accessories) {
				if (MANUFACTURER.equals(accessory.getManufacturer())) {
					result.add(accessory);
				}
			}
		}
		return result.toArray(new UsbAccessory[result.size()]);
	}
}
