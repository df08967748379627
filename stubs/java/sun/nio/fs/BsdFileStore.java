/*
 * Stand-in for the BSD runtime's BsdFileStore, which Java 17 on Linux lacks: only the constructors that
 * QnxFileStore calls; QnxFileStore finds its own mount entry.
 */
package sun.nio.fs;

import java.io.IOException;

abstract class BsdFileStore extends UnixFileStore {

    BsdFileStore(UnixPath file) throws IOException {
        super(file);
    }

    BsdFileStore(UnixFileSystem fs, UnixMountEntry entry) throws IOException {
        super(fs, entry);
    }
}
