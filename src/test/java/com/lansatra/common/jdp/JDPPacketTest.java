/*
 * Encodes discovery packets and decodes them again, checking that the full form keeps its version
 * and JMX flag, that the short form has neither, and that incomplete or malformed input is
 * refused.
 */
package com.lansatra.common.jdp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JDPPacketTest {

	@Test
	void announcementRoundTrips() {
		JDPPacket sent = new JDPPacket("host.example", 7091, "3.1", true);
		JDPPacket got = new JDPPacket(sent.encode());
		assertEquals("host.example", got.getAddress());
		assertEquals(7091, got.getPort());
		assertEquals("3.1", got.getVersion());
		assertTrue(got.supportsJMX());
	}

	@Test
	void shortFormLeavesVersionAndJmxUnknown() {
		JDPPacket got = new JDPPacket(new JDPPacket("host.example", 7091).encode());
		// Host and port joined by a colon.
		assertEquals("host.example:7091", got.getCanonicalName());
		assertThrows(UnsupportedOperationException.class, got::supportsJMX);
		assertThrows(UnsupportedOperationException.class, got::getVersion);
	}

	@Test
	void incompleteOrMalformedPacketsAreRefused() {
		// A packet with port 0 encodes to null.
		assertNull(new JDPPacket("host.example", 0).encode());
		assertFalse(new JDPPacket(new byte[] { 0, 3, '!', 'a', '!' }).isComplete());
		assertFalse(new JDPPacket(new byte[] { 1 }).isComplete());
	}
}
