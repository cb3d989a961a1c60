/*
 * Keeps a single static USB hub driver and the device on it. enableUsbHost must run before
 * registerHub, which accepts only the URL "usb" and loads the driver class by reflection.
 * updateDeviceList creates or drops the current device according to the driver's connection state,
 * and freeApi clears all three fields.
 */
package device.sensor;

import android.content.Context;

/** The device on the registered USB hub; it is the current device while connected. */
public class DeviceRegistry {
	private static boolean usbHost;
	private static Protocol usb;
	private static Device current;

	public static void enableUsbHost(Context ctx) {
		usbHost = true;
	}

	public static void registerHub(String url) throws ProtocolException {
		if(!usbHost || !url.equals("usb"))
			throw new ProtocolException("hub not available: " + url);
		try {
			usb = (Protocol) Class.forName("device.usb.UsbThermometer").getDeclaredConstructor().newInstance();
		} catch(ReflectiveOperationException e) {
			throw new ProtocolException("no USB driver: " + e);
		}
	}

	public static void updateDeviceList() {
		// A connected driver keeps the existing Device, so callers hold the same object and its
		// lock across repeated updates.
		if(usb == null || !usb.isConnected())
			current = null;
		else if(current == null)
			current = new Device(usb);
	}

	static Device getCurrent(boolean update) {
		if(update)
			updateDeviceList();
		return(current);
	}

	public static void freeApi() {
		usbHost = false;
		usb = null;
		current = null;
	}
}
