package device.sensor;

/** Firmware update of a device. */
interface Updater {
	interface ProgressListener {
		void onProgress(int percent, String msg);
	}
}
