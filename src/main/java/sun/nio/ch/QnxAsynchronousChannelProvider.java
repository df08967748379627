/*
 * Supplies asynchronous channel groups and channels built on QnxChannelPort. Each group method
 * builds a port on a new or wrapped thread pool and starts it. Each channel method maps its group
 * argument to a Port through toPort and passes it to a Unix channel implementation. A null group
 * gets one shared default port, kept in a static field and created on first request.
 */
package sun.nio.ch;

import java.io.IOException;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.IllegalChannelGroupException;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public class QnxAsynchronousChannelProvider extends AsynchronousChannelProvider {
    /**
     * Read and set only under the class lock in toPort, so concurrent first requests still create
     * a single default port.
     */
    private static QnxChannelPort defaultPort;

    @Override
    public AsynchronousChannelGroup openAsynchronousChannelGroup(int nThreads, ThreadFactory factory) throws IOException {
        return new QnxChannelPort(this, ThreadPool.create(nThreads, factory)).start();
    }
    @Override
    public AsynchronousChannelGroup openAsynchronousChannelGroup(ExecutorService executor, int initialSize) throws IOException {
        return new QnxChannelPort(this, ThreadPool.wrap(executor, initialSize)).start();
    }
    /**
     * Null selects the shared default port, a QnxChannelPort is used as it is, and any other group
     * type throws IllegalChannelGroupException.
     */
    private Port toPort(AsynchronousChannelGroup group) throws IOException {
        if (group == null) {
            synchronized (QnxAsynchronousChannelProvider.class) {
                // Made on first use, as a program may never use the default group.
                if (defaultPort == null) defaultPort = new QnxChannelPort(this, ThreadPool.getDefault()).start();
                return defaultPort;
            }
        }
        if (!(group instanceof QnxChannelPort)) throw new IllegalChannelGroupException();
        return (Port) group;
    }
    @Override
    public AsynchronousServerSocketChannel openAsynchronousServerSocketChannel(AsynchronousChannelGroup group) throws IOException {
        return new UnixAsynchronousServerSocketChannelImpl(toPort(group));
    }
    @Override
    public AsynchronousSocketChannel openAsynchronousSocketChannel(AsynchronousChannelGroup group) throws IOException {
        return new UnixAsynchronousSocketChannelImpl(toPort(group));
    }
}
