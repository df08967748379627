/*
 * Prints the file store that the QNX file system reports for the path in args[0], then echoes
 * args[1] over loopback twice. The first echo uses asynchronous channels opened with no group, so
 * they share the provider's default group. The second echo uses a blocking sender and a
 * non-blocking receiver that waits under a selector. The run ends with a call to
 * com.lanmeno.System.startupCompleted.
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.file.Files;
import sun.nio.fs.QnxFileSystemProvider;

/** Usage: Host <path> <message> */
public class Host {
    public static void main(String[] args) throws Exception {
        // The path comes from the QNX provider's file system rather than the default one, so its
        // own store lookup runs; a missing path throws NoSuchFileException.
        System.out.println("file store: " + Files.getFileStore(new QnxFileSystemProvider().getFileSystem(URI.create("file:///")).getPath(args[0])));
        // Port 0 lets the system choose a free port, and each server below binds to its own one.
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // One 1024-byte buffer serves both echoes, so a single read takes in at most 1024 bytes of
        // the message.
        ByteBuffer buffer = ByteBuffer.allocate(1024);

        // No group given: the default QnxChannelPort.
        try (AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open().bind(loopback);
             AsynchronousSocketChannel client = AsynchronousSocketChannel.open()) {
            client.connect(server.getLocalAddress()).get();
            try (AsynchronousSocketChannel peer = server.accept().get()) {
                client.write(ByteBuffer.wrap(args[1].getBytes())).get();
                peer.read(buffer).get();
                // The flip limits the write to the bytes just read and starts it at position 0.
                peer.write(buffer.flip()).get();
                // The clear lets the reply overwrite the buffer from 0, so position then gives the
                // echoed length used on the next line.
                client.read(buffer.clear()).get();
                System.out.println("echoed: " + new String(buffer.array(), 0, buffer.position()));
            }
        }

        try (Selector selector = Selector.open(); ServerSocketChannel server = ServerSocketChannel.open().bind(loopback);
             SocketChannel sender = SocketChannel.open(server.getLocalAddress()); SocketChannel receiver = server.accept()) {
            // A channel must be non-blocking before it is registered, or register throws
            // IllegalBlockingModeException.
            receiver.configureBlocking(false).register(selector, SelectionKey.OP_READ);
            sender.write(ByteBuffer.wrap(args[1].getBytes()));
            // The receiver holds the only key, so this select returns once the sent bytes arrive.
            selector.select();
            receiver.read(buffer.clear());
            System.out.println(selector.getClass().getSimpleName() + " selected: " + new String(buffer.array(), 0, buffer.position()));
        }
        com.lanmeno.System.startupCompleted();
    }
}
