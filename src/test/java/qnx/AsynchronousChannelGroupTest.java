/*
 * Runs one fixed-pool group through socket I/O and task execution, then shuts it down. The test
 * checks that the group is a QnxChannelPort and that it handles connect, accept, a read issued
 * before any data, and a 32 MiB write that must wait for the peer. It also checks that a task
 * passed to the group as an Executor runs, and that after termination further tasks are rejected.
 */
package qnx;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;

class AsynchronousChannelGroupTest {
    @Test
    void groupRunsSocketIoAndTasksThenShutsDown() throws Exception {
        AsynchronousChannelGroup group = AsynchronousChannelGroup.withFixedThreadPool(16, Executors.defaultThreadFactory());
        assertEquals("sun.nio.ch.QnxChannelPort", group.getClass().getName());
        try (AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open(group)
                 .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             AsynchronousSocketChannel client = AsynchronousSocketChannel.open(group)) {
            client.connect(server.getLocalAddress()).get(10, SECONDS);
            try (AsynchronousSocketChannel peer = server.accept().get(10, SECONDS)) {
                // The read is issued while the socket is still empty, so it can complete only
                // after the next line writes.
                Future<Integer> read = client.read(ByteBuffer.allocate(1)); // nothing to read yet: waits
                peer.write(ByteBuffer.wrap(new byte[] {7})).get(10, SECONDS);
                assertEquals(1, read.get(10, SECONDS));

                // More than the socket buffers hold: the writes wait for room until the peer reads.
                ByteBuffer big = ByteBuffer.allocate(32 << 20);
                // The writes run on another pool because each get waits for buffer room; on this
                // thread the reading loop below would never start.
                Future<?> written = ForkJoinPool.commonPool().submit(() -> {
                    while (big.hasRemaining()) client.write(big).get();
                    return null;
                });
                ByteBuffer sink = ByteBuffer.allocate(1 << 20);
                // A read may return fewer bytes than sink holds, so the loop adds up counts until
                // total reaches 33,554,432 bytes, clearing sink each round.
                for (long total = 0; total < big.capacity(); sink.clear()) total += peer.read(sink).get(10, SECONDS);
                written.get(10, SECONDS);
            }
        }
        CountDownLatch ran = new CountDownLatch(1);
        ((Executor) group).execute(ran::countDown);
        assertTrue(ran.await(10, SECONDS));
        group.shutdown();
        assertTrue(group.awaitTermination(10, SECONDS));
        // After termination the group rejects new work with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> ((Executor) group).execute(() -> { }));
    }
}
