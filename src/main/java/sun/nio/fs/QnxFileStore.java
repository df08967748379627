package sun.nio.fs;

import java.io.IOException;
import java.util.Arrays;

/**
 * Finds the mount entry of a file store by resolving the real path and climbing parent directories
 * while they stay on the same device.
 */
class QnxFileStore extends BsdFileStore {

    QnxFileStore(UnixPath file) throws IOException {
        super(file);
    }

    QnxFileStore(UnixFileSystem fs, UnixMountEntry entry) throws IOException {
        super(fs, entry);
    }

    @Override
    UnixMountEntry findMountEntry() throws IOException {
        UnixFileSystem fs = file().getFileSystem();

        UnixPath path = null;
        try {
            byte[] resolved = UnixNativeDispatcher.realpath(file());
            path = new UnixPath(fs, resolved);
        } catch (UnixException x) {
            x.rethrowAsIOException(file());
        }

        UnixPath parent = path.getParent();
        // Stops at the root or at the first parent on a different device, leaving path at the
        // highest directory on this device.
        while (parent != null) {
            UnixFileAttributes attrs = null;
            try {
                attrs = UnixFileAttributes.get(parent, true);
            } catch (UnixException x) {
                x.rethrowAsIOException(parent);
            }

            if (attrs.dev() != dev())
                break;

            path = parent;
            parent = parent.getParent();
        }

        byte[] mountPoint = path.asByteArray();
        // That directory's bytes must exactly equal an entry's dir, or the lookup fails.
        for (UnixMountEntry entry : fs.getMountEntries()) {
            if (Arrays.equals(mountPoint, entry.dir()))
                return entry;
        }

        throw new IOException("Mount point not found in fstab");
    }
}
