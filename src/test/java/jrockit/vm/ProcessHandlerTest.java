package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence check as the VM runs it: this VM reports a release build, so licensed components are refused. */
class ProcessHandlerTest {

	@TempDir
	Path dir;

	@Test
	void licensedComponentsAreRefused() throws Exception {
		// This VM reports a release build, so components are checked.
		assertTrue(ProcessHandler.isLicenseCheckNeeded());
		System.setProperty("jrockit.license.path", dir.toString());
		try {
			// With no file yet, the message carries the path where it is expected.
			String missing = ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA);
			String prefix = "The license file does not exist at: ";
			assertTrue(missing.startsWith(prefix));
			// The group must name the VM's product, read here from its private field.
			Field product = ProcessHandler.class.getDeclaredField("product");
			product.setAccessible(true);
			// a stray comment end before a later comment
			Files.writeString(Paths.get(missing.substring(prefix.length())), "-->\n<!-- JRA -->\n<license-group  product=\""
				+ product.get(null) + "\"  release=\"*\">\n<license component=\"JRA\" type=\"SDK\" expiration=\"never\""
				+ " ip=\"any\" units=\"unlimited\" signature=\"30A1F0C2D4E6B8A9\"/>\n</license-group>\n");
			// Everything else in the entry passes, so only the signature refuses it.
			assertTrue(ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA)
				.startsWith("JRA: license signature validation error!"));
		} finally {
			// Cleared so later tests do not see this directory.
			System.clearProperty("jrockit.license.path");
		}
	}
}
