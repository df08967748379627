/*
 * Static native bindings used by the QNX completion port to create and attach a channel, arm fd
 * notifications, receive encoded event messages, interrupt a receiver and close.
 */
package sun.nio.ch;

import java.io.IOException;

class QnxChannel {

    /**
     * Event codes given to ionotify and read back from the upper 32 bits of each received message;
     * the port maps EV_KILL to its task-or-shutdown token.
     */
    static final int EV_RD = 1;
    static final int EV_WR = 2;
    static final int EV_KILL = 4;

    static {
        // Loads the native library before any native method here can be called.
        IOUtil.load();
    }

    private QnxChannel() {
    }

    static native int createChannel() throws IOException;

    static native int attach(int channelId) throws IOException;

    static native void close(int connectionId, int channelId);

    static native int ionotify(int fd, int events, int connectionId);

    static native long msgReceive(int channelId) throws IOException;

    static native void interrupt(int connectionId) throws IOException;

}
