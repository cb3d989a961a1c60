package device.sensor;

/** Talks to one device; a sensor read is answered with its fields as "name=value;...". */
public abstract class Protocol {
	public abstract boolean isConnected();

	/** Address of the first sensor of this type, or null. */
	public abstract String findSensor(String type);

	public abstract String readSensor(String type, String addr) throws ProtocolException;

	public abstract void setProperty(String type, String addr, String name, String value) throws ProtocolException;

	/** Address of the next sensor named in a read answer, or null. */
	public String parseSensor(String type, String resp) {
		return(new FieldMap(resp).getString("nextSensor"));
	}
}
