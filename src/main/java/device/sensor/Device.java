package device.sensor;

/** A device found on a hub. */
public class Device {
	final Protocol protocol;
	final Object lock = new Object();

	Device(Protocol protocol) {
		this.protocol = protocol;
	}
}
