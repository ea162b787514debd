/*
 * Checks that AdEncryption.unscramble XORs characters with a key cycling from the end, and that
 * applying it twice returns the input.
 */
package com.teltaro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdEncryptionTest {

	@Test
	public void unscrambleXorsFromTheEndAndUndoesItself() {
		// from the last character back: ^5, ^9, ^5 ...
		assertEquals("hg", AdEncryption.unscramble("ab"));
		// Traced: b^5 is g, a^9 is h, a^5 is d.
		assertEquals("dhg", AdEncryption.unscramble("aab"));
		String text = "landing page 42";
		assertEquals(text, AdEncryption.unscramble(AdEncryption.unscramble(text)));
	}
}
