/*
 * Checks the selector behind Selector.open. Only the socket that received data may be selected. A
 * socket whose descriptor is closed underneath it must leave keys() on the twelfth poll that
 * reports POLLNVAL, while a pipe source in the same state stays registered.
 */
package qnx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.util.Set;
import org.junit.jupiter.api.Test;
import sun.nio.ch.IOUtil;
import sun.nio.ch.SelChImpl;

class SelectorTest {
    /**
     * Registration requires non-blocking mode; read interest alone is enough for these tests.
     */
    private static SelectionKey register(SelectableChannel channel, Selector selector) throws IOException {
        return channel.configureBlocking(false).register(selector, SelectionKey.OP_READ);
    }

    @Test
    void selectsOnlyTheSocketWrittenTo() throws IOException {
        try (Selector selector = Selector.open();
             ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel a = SocketChannel.open(server.getLocalAddress()); SocketChannel peerA = server.accept();
             SocketChannel b = SocketChannel.open(server.getLocalAddress()); SocketChannel peerB = server.accept()) {
            assertEquals("sun.nio.ch.QnxSelectorImpl", selector.getClass().getName());
            register(a, selector);
            SelectionKey keyB = register(b, selector);
            peerB.write(ByteBuffer.wrap(new byte[] {1}));
            // The 10-second timeout caps the wait if no data arrives.
            selector.select(10_000);
            // Socket a got no data, so keyB must be the only selected key.
            assertEquals(Set.of(keyB), selector.selectedKeys());
            assertTrue(keyB.isReadable());
        }
    }

    @Test
    void socketWithInvalidFdIsDeregisteredOnTheTwelfthPollnval() throws IOException {
        try (Selector selector = Selector.open()) {
            // Both are left unclosed: their fd numbers may belong to something else by then.
            SocketChannel socket = SocketChannel.open();
            Pipe.SourceChannel pipe = Pipe.open().source();
            SelectionKey socketKey = register(socket, selector);
            SelectionKey pipeKey = register(pipe, selector);
            for (SelectableChannel channel : new SelectableChannel[] {socket, pipe})
                new FileInputStream(IOUtil.newFD(((SelChImpl) channel).getFDVal())).close();
            // Eleven POLLNVAL polls leave the socket key in place.
            for (int i = 0; i < 11; i++) selector.selectNow();
            assertTrue(selector.keys().contains(socketKey));
            // The twelfth poll removes the socket key, while the pipe key stays.
            selector.selectNow();
            assertFalse(selector.keys().contains(socketKey));
            assertTrue(selector.keys().contains(pipeKey));
        }
    }
}
