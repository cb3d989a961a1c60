package device.sensor;

import java.nio.ByteBuffer;

/** A packet link to a device. */
interface Transport {
	void start();

	interface Listener {
		void handlePacket(ByteBuffer buff);

		void onError(String msg);

		void onConnected(Transport trans);
	}
}
