/*
 * Converts between char arrays and byte arrays using one default encoder and decoder pair, chosen
 * when the class initializes from the file.encoding property. The static encode and decode methods
 * only delegate to that pair, so each call uses whichever coders makeDefaultCoders installed last.
 * A charset name resolves first by exact match against three table-driven coders, then through a
 * one-step alias map onto those same names, and otherwise to generic coders that call
 * Access.lang(). If a generic coder finds its charset unsupported, it replaces the shared defaults
 * with ISO-8859-1 coders for all later calls.
 */
package jrockit.vm;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import sun.security.action.GetPropertyAction;

class StringCoding {

	/**
	 * Written by makeDefaultCoders, both at class initialization and again from the generic
	 * coders' fallback; both fields are replaced together only after both lookups succeed.
	 */
	private static StringEncoder defaultEncoder;
	private static StringDecoder defaultDecoder;

	static {
		// Passing null takes the charset from the file.encoding system property; an unavailable
		// charset throws InternalError here and fails class initialization.
		makeDefaultCoders(null);
	}
	
	private StringCoding() {
		// Disabled constructor
	}
	
	/**
	 * The table-driven implementations emit one byte per char and may stop early, returning a
	 * shorter array.
	 */
	private abstract static class StringEncoder {
		abstract byte[] encode(char[] in, int off, int len);
	}
	
	private abstract static class StringDecoder {
		abstract char[] decode(byte[] in, int off, int len);
	}
	  
	/**
	 * Returns the same array when it already has n elements, otherwise a truncated copy; the table
	 * encoders call it only when they stop at 0xfffe or 0xffff.
	 */
	private static byte[] trim(byte[] ba, int n) {
	    return (ba.length == n) ? ba : Arrays.copyOf(ba, n);
	  }

	private static char[] trim(char[] ca, int n) {
		return (ca.length == n) ? ca : Arrays.copyOf(ca, n);
	}
	
	static char[] decode(byte[] ba, int off, int len) {
		return defaultDecoder.decode(ba,off,len);
	}
	  
	static byte[] encode(char[] ca, int off, int len) {
		return defaultEncoder.encode(ca, off, len);
	}
	
	// Sets the default encoder and decoder for the given charset name,
	// or for file.encoding when no name is given.
	private static void makeDefaultCoders(String charsetName) {

		if (charsetName == null) {
			charsetName = AccessController.doPrivileged(
					new GetPropertyAction("file.encoding"));
		}
		
		StringDecoder d = null;
		StringEncoder e = null;
		
		// Both lookups run before either field is assigned, so a failure leaves the previous
		// defaults in place.
		d = StringCoding.getDecoder(charsetName);
		e = StringCoding.getEncoder(charsetName);
		
		if (e == null || d == null) {
			throw new InternalError(charsetName + " not available");
		}
		defaultEncoder = e;
		defaultDecoder = d;
	}
	
	/**
	 * Built lazily on first lookup under the class lock, and checked again inside the block so
	 * only one thread fills it. Keys match case-sensitively, so "latin1" resolves but "LATIN1"
	 * falls through to the generic coders.
	 */
	private static HashMap quickAliases;
	
	private static String getAlias(String csn) {
		
		if (quickAliases == null) {
			synchronized (StringCoding.class) {
				if (quickAliases == null) {
					quickAliases = new HashMap<String, String>();
					quickAliases.put("MS1252", "Cp1252");
					quickAliases.put("windows-1252", "Cp1252");
					quickAliases.put("iso-ir-100", "8859_1");
					quickAliases.put("ISO_8859-1", "8859_1");
					quickAliases.put("latin1", "8859_1");
					quickAliases.put("l1", "8859_1");
					quickAliases.put("IBM819", "8859_1");
					quickAliases.put("cp819", "8859_1");
					quickAliases.put("csISOLatin1", "8859_1");
					quickAliases.put("819", "8859_1");
					quickAliases.put("IBM-819", "8859_1");
					quickAliases.put("ISO8859_1", "8859_1");
					quickAliases.put("ISO_8859-1:1987", "8859_1");
					quickAliases.put("ISO_8859_1", "8859_1");
					quickAliases.put("8859_1", "8859_1");
					quickAliases.put("ISO8859-1", "8859_1");
					quickAliases.put("ISO-8859-1", "8859_1");
					quickAliases.put("iso-ir-6","US_ASCII");
					quickAliases.put("ANSI_X3.4-1986","US_ASCII");
					quickAliases.put("ISO_646.irv:1991","US_ASCII");
					quickAliases.put("ASCII","US_ASCII");
					quickAliases.put("ISO646-US","US_ASCII");
					quickAliases.put("us","US_ASCII");
					quickAliases.put("IBM367","US_ASCII");
					quickAliases.put("cp367","US_ASCII");
					quickAliases.put("csASCII","US_ASCII");
					quickAliases.put("US-ASCII","US_ASCII");
					quickAliases.put("646","US_ASCII");
					quickAliases.put("iso_646.irv:1983","US_ASCII");
					quickAliases.put("ANSI_X3.4-1968","US_ASCII");
				}
			}
		}
		// A null result for an unknown name tells getEncoder and getDecoder to use the generic
		// coders.
		return (String) quickAliases.get(csn);
	}

	private static StringEncoder getEncoder(String csn) {

		// Map well known encodings onto specific encoders, resolve
		// aliases, and fall back to the generic charset encoder.

		if (csn.equals("Cp1252")) return new MS1252SE();
		if (csn.equals("8859_1")) return new ISO8859_1SE();
		if (csn.equals("US_ASCII")) return new USASCIISE();

		String charset = getAlias(csn);
		// Every alias value is one of the three names matched above, so this recursion ends after
		// one step, e.g. "latin1" to "8859_1" to ISO8859_1SE.
		if (charset != null) return getEncoder(charset);
		
		// Any other name gets a generic encoder, even one the platform cannot support; that only
		// shows when encode runs.
		return new DefaultEncoder(csn);
	}
	
	private static StringDecoder getDecoder(String csn) {
		
		// Map well known encodings onto specific decoders, resolve
		// aliases, and fall back to the generic charset decoder.

		if (csn.equals("Cp1252")) return new MS1252SD();
		if (csn.equals("8859_1")) return new ISO8859_1SD();
		if (csn.equals("US_ASCII")) return new USASCIISD();

		String charset = getAlias(csn);
		if (charset != null) return getDecoder(charset);

		return new DefaultDecoder(csn);
	}
	

	static class DefaultEncoder extends StringEncoder {
		
		private String csn;
		public DefaultEncoder(String csn) {
			this.csn = csn;
		}
		
    	byte[] encode(char[] ca, int off, int len) {
    		try {
				return Access.lang().stringCodingDefaultEncode(csn, ca,off,len);
			} catch (UnsupportedEncodingException e) {
				// The charset was rejected at encoding time, so the shared defaults switch to
				// ISO-8859-1 for later calls, and this call is redone with the overload that takes
				// no charset name.
				makeDefaultCoders("ISO-8859-1");
				return Access.lang().stringCodingDefaultEncode(ca,off,len);
			}
    	}
    }
    
    static class DefaultDecoder extends StringDecoder {
    	
    	private String csn;
    	public DefaultDecoder(String csn) {
    		this.csn = csn;
    	}

    	char[] decode(byte[] ba, int off, int len) { 		
    		try {
				return Access.lang().stringCodingDefaultDecode(csn, ba,off,len);
			} catch (UnsupportedEncodingException e) {
				// Same fallback as DefaultEncoder: later calls use ISO-8859-1 coders, and this
				// call is redone without a charset name.
				makeDefaultCoders("ISO-8859-1");
				return Access.lang().stringCodingDefaultDecode(ba,off,len);
			}

    	}
    }
    
    static class MS1252SE extends StringEncoder {
    	byte[] encode(char[] ca, int off, int len) { 
    		// One output byte per input char; the array stays at len unless a noncharacter ends
    		// the loop.
    		byte[] ba = new byte[len];
    		
    		char c;
    		//
    		// Characters outside the Cp1252 range become '?'; a noncharacter
    		// (0xfffe, 0xffff) ends the encoding after its '?'.
    		//
    		int iba = 0;
    		for (int i = off; i < off + len; i++) {
    			c = ca[i];
    			// Chars below 0x80 and from 0xA0 to 0xFF encode to their own value; only 0x80 to
    			// 0x9F and chars above 0xFF reach the switch.
    			if ((c < 0x80) || (c >= 0xA0 && c < 0x100)) ba[iba] = (byte)c;
    			else {
    				switch(c) {
    				case 0x20ac : ba[iba] = (byte) 0x80; break;
    				case 0x201a : ba[iba] = (byte) 0x82; break;
    				case 0x0192 : ba[iba] = (byte) 0x83; break;
    				case 0x201e : ba[iba] = (byte) 0x84; break;
    				case 0x2026 : ba[iba] = (byte) 0x85; break;
    				case 0x2020 : ba[iba] = (byte) 0x86; break;
    				case 0x2021 : ba[iba] = (byte) 0x87; break;
    				case 0x02c6 : ba[iba] = (byte) 0x88; break;
    				case 0x2030 : ba[iba] = (byte) 0x89; break;
    				case 0x0160 : ba[iba] = (byte) 0x8a; break;
    				case 0x2039 : ba[iba] = (byte) 0x8b; break;
    				case 0x0152 : ba[iba] = (byte) 0x8c; break;
    				case 0x017d : ba[iba] = (byte) 0x8e; break;
    				case 0x2018 : ba[iba] = (byte) 0x91; break;
    				case 0x2019 : ba[iba] = (byte) 0x92; break;
    				case 0x201c : ba[iba] = (byte) 0x93; break;
    				case 0x201d : ba[iba] = (byte) 0x94; break;
    				case 0x2022 : ba[iba] = (byte) 0x95; break;
    				case 0x2013 : ba[iba] = (byte) 0x96; break;
    				case 0x2014 : ba[iba] = (byte) 0x97; break;
    				case 0x02dc : ba[iba] = (byte) 0x98; break;
    				case 0x2122 : ba[iba] = (byte) 0x99; break;
    				case 0x0161 : ba[iba] = (byte) 0x9a; break;
    				case 0x203a : ba[iba] = (byte) 0x9b; break;
    				case 0x0153 : ba[iba] = (byte) 0x9c; break;
    				case 0x017e : ba[iba] = (byte) 0x9e; break;
    				case 0x0178 : ba[iba] = (byte) 0x9f; break;
    				case 0xfffe :
    				case 0xffff :
    					ba[iba] = '?';
    					return trim(ba,iba+1);
    				// Any char without a case, including 0x80 to 0x9F themselves, becomes '?'.
    				default: ba[iba] = '?';
    				}
    			}
    			iba++;
    		}
    		return ba;
    	}
    }

	private static class MS1252SD extends StringDecoder {
		/**
		 * Indexed by byte value minus 0x80, for bytes 0x80 through 0x9F.
		 */
		private static final char[] cp1252c1chars =("\u20ac\ufffd\u201a\u0192\u201e\u2026\u2020\u2021" +
                "\u02c6\u2030\u0160\u2039\u0152\ufffd\u017d\ufffd" +
                "\ufffd\u2018\u2019\u201c\u201d\u2022\u2013\u2014" +
                "\u02dc\u2122\u0161\u203a\u0153\ufffd\u017e\u0178").toCharArray();   
		
		char[] decode(byte[] ba, int off, int len) { 

			char[] ca = new char[len];

			char c;
    		int ica = 0;
    		int lim = off + len;        	
    		for (int i = off; i < lim; i++) {
    			// Masking with 0xff turns the signed byte into 0..255 before the range check.
    			c = (char)(ba[i] & 0xff);
    			// For byte 0x85 the lookup reads index 5; bytes outside 0x80 to 0x9F decode to the
    			// char with the same value.
    			if (c >= 0x80 && c <= 0x9F) ca[ica] = cp1252c1chars[c-0x80];
    			else ca[ica] = c;
    			ica++;
    		}
    		return ca;
    	}
	};

	static  class ISO8859_1SE extends StringEncoder { 	
    	byte[] encode(char[] ca, int off, int len) { 
    		
    		byte[] ba = new byte[len];
    		
    		int iba = 0;
    		int lim = off+len;
    		for (int i = off; i < lim; i++) {
    			char c = ca[i];
    			if (c < 0x100) ba[iba] = (byte)c;
    			else if (c >= 0xfffe) {
    				ba[iba] = '?';
    				// A char of 0xfffe or 0xffff ends encoding after its '?', returning a
    				// shortened array.
    				return trim(ba,iba+1);
    			}
    			else ba[iba] = '?';
    			iba++;
    		}
    		return ba;
    	}
    }
	
	static class ISO8859_1SD extends StringDecoder {      	
		
		char[] decode(byte[] ba, int off, int len) { 

			char[] ca = new char[len];

			int ica = 0;
    		int lim = off + len;        	
    		for (int i = off; i < lim; i++) {
    			// Each byte zero-extends to a char, so byte 0xFF gives U+00FF and the result
    			// always has len chars.
    			ca[ica++] = (char)(ba[i] & 0xff);
    		}
    		return ca;
    	}

    }
	
	private static class USASCIISE extends StringEncoder {
		byte[] encode(char[] ca, int off, int len) { 
    		
    		byte[] ba = new byte[len];
    		
    		int iba = 0;
    		int lim = off+len;
    		for (int i = off; i < lim; i++) {
    			char c = ca[i];
    			// Only 7-bit chars pass through; others become '?', and 0xfffe or 0xffff ends the
    			// output as in the other table encoders.
    			if (c < 0x80) ba[iba] = (byte)c;
    			else if (c >= 0xfffe) {
    				ba[iba] = '?';
    				return trim(ba,iba+1);
    			}
    			else ba[iba] = '?';
    			iba++;
    		}
    		return ba;
		}
	}
	
	private static class USASCIISD extends StringDecoder {     	
		char[] decode(byte[] ba, int off, int len) { 

			char[] ca = new char[len];

			byte b;
    		int ica = 0;
    		int lim = off + len;        	
    		for (int i = off; i < lim; i++) {
    			b = ba[i];
    			// A negative byte has its high bit set and decodes to U+FFFD; for example 0xC3
    			// gives U+FFFD.
    			if (b >= 0) ca[ica] = (char)b;
    			else ca[ica] = 0xfffd;
    			ica++;
    		}
    		return ca;
    	}
    }

}
