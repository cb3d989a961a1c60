/*
 * Drives a firmware upload as a state machine over packets that arrive through a Transport
 * listener. handlePacket checks the packet type against the current state. Expected types move it
 * to a confirmation state through setState, and unexpected ones go through fail. Both setState and
 * fail write the state under lock and notify a thread waiting on it. Progress and error text go to
 * the optional progress listener through reportProgress.
 */
package device.sensor;

import java.nio.ByteBuffer;

class FirmwareUploader implements Transport.Listener {

    /**
     * Starting at DONE means handlePacket ignores every packet until another state is set.
     */
    private UploadState state = UploadState.DONE;
    private final Object lock = new Object();
    private int pageSize;
    private PacketOutput writer;
    private int lastPercent;
    private String lastMessage;
    private Updater.ProgressListener progressListener;
    private int windowSize;
    private int windowStart;

    FirmwareUploader(String firmware) {
    }

    /**
     * notify wakes one thread waiting on lock so it can react to the new state.
     */
    private void setState(UploadState state) {
        synchronized (lock) {
            this.state = state;
            lock.notify();
        }
    }

    private enum UploadState {
        GET_INFO,
        INFO_RECEIVED,
        ERASE,
        ERASE_CONFIRMED,
        FLASH,
        FLASH_CONFIRMED,
        GET_INFO_BFOR_REBOOT,
        REBOOT,
        FAILED,
        DONE;
    }

    /**
     * reportProgress(-1) reaches the listener as (-95)/100+5 = 5, since Java integer division
     * truncates toward zero.
     */
    private void fail(String msg) {
        reportProgress(-1, msg);
        synchronized (lock) {
            state = UploadState.FAILED;
            lock.notify();
        }
    }

    @Override
    public void handlePacket(ByteBuffer buff) {
        PacketReader pr = new PacketReader(buff);
        int pkt = pr.readType();
        switch (state) {
        case GET_INFO:
            if (pkt == 5) {
                pr.readHeader();
                pr.readCount();
                pr.readMagic();
                pr.readVersion();
                // A type 5 reply has no page-size field, so a fixed default is used.
                pageSize = 0xFFFF; // default page size
                setState(UploadState.INFO_RECEIVED);
            }
            else
            if (pkt == 6) {
                pr.readHeader();
                pr.readCount();
                pr.readMagic();
                pr.readVersion();
                pr.readMagic2();
                pageSize = pr.readPageSize();
                pr.readApiLevel();
                pr.readMemAvailable();
                pr.readMemHeap();
                setState(UploadState.INFO_RECEIVED);
            } else {
                fail("Not a PROG_INFO pkt");
            }
            break;

        case ERASE:
            if (pkt == 5 || pkt == 6) {
                setState(UploadState.ERASE_CONFIRMED);
            } else {
                fail("Not a PROG_INFO pkt");
            }
            break;

        case FLASH:
            if (pkt == 3) {
                setState(UploadState.FLASH_CONFIRMED);
            } else
            if (pkt == 4) {
                int page = pr.readPage();
                int words = pr.readWordCount();
                int addrInPage = pr.readAddressInPage();
                // Byte offset in flash, e.g. pageSize 256, page 2, addrInPage 3 gives 512 + 12 =
                // 524.
                int addrInFlash = pageSize * page + addrInPage * 4;
                if (addrInFlash < windowStart) {
                    fail(String.format("Error page=0x%x pos=0x%x (up to %x bytes)", page, addrInPage * 4, words * 2));
                    break;
                }
                // Outside the window, a request that reaches the page end confirms the page. For
                // pageSize 256 and address 524, the mask gives 12, and 122 words add 244 bytes to
                // reach 256. The mask gives the in-page offset only when pageSize is a power of
                // two.
                if (addrInFlash < windowStart + windowSize) {
                    // Request falls into the current window
                    int pEnd = addrInFlash + words * 2;
                    int wEnd = windowStart + windowSize;
                    writer.newPacket();
                    // firmware data is never loaded
                    throw new NullPointerException();
                } else
                if ((addrInFlash & (pageSize-1)) + words * 2 >= pageSize) {
                    // end of page
                    setState(UploadState.FLASH_CONFIRMED);
                }
            } else {
                fail("Not a PROG_INFO pkt");
            }
            break;

        case GET_INFO_BFOR_REBOOT:
            // Other packet types are ignored here rather than failing.
            if (pkt == 5 || pkt == 6)
                setState(UploadState.REBOOT);
            break;

        case DONE:
        case FAILED:
        default:
            break;
        }
    }

    private void reportProgress(int n, String msg) {
        // The listener is called only when the percent or a non-null message changes. The percent
        // is mapped to 5..100, e.g. n=50 gives 47+5=52.
        if(lastPercent != n || ((msg != null) && !msg.equals(lastMessage))) {
            if(progressListener != null)
                progressListener.onProgress((n * 95) / 100 + 5, msg);
        }
        lastPercent = n;
        if(msg != null)
            lastMessage = msg;
    }

    @Override
    public void onError(String msg) {
        fail(msg);
    }

    @Override
    public void onConnected(Transport trans) {
        trans.start();
    }
}
