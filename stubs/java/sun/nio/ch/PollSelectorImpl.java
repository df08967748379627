/*
 * Stand-in for the Java 8 PollSelectorImpl: a poll(2) selector in the shape QnxSelectorImpl reads.
 * Slot 0 of the poll array is the wakeup pipe, so channels start at channelOffset.
 */
package sun.nio.ch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.function.Consumer;

class PollSelectorImpl extends SelectorImpl {
    protected PollArrayWrapper pollWrapper = new PollArrayWrapper(8);
    protected SelectionKeyImpl[] channelArray = new SelectionKeyImpl[8];
    protected final int channelOffset = 1;
    protected int totalChannels = 1;
    private final int fd0, fd1; // wakeup pipe: read end, write end
    private Consumer<SelectionKey> action;

    PollSelectorImpl(SelectorProvider provider) {
        super(provider);
        long fds;
        try {
            fds = IOUtil.makePipe(false);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        fd0 = (int) (fds >>> 32);
        fd1 = (int) fds;
        pollWrapper.put(0, fd0, Net.POLLIN);
    }

    @Override
    protected int doSelect(Consumer<SelectionKey> action, long timeout) throws IOException {
        this.action = action;
        processDeregisterQueue();
        begin(timeout != 0);
        try {
            poll(pollWrapper.address(), totalChannels, (int) Math.min(timeout, Integer.MAX_VALUE));
        } finally {
            end(timeout != 0);
        }
        if (pollWrapper.getReventOps(0) != 0) IOUtil.drain(fd0);
        int n = updateSelectedKeys();
        // Keys that updateSelectedKeys deregistered leave keys() now.
        processDeregisterQueue();
        return n;
    }

    protected int updateSelectedKeys() {
        int n = 0;
        for (int i = channelOffset; i < totalChannels; i++) {
            int ops = pollWrapper.getReventOps(i);
            // POLLNVAL gives no ready ops, as in Java 8.
            if (ops != 0 && (ops & Net.POLLNVAL) == 0) n += processReadyEvents(ops, channelArray[i], action);
        }
        return n;
    }

    @Override
    protected synchronized void implRegister(SelectionKeyImpl ski) {
        super.implRegister(ski);
        if (totalChannels == channelArray.length) {
            PollArrayWrapper grown = new PollArrayWrapper(totalChannels * 2);
            for (int i = 0; i < totalChannels; i++) grown.putLong(i * 8, pollWrapper.getLong(i * 8));
            pollWrapper.free();
            pollWrapper = grown;
            channelArray = Arrays.copyOf(channelArray, totalChannels * 2);
        }
        ski.index = totalChannels;
        channelArray[totalChannels] = ski;
        pollWrapper.put(totalChannels++, ski.channel.getFDVal(), 0);
    }

    @Override
    protected synchronized void implDereg(SelectionKeyImpl ski) throws IOException {
        int i = ski.index;
        if (i < 0) return;
        // The last slot, revents too, moves into the gap: a walk down from the end stays valid.
        SelectionKeyImpl last = channelArray[--totalChannels];
        pollWrapper.putLong(i * 8, pollWrapper.getLong(totalChannels * 8));
        channelArray[i] = last;
        channelArray[totalChannels] = null;
        last.index = i;
        ski.index = -1;
        // SelectorImpl then drops the key from keys() and from its channel.
        ski.cancel();
    }

    @Override
    protected synchronized void setEventOps(SelectionKeyImpl ski) {
        pollWrapper.putShort(ski.index * 8 + 4, (short) ski.channel.translateInterestOps(ski.interestOps()));
    }

    @Override
    public Selector wakeup() {
        try {
            // This writes a byte on every call. The JDK's poll selector writes once until the next
            // select clears its flag.
            IOUtil.write1(fd1, (byte) 0);
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        return this;
    }

    @Override
    protected void implClose() throws IOException {
        FileDispatcherImpl.closeIntFD(fd0);
        FileDispatcherImpl.closeIntFD(fd1);
        pollWrapper.free();
    }

    private static native int poll(long address, int numfds, int timeout);

    /** pollfd structs of 8 bytes: fd at 0, events at 4, revents at 6. */
    static final class PollArrayWrapper extends AllocatedNativeObject {
        PollArrayWrapper(int slots) { super(slots * 8, false); }

        void put(int i, int fd, int events) {
            putInt(i * 8, fd);
            putShort(i * 8 + 4, (short) events);
        }

        int getReventOps(int i) { return getShort(i * 8 + 6); }
    }
}
