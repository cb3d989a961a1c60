package device.sensor;

/**
 * Temperature sensor of a {@link Device}.
 */
public class TemperatureSensor extends SensorBase {
	protected TemperatureSensor(Device dev, String addr) {
		super(dev, addr);
		type = "Temperature";
	}
	/** Get the instance for the temperature sensor on the currently selected device.
	 */
	public static TemperatureSensor getInstance() {
		// Get the currently selected device
		Device device = DeviceRegistry.getCurrent(false);
		// Returns null when no device is selected, or when it reports no temperature sensor.
		if(device == null)
			return(null);

		// Get the temperature sensor address
		String addr = device.protocol.findSensor("Temperature");
		if(addr == null)
			return(null);

		// Get or create cached instance of this sensor on this device
		return(getOrCreate(device, addr));
	}

	@Override
	protected void decodeFields(FieldMap fields) {
		if(fields.has("sensorType")) {
			String sensorType = fields.getString("sensorType");
		}

		if(fields.has("signalValue")) {
			long l = Math.round((fields.getNumber("signalValue") * 1000.0) / 65536.0);
		}

		if(fields.has("signalUnit")) {
			String signalUnit = fields.getEnumName("signalUnit");
		}

		if(fields.has("command")) {
			String command = fields.getEnumName("command");
		}
		super.decodeFields(fields);
	}

	/**
	 * Set the unit mode for this sensor. 
	 * @param mode The temperature mode.
	 * @return 0
	 */
	public int setUnit(String mode) throws ProtocolException {
		synchronized(this) {
			setProperty("unit", mode);
			return(0);
		}
	}

	public TemperatureSensor nextSensor() {
		String nextAddress = null;
		try {
			String resp = device.protocol.readSensor(type, id);
			nextAddress = device.protocol.parseSensor(type, resp);
		} catch(ProtocolException e) {
		}

		// A ProtocolException is swallowed and leaves nextAddress null, so nextSensor returns null
		// instead of throwing.
		if(nextAddress == null)
			return(null);
		return(getOrCreate(device, nextAddress));
	}

	/** Get or create the cached temperature sensor with this address on this device. 
	 */
	public static TemperatureSensor getOrCreate(Device dev, String addr) {
		// Locking on the device makes the cache lookup and insert one step, so two threads cannot
		// both miss and create two instances for the same address.
		synchronized(dev.lock) {
			TemperatureSensor sens = (TemperatureSensor) SensorCache.get(dev, "Temperature", addr);
			if(sens == null) {
				sens = new TemperatureSensor(dev, addr);
				SensorCache.put("Temperature", addr, sens);
			}
			return(sens);
		}
	}
}
