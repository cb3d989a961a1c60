// Stands in for the USB thermometer: the run plugs it in, sets its readings and unplugs it.
package device.usb;

import device.sensor.Protocol;
import device.sensor.ProtocolException;

public class UsbThermometer extends Protocol {
	private static double[] celsius;
	private static boolean[] fahrenheit;

	/** Plugs the thermometer in with one sensor per reading (°C). */
	public static void plug(double... values) {
		fahrenheit = new boolean[values.length];
		celsius = values.clone();
	}

	public static void setTemperature(int sensor, double value) {
		celsius[sensor] = value;
	}

	public static void unplug() {
		celsius = null;
	}

	private static int index(String addr) throws ProtocolException {
		double[] c = celsius;
		int i = Integer.parseInt(addr.substring(4));
		if(c == null || i >= c.length)
			throw new ProtocolException("sensor not connected: " + addr);
		return(i);
	}

	@Override
	public boolean isConnected() {
		return(celsius != null);
	}

	@Override
	public String findSensor(String type) {
		double[] c = celsius;
		return(c != null && c.length > 0 ? "temp0" : null);
	}

	@Override
	public String readSensor(String type, String addr) throws ProtocolException {
		int i = index(addr);
		double v = fahrenheit[i] ? celsius[i] * 9 / 5 + 32 : celsius[i];
		return("currentValue=" + v + (i + 1 < celsius.length ? ";nextSensor=temp" + (i + 1) : ""));
	}

	@Override
	public void setProperty(String type, String addr, String name, String value) throws ProtocolException {
		fahrenheit[index(addr)] = value.equals("F");
	}
}
