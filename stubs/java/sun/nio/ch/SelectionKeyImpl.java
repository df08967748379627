/*
 * Stand-in for the Java 8 SelectionKeyImpl, with the fields QnxSelectorImpl reads and the methods that
 * Java 17's selector and channels call.
 */
package sun.nio.ch;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;

public final class SelectionKeyImpl extends AbstractSelectionKey {
    final SelChImpl channel;
    private final SelectorImpl selector;
    private volatile int interestOps, readyOps;
    int index; // slot in the poll array, -1 once out of it
    int invalidUseCounter;

    SelectionKeyImpl(SelChImpl channel, SelectorImpl selector) {
        this.channel = channel;
        this.selector = selector;
    }

    public SelectableChannel channel() { return (SelectableChannel) channel; }
    public Selector selector() { return selector; }
    public int interestOps() { return interestOps; }
    public int readyOps() { return readyOps; }
    public int nioInterestOps() { return interestOps; }
    public int nioReadyOps() { return readyOps; }
    public void nioReadyOps(int ops) { readyOps = ops; }
    boolean translateAndSetReadyOps(int ops) { return channel.translateAndSetReadyOps(ops, this); }
    boolean translateAndUpdateReadyOps(int ops) { return channel.translateAndUpdateReadyOps(ops, this); }

    public SelectionKey interestOps(int ops) {
        // A cancelled key has no poll slot left to write to.
        if (!isValid()) throw new CancelledKeyException();
        // Ops outside validOps() are stored here. The JDK throws IllegalArgumentException for
        // them.
        interestOps = ops;
        selector.setEventOps(this);
        return this;
    }
}
