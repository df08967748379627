/*
 * Adds a POLLNVAL guard to the poll selector: before the usual key update, it counts POLLNVAL
 * results on socket-channel keys and deregisters a key once its count passes a tolerance.
 */
package sun.nio.ch;

import java.io.IOException;
import java.nio.channels.spi.SelectorProvider;
import java.security.AccessController;
import java.security.PrivilegedAction;

class QnxSelectorImpl extends PollSelectorImpl {
    /**
     * Tolerance and warning switch come from system properties, defaulting to 10 and false.
     */
    private static final int TOLERANCE = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> Integer.getInteger("sun.nio.ch.qnxselectorimpl.pollnval_tolerance", 10));
    private static final boolean PRINT_WARNING = AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("sun.nio.ch.qnxselectorimpl.pollnval_warning"));
    QnxSelectorImpl(SelectorProvider selectorProvider) {
        super(selectorProvider);
    }
    @Override
    protected int updateSelectedKeys() {
        int i = totalChannels;
        // Walks channel slots from the last down to channelOffset.
        while (i > channelOffset) {
            i--;
            int rOps = pollWrapper.getReventOps(i);
            SelectionKeyImpl ski = channelArray[i];
            if (null != ski && ((rOps & Net.POLLNVAL) != 0) && (ski.channel instanceof SocketChannelImpl)) {
                // Post-increment compares the count before this hit, so with the counter starting
                // at 0 and a tolerance of 10 the key is deregistered on its twelfth POLLNVAL.
                if (ski.invalidUseCounter++ > TOLERANCE) {
                    if (PRINT_WARNING && null != System.err)
                        System.err.println("NOTICE [" + System.currentTimeMillis() + "]: Encountered POLLNVAL on SelectionKey '" + ski.channel + "', deregistering SelectionKey");
                    deregister(ski);
                }
            }
        }
        return super.updateSelectedKeys();
    }
    private void deregister(SelectionKeyImpl ski) {
        try {
            // An IOException while deregistering is ignored, so the selection pass still
            // completes.
            implDereg(ski);
        } catch (IOException ignored) {
            // Ignore
        }
    }
}
