/*
 * Checks the byte swap overloads, and direct memory reservations against a limit set from a system
 * property.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Byte swaps, and the accounting of direct memory. */
class MemoryTest {

	@Test
	void byteSwaps() {
		assertEquals(0x04030201, Memory.bswap(0x01020304));
		assertEquals((short) 0x0201, Memory.bswap((short) 0x0102));
		assertEquals('\u0201', Memory.bswap('\u0102'));
		assertEquals(0x0807060504030201L, Memory.ntoh(0x0102030405060708L));
		// Swapping a double twice restores it.
		assertEquals(1.25, Memory.bswap(Memory.bswap(1.25)));
		// 1f has the bits 0x3f800000, which reversed give 0x0000803f.
		assertEquals(Float.intBitsToFloat(0x0000803f), Memory.bswap(1f));
	}

	@Test
	void directMemoryIsAccountedAgainstItsLimit() {
		System.setProperty("jrockit.directmemory.max", "1000");
		long before = Memory.getReservedDirectMemory();
		Memory.reserveDirectMemory(600);
		// The test works relative to whatever was reserved before it started.
		assertEquals(before + 600, Memory.getReservedDirectMemory());
		// after a full collection and a pause there is still no room
		assertThrows(OutOfMemoryError.class, () -> Memory.reserveDirectMemory(600));
		Memory.unreserveDirectMemory(600);
		// With the 600 released, a reservation of the full 1000 succeeds.
		Memory.reserveDirectMemory(1000);
		Memory.unreserveDirectMemory(1000);
		assertEquals(before, Memory.getReservedDirectMemory());
	}
}
