package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Raw memory at int addresses, and the accounting of direct memory. */
class MemoryTest {

	@Test
	void rawMemoryOfEveryType() {
		int a = Memory.allocateMemory(64);
		Memory.setLong(a, 0x0102030405060708L);
		assertEquals(0x08, Memory.getByte(a));
		assertEquals(0x0708, Memory.getShort(a, 0));
		assertEquals(0x05060708, Memory.getInt(a, 0));
		Memory.setInt(a, 8, -1);
		assertEquals(255, Memory.getUByte(a, 9));
		Memory.setChar(a, 12, 'x');
		assertEquals('x', Memory.getChar(a + 12));
		Memory.setDouble(a, 16, 2.5);
		assertEquals(2.5, Memory.getDouble(a + 16));
		Memory.setFloat(a + 24, -1.5f);
		assertEquals(-1.5f, Memory.getFloat(a, 24));
		Memory.setBoolean(a, 28, true);
		assertTrue(Memory.getBoolean(a + 28));
		Memory.setIntVolatile(a + 32, 7);
		assertEquals(7, Memory.getIntVolatile(a + 32));
		Memory.setLongVolatile(a + 40, 1L << 33);
		assertEquals(1L << 33, Memory.getLongVolatile(a + 40));
		assertEquals(7, Memory.cas(a, 32, 7, 8));
		assertEquals(8, Memory.cas(a, 32, 7, 9));
		assertEquals(1L << 33, Memory.cas(a, 40, 1L << 33, 5L));
		assertEquals(5L, Memory.getLong(a + 40));

		// a reference kept in raw memory is the object's address
		String s = "kept";
		Memory.setAddress(a, 48, s);
		assertEquals(Memory.objectAsAddress(s), Memory.getAddress(a + 48));
		assertSame(s, Memory.getObject(a + 48));

		// destination first, and the fill byte before the count, as their callers pass them
		Memory.copyMemory(a + 56, a, 8);
		assertEquals(0x0102030405060708L, Memory.getLong(a, 56));
		Memory.setMemory(a, 0x7f, 4);
		assertEquals(0x7f7f7f7f, Memory.getInt(a));
		byte[] array = new byte[8];
		Memory.copyMemory(Memory.getArrayData(array, 2), a, 4);
		assertArrayEquals(new byte[] { 0, 0, 0x7f, 0x7f, 0x7f, 0x7f, 0, 0 }, array);
		assertEquals(8, Memory.getArrayLength(array));

		int b = Memory.reallocateMemory(a, 128);
		assertEquals(0x7f7f7f7f, Memory.getInt(b));
		Memory.setLong(b, 120, -1L);
		Memory.freeMemory(b);
		assertTrue(Memory.pageSize() > 0);
	}

	@Test
	void byteSwaps() {
		assertEquals(0x04030201, Memory.bswap(0x01020304));
		assertEquals((short) 0x0201, Memory.bswap((short) 0x0102));
		assertEquals('\u0201', Memory.bswap('\u0102'));
		assertEquals(0x0807060504030201L, Memory.ntoh(0x0102030405060708L));
		assertEquals(1.25, Memory.bswap(Memory.bswap(1.25)));
		assertEquals(Float.intBitsToFloat(0x0000803f), Memory.bswap(1f));
	}

	@Test
	void directMemoryIsAccountedAgainstItsLimit() {
		System.setProperty("jrockit.directmemory.max", "1000");
		long before = Memory.getReservedDirectMemory();
		Memory.reserveDirectMemory(600);
		assertEquals(before + 600, Memory.getReservedDirectMemory());
		// after a full collection and a pause there is still no room
		assertThrows(OutOfMemoryError.class, () -> Memory.reserveDirectMemory(600));
		Memory.unreserveDirectMemory(600);
		Memory.reserveDirectMemory(1000);
		Memory.unreserveDirectMemory(1000);
		assertEquals(before, Memory.getReservedDirectMemory());
	}
}
