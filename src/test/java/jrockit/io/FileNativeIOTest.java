/*
 * Checks FileNativeIO's reads and writes on the descriptors of ordinary file streams: a short
 * read, end of file, a range check, an appending write and a closed descriptor.
 */
package jrockit.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileNativeIOTest {

    @TempDir
    Path dir;

    @Test
    void readsToEndAndAppends() throws IOException {
        Path file = Files.writeString(dir.resolve("f"), "abcdef");
        // Asking for 8 bytes at offset 2 of a 10-byte buffer from a 6-byte file returns 6, stored
        // in b[2..7].
        byte[] b = new byte[10];
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            assertEquals(6, FileNativeIO.readBytes(in.getFD(), b, 2, 8));
            assertEquals("abcdef", new String(b, 2, 6));
            // At end of file the read returns -1.
            assertEquals(-1, FileNativeIO.readBytes(in.getFD(), b, 0, 10));
            // Bounds are checked before the zero-length return, also when offset + length overflows.
            assertThrows(IndexOutOfBoundsException.class, () -> FileNativeIO.readBytes(in.getFD(), b, Integer.MAX_VALUE, 1));
        }
        try (FileOutputStream out = new FileOutputStream(file.toFile(), true)) {
            // Writes 3 bytes from offset 1 of "-xyz-", which is "xyz", on a stream opened for
            // appending.
            FileNativeIO.writeBytes(out.getFD(), "-xyz-".getBytes(), 1, 3, true);
        }
        assertEquals("abcdefxyz", Files.readString(file));
        // getFD still returns the descriptor object after close, but reading through it throws
        // IOException.
        FileInputStream closed = new FileInputStream(file.toFile());
        closed.close();
        assertThrows(IOException.class, () -> FileNativeIO.readBytes(closed.getFD(), b, 0, 1));
    }
}
