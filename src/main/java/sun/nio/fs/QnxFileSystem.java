package sun.nio.fs;

import java.io.IOException;
import java.nio.file.FileStore;

/**
 * This file system differs from its BSD parent only in the file store type it builds.
 */
class QnxFileSystem extends BsdFileSystem {

    QnxFileSystem(UnixFileSystemProvider provider, String dir) {
        super(provider, dir);
    }

    @Override
    FileStore getFileStore(UnixMountEntry entry) throws IOException {
        // The listed stores are QNX stores, built from their mount entries.
        return new QnxFileStore(this, entry);
    }
}
