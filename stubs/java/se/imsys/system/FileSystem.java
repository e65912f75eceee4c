/*
 * Stand-in for the board platform's se.imsys.system.FileSystem. On the board the flash file
 * system keeps a write cache; here the operating system does, and a sync has nothing to add.
 */
package se.imsys.system;

import java.io.IOException;

public class FileSystem {
    /** Writes the file system's cache to flash. */
    public static void syncCache() throws IOException {
    }
}
