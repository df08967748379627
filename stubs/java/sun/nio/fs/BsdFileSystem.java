/*
 * Stand-in for the BSD runtime's BsdFileSystem, which Java 17 on Linux lacks: Linux's mount table serves
 * where BSD would use getfsstat.
 */
package sun.nio.fs;

class BsdFileSystem extends LinuxFileSystem {

    BsdFileSystem(UnixFileSystemProvider provider, String dir) {
        super(provider, dir);
    }
}
