package device.sensor;

/** Packets sent to a device. */
interface PacketOutput {
	void newPacket();
}
