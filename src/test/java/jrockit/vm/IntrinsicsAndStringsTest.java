/*
 * Tests StringMaker, whose text and hash must match those of the equal String. It also tests
 * StringCoding after its default coders are switched, through a private method, between Latin-1,
 * windows-1252 and US-ASCII.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class IntrinsicsAndStringsTest {

	@Test
	void stringMakerBuildsAndHashesTheString() {
		StringMaker m = new StringMaker().append("ab", 3).append('c').append(true).append((Object) null)
			.append(" x", 2L, "y").append(1.5f);
		assertEquals("ab3ctruenull x2y1.5", m.toString());
		assertEquals("ab3ctruenull x2y1.5".hashCode(), m.hashCode());
	}

	/**
	 * makeDefaultCoders is private, so it is opened and invoked by reflection.
	 */
	private static void coders(String name) throws Exception {
		Method m = StringCoding.class.getDeclaredMethod("makeDefaultCoders", String.class);
		m.setAccessible(true);
		m.invoke(null, name);
	}

	@Test
	void stringCodingWithItsOwnCoders() throws Exception {
		char[] text = "a\u00e9\u20ac\u0100".toCharArray();
		coders("latin1");
		// Characters outside Latin-1, € and Ā, encode as '?'.
		assertArrayEquals(new byte[] { 'a', (byte) 0xe9, '?', '?' }, StringCoding.encode(text, 0, 4));
		// Latin-1 decodes every byte: 0x80 becomes U+0080.
		assertEquals("\u00e9\u0080", new String(StringCoding.decode(new byte[] { (byte) 0xe9, (byte) 0x80 }, 0, 2)));
		coders("windows-1252");
		assertArrayEquals(new byte[] { (byte) 0xe9, (byte) 0x80, '?' }, StringCoding.encode(text, 1, 3));
		// 0x80 is € in windows-1252; 0x81 has no mapping there and decodes to U+FFFD.
		assertEquals("\u20ac\ufffd", new String(StringCoding.decode(new byte[] { (byte) 0x80, (byte) 0x81 }, 0, 2)));
		coders("US-ASCII");
		assertArrayEquals(new byte[] { 'a', '?' }, StringCoding.encode(text, 0, 2));
		// 0xe9 is above ASCII and decodes to U+FFFD.
		assertEquals("a\ufffd", new String(StringCoding.decode(new byte[] { 'a', (byte) 0xe9 }, 0, 2)));
		coders(null);
	}
}
