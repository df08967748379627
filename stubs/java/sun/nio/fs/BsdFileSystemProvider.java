/*
 * Stand-in for the BSD runtime's BsdFileSystemProvider, which Java 17 on Linux lacks: QnxFileSystemProvider
 * makes its own file system and file stores, so nothing is added to UnixFileSystemProvider.
 */
package sun.nio.fs;

public abstract class BsdFileSystemProvider extends UnixFileSystemProvider {
}
