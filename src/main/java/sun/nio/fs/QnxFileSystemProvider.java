package sun.nio.fs;

import java.io.IOException;

/**
 * Makes the BSD-based provider create QnxFileSystem instances and QnxFileStore stores for paths.
 */
public class QnxFileSystemProvider extends BsdFileSystemProvider {

    @Override
    QnxFileSystem newFileSystem(String dir) {
        return new QnxFileSystem(this, dir);
    }

    @Override
    QnxFileStore getFileStore(UnixPath path) throws IOException {
        return new QnxFileStore(path);
    }
}
