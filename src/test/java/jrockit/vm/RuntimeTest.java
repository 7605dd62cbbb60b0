package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RuntimeTest {

	@Test
	void reportsThisPlatformAndLoad() {
		assertTrue(Runtime.isJDK15OrBetter());
		assertFalse(Runtime.isJDK15());
		assertTrue(Runtime.isUnix());
		double[] load = new double[3];
		assertEquals(2, Runtime.getLoadAverage(load, 2));
		assertTrue(load[0] >= 0 && load[2] == 0);
	}
}
