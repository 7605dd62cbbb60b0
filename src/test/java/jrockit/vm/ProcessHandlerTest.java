package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence check as the VM runs it: this VM reports a release build, so licensed components are refused. */
class ProcessHandlerTest {

	@TempDir
	Path dir;

	@Test
	void licensedComponentsAreRefused() throws Exception {
		assertTrue(ProcessHandler.isLicenseCheckNeeded());
		System.setProperty("jrockit.license.path", dir.toString());
		try {
			assertTrue(ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA)
				.startsWith("The license file does not exist at: "));
			Files.writeString(dir.resolve("license.bea"), "<license-group  product=\"JRockit\"  release=\"*\">\n"
				+ "<license component=\"JRA\" type=\"SDK\" expiration=\"never\" ip=\"any\" units=\"unlimited\""
				+ " signature=\"30A1F0C2D4E6B8A9\"/>\n</license-group>\n");
			assertTrue(ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA)
				.startsWith("JRA: license signature validation error!"));
		} finally {
			System.clearProperty("jrockit.license.path");
		}
	}
}
