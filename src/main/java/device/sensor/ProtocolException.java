package device.sensor;

/** A device did not answer or refused a request. */
public class ProtocolException extends Exception {
	public ProtocolException(String msg) {
		super(msg);
	}
}
