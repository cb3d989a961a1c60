/*
 * Reads a device packet field by field from the buffer's current position, each reader consuming
 * exactly its field. Calls must therefore follow the packet layout in order. The constructor
 * switches the given buffer itself to little-endian for every multi-byte read.
 */
package device.sensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads the fields of a device packet in order; each call moves past its field. */
class PacketReader {
	private final ByteBuffer buff;

	PacketReader(ByteBuffer buff) {
		this.buff = buff.order(ByteOrder.LITTLE_ENDIAN);
	}

	private int u8() {
		// Masking yields 0..255 instead of a signed byte; a byte 0xF0 reads as 240, not -16.
		return(buff.get() & 0xFF);
	}

	private int u16() {
		// Same masking for two bytes, giving 0..65535.
		return(buff.getShort() & 0xFFFF);
	}

	int readType() { return(u8()); }
	int readHeader() { return(u8()); }
	int readCount() { return(u8()); }
	int readMagic() { return(u16()); }
	int readVersion() { return(u16()); }
	int readMagic2() { return(u16()); }
	int readPageSize() { return(u16()); }
	int readApiLevel() { return(u16()); }
	/**
	 * Four-byte fields are returned as signed ints, without masking.
	 */
	int readMemAvailable() { return(buff.getInt()); }
	int readMemHeap() { return(buff.getInt()); }
	int readPage() { return(u16()); }
	int readWordCount() { return(u16()); }
	int readAddressInPage() { return(u16()); }
}
