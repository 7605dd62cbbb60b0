/*
 * Calls JraSystem's private createZipOfFile by reflection and checks the archive it writes. The
 * paths array alternates a file path with the entry name to use for it.
 */
package jrockit.jra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JraSystemTest {

	@TempDir
	Path dir;

	/** The VM calls the private createZipOfFile. */
	private static Object zip(String[] paths, String zip) throws Exception {
		// The method is static, so it is invoked with a null receiver.
		Method m = JraSystem.class.getDeclaredMethod("createZipOfFile", String[].class, String.class);
		m.setAccessible(true);
		try {
			return m.invoke(null, paths, zip);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so tests see the method's own exception, such as
			// FileNotFoundException.
			throw (Exception) e.getCause();
		}
	}

	@Test
	void zipsFilesUnderTheNamedEntries() throws Exception {
		File a = Files.writeString(dir.resolve("a.txt"), "recording").toFile();
		File b = Files.writeString(dir.resolve("b.txt"), "").toFile();
		String zip = dir.resolve("out.zip").toString();
		// a is stored as "rec/a.xml". b has an empty entry name and is stored under its file name
		// b.txt. The call returns Boolean.TRUE, and the zip holds exactly these 2 entries.
		assertEquals(Boolean.TRUE, zip(new String[] { a.getPath(), "rec/a.xml", b.getPath(), "" }, zip));
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals("recording", new String(z.getInputStream(z.getEntry("rec/a.xml")).readAllBytes()));
			assertEquals(0, z.getEntry("b.txt").getSize());
			assertEquals(2, z.size());
		}
	}

	@Test
	void missingFileIsReported() {
		// A source file that does not exist makes the call throw FileNotFoundException.
		assertThrows(FileNotFoundException.class,
			() -> zip(new String[] { dir.resolve("none").toString(), "x" }, dir.resolve("o.zip").toString()));
	}
}
