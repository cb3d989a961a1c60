package device.sensor;

/** A sensor on a {@link Device}; its state is read from the device on each call. */
public class SensorBase {
	protected final Device device;
	protected final String id;
	protected String type;
	private double currentValue;

	protected SensorBase(Device dev, String addr) {
		device = dev;
		id = addr;
	}

	protected void decodeFields(FieldMap fields) {
		if(fields.has("currentValue"))
			currentValue = fields.getNumber("currentValue");
	}

	protected void setProperty(String name, String value) throws ProtocolException {
		device.protocol.setProperty(type, id, name, value);
	}

	private void load() throws ProtocolException {
		decodeFields(new FieldMap(device.protocol.readSensor(type, id)));
	}

	public boolean isOnline() {
		try {
			load();
			return(true);
		} catch(ProtocolException e) {
			return(false);
		}
	}

	/** The current value in the unit set on the sensor. */
	public double getCurrentValue() throws ProtocolException {
		load();
		return(currentValue);
	}
}
