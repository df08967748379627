/*
 * Runs an asynchronous-channel completion port on a native message channel. Handler threads share
 * one token queue, and whichever thread takes NEED_TO_POLL blocks receiving native messages, turns
 * each into a channel event, and re-queues the token so another thread polls next. startPoll arms
 * per-fd notifications, executeOnHandlerTask queues a task and wakes the receiver, and
 * shutdownHandlerTasks queues one shutdown token per thread. The native channel is closed once,
 * either at once when there are no threads or by the last thread to exit after shutdown.
 */
package sun.nio.ch;

import java.io.IOException;
import java.nio.channels.spi.AsynchronousChannelProvider;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

final class QnxChannelPort extends Port {
    static {
        IOUtil.load();
    }

    private int coid;
    private int chid;
    private boolean closed;
    private final LinkedBlockingQueue<Event> queue;

    QnxChannelPort(AsynchronousChannelProvider asynchronousChannelProvider, ThreadPool threadPool) throws IOException {
        super(asynchronousChannelProvider, threadPool);
        chid = QnxChannel.createChannel();
        coid = QnxChannel.attach(chid);
        // Unbounded, as shutdown queues one token for each handler thread.
        queue = new LinkedBlockingQueue<>();
        // The single initial NEED_TO_POLL token means only one handler thread is ever blocked in
        // msgReceive at a time.
        queue.offer(NEED_TO_POLL);
    }
    QnxChannelPort start() {
        startThreads(new EventHandlerTask()); return this;
    }
    private void implClose() {
        synchronized (this) {
            // The closed flag is set under the lock so the native close runs at most once, even if
            // shutdown and the last thread exit race.
            if (closed) return; else closed = true;
        }
        QnxChannel.close(coid, chid);
    }
    private void wakeup() {
        try {
            QnxChannel.interrupt(coid);
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }
    @Override
    void executeOnHandlerTask(Runnable runnable) {
        synchronized (this) {
            // Checking closed and queuing the task under the same lock stops a task from being
            // accepted after implClose has run.
            if (closed) throw new RejectedExecutionException();
            offerTask(runnable);
            wakeup();
        }
    }
    @Override
    void shutdownHandlerTasks() {
        int i = threadCount();
        if (i == 0) {
            implClose();
        } else {
            while (i-- > 0) queue.offer(EXECUTE_TASK_OR_SHUTDOWN);
            wakeup();
        }
    }
    @Override
    void startPoll(int fd, int events) {
        int rv = 0;
        // POLLIN is armed first, and POLLOUT only if that succeeded; any nonzero result becomes an
        // InternalError.
        if ((events & Net.POLLIN) > 0) rv = QnxChannel.ionotify(fd, QnxChannel.EV_RD, coid);
        if (rv == 0 && (events & Net.POLLOUT) > 0) rv = QnxChannel.ionotify(fd, QnxChannel.EV_WR, coid);
        if (rv != 0) throw new InternalError("ionotify failed: " + rv);
    }
    static class Event {
        final PollableChannel channel;
        final int events;
        Event(PollableChannel channel, int events) {
            this.channel = channel;
            this.events = events;
        }
        PollableChannel channel() { return this.channel; }
        int events() { return this.events; }
    }
    /**
     * Per-instance sentinels matched by identity (==), never by their null channel or zero events.
     */
    private final Event NEED_TO_POLL = new Event(null, 0);
    private final Event EXECUTE_TASK_OR_SHUTDOWN = new Event(null, 0);
    private class EventHandlerTask implements Runnable {
        private Event getEvent(long msg) {
            // The fd is the low 31 bits and the event the high 32; for example 0x0000000200000007
            // gives fd 7 and EV_WR, which becomes POLLOUT.
            int fd = (int) (msg & 0x7fffffff);
            int ev = (int) (msg >> 32);
            if (ev == QnxChannel.EV_KILL) return EXECUTE_TASK_OR_SHUTDOWN;
            Event event = null;
            fdToChannelLock.readLock().lock();
            try {
                PollableChannel channel = fdToChannel.get(fd);
                if (channel != null) {
                    int e = 0;
                    // Event codes other than EV_RD or EV_WR give an event with 0 ops.
                    if (ev == QnxChannel.EV_RD) e = Net.POLLIN; else if (ev == QnxChannel.EV_WR) e = Net.POLLOUT;
                    event = new Event(channel, e);
                }
            } finally {
                fdToChannelLock.readLock().unlock();
            }
            return event;
        }
        private Event poll() throws IOException {
            try {
                Event event;
                do {
                    long msg = QnxChannel.msgReceive(chid);
                    event = getEvent(msg);
                } while (event == null); // filtered out
                return event;
            } finally {
                // Re-queued even if msgReceive throws, so another thread can take over polling.
                queue.offer(NEED_TO_POLL);
            }
        }
        @Override
        public void run() {
            Invoker.GroupAndInvokeCount myGroupAndInvokeCount = Invoker.getGroupAndInvokeCount();
            final boolean isPooledThread = (myGroupAndInvokeCount != null);
            boolean replaceMe = false;
            Event ev;
            try {
                for (;;) {
                    if (isPooledThread) {
                        myGroupAndInvokeCount.resetInvokeCount();
                    }
                    replaceMe = false;
                    try {
                        ev = queue.take();
                        if (ev == NEED_TO_POLL) {
                            try {
                                ev = poll();
                            } catch (IOException x) {
                                // A receive failure ends only this thread; the finally block still
                                // reports its exit.
                                x.printStackTrace(); return;
                            }
                        }
                    } catch (InterruptedException x) {
                        continue;
                    }
                    if (ev == EXECUTE_TASK_OR_SHUTDOWN) {
                        Runnable task = pollTask();
                        if (task == null) return;
                        // Set before running the task so that, if it throws, threadExit is asked
                        // to replace this thread.
                        replaceMe = true;
                        task.run();
                    } else {
                        try {
                            ev.channel().onEvent(ev.events(), isPooledThread);
                        } catch (Error x) {
                            replaceMe = true;
                            throw x;
                        } catch (RuntimeException x) {
                            replaceMe = true;
                            throw x;
                        }
                    }
                }
            } finally {
                // The last thread to exit after shutdown closes the native channel.
                if (threadExit(this, replaceMe) == 0 && isShutdown()) QnxChannelPort.this.implClose();
            }
        }
    }
}
