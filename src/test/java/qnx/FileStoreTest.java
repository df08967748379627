/*
 * Checks stores seen through the QNX file system against the default file system. A path must give
 * the same store name and type in both, including a path reached through a symlink into another
 * mount. A missing path must throw NoSuchFileException, and every store that getFileStores lists
 * must be a QnxFileStore.
 */
package qnx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.*;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sun.nio.fs.QnxFileSystemProvider;

class FileStoreTest {
    private final FileSystem qnx = new QnxFileSystemProvider().getFileSystem(URI.create("file:///"));

    /**
     * Name and type are joined into one string, so a single assertion reports both when they
     * differ.
     */
    private void assertSameStoreAsTheMachine(Path path) throws IOException {
        FileStore expected = Files.getFileStore(path);
        FileStore actual = Files.getFileStore(qnx.getPath(path.toString()));
        assertEquals(expected.name() + " " + expected.type(), actual.name() + " " + actual.type());
    }

    @Test
    void storeOfAPathIsTheMountItLiesOn(@TempDir Path dir) throws IOException {
        assertSameStoreAsTheMachine(dir);
        // Through a symlink into another mount: the path is resolved before the climb.
        assertSameStoreAsTheMachine(Files.createSymbolicLink(dir.resolve("proc"), Path.of("/proc/self")));
    }

    @Test
    void missingPathHasNoStore() {
        assertThrows(NoSuchFileException.class, () -> Files.getFileStore(qnx.getPath("/no/such/path")));
    }

    @Test
    void listedStoresAreQnxStores() {
        Set<String> classes = new HashSet<>();
        for (FileStore store : qnx.getFileStores()) classes.add(store.getClass().getName());
        assertEquals(Set.of("sun.nio.fs.QnxFileStore"), classes);
    }
}
