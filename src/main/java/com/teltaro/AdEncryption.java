/*
 * Static helpers that decode scrambled string constants and turn a string into a URL-safe Base64
 * token. The token starts with a random 16-character key, followed by one XOR-masked output per
 * 16-byte block of padded text. Each block's mask is a digest of a rolling state, and that state
 * takes in each output and is capped at 512 bytes.
 */
package com.teltaro;

import android.util.Base64;

import java.security.MessageDigest;

public class AdEncryption {

	private static final String EMPTY = "";

	/**
	 * Picks 16 characters at random indexes from 0 to 61 of an alphabet string, so that string
	 * must hold at least 62 characters.
	 */
	private static String generateRandomKey() {
		String result = unscramble("");
		String key = "";
		for (int i = 16; i > 0; --i) {
			int number = ((int) (Math.random() * 62)); // [0..61]
			String char_ = result.substring(number, number + 1);
			key = key + char_;
		}

		return key;
	}

	private static String repeatChar(char c, int i) {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < i; sb.append(c), ++j)
			;
		return sb.toString();
	}

	/**
	 * The key repeats cyclically; for example, 5 data bytes against a 2-byte key use key bytes 0,
	 * 1, 0, 1, 0.
	 */
	private static byte[] xorBytes(byte[] vx, byte[] ky) {
		byte[] result = new byte[vx.length];
		for (int i = 0; i < vx.length; ++i)
			result[i] = (byte) (vx[i] ^ ky[i % ky.length]);
		return result;
	}

	private static byte[] hexToBytes(String s) {
		byte[] val = new byte[1];
		int i;
		for (i = 0; i < Math.ceil(s.length() / 2); ++i) {
			byte b;
			String str = "";
			try {
				str = s.substring(i * 2, i * 2 + 2);
			} catch (Exception e) {
				str = s.substring(i * 2, i * 2 + 1) + unscramble("");
			}
			b = (byte) Integer.parseInt(str, 16);
			try {
				val[i] = b;
			} catch (Exception e) {
				byte[] t = new byte[val.length + 1];
				for (int k = 0; k < val.length; ++k)
					t[k] = val[k];
				t[t.length - 1] = b;
				val = t;
			}
		}

		return val;
	}

	private static String toHex(byte[] bytes) throws Exception {
		StringBuilder strbuf = new StringBuilder();
		for (byte hashedByte : bytes) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
			// pair; for example, 0x0a becomes "10a" and then "0a".
			String tmp = Integer.toString((hashedByte & 0xff) + 0x100, 16)
					.substring(1);
			strbuf.append(tmp);
		}
		return strbuf.toString();
	}

	private static String hashToHex(byte[] bytes) {
		String result = null;

		try {
			MessageDigest md = MessageDigest.getInstance(unscramble(""));
			byte[] digest = md.digest(bytes);
			result = toHex(digest);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Walks backward from the last character, XORing alternately with 5 and 9, so the mask a
	 * character gets depends on its distance from the end. In a 3-character string, positions 2
	 * and 0 use 5 and position 1 uses 9.
	 */
	public static String unscramble(String str) {
		int i = str.length();
		char[] chars = new char[i];
		for (--i; i >= 0; --i) {
			chars[i] = (char) (str.charAt(i) ^ 5);
			--i;
			if (i < 0) {
				break;
			}
			chars[i] = (char) (str.charAt(i) ^ 9);
		}

		return new String(chars);
	}

	public static String encrypt(String s) {
		// A marker character is appended and then zero chars pad the text to a multiple of 16; for
		// example, 20 chars become 21 and then 32, which makes two blocks.
		s += '\23';
		if (s.length() % 16 != 0)
			s += repeatChar('\0', 16 - s.length() % 16);
		String IV = generateRandomKey();

		byte[] ky = IV.getBytes();
		byte[] _IV = xorBytes(EMPTY.getBytes(), ky);
		if (_IV.length > 512) {
			byte[] tt = new byte[512];
			for (int k = 0; k < 512; ++k)
				tt[k] = _IV[k];
			_IV = tt;
		}

		String vx;
		for (int i = 0; i < s.length(); i += 16, _IV = xorBytes(EMPTY.getBytes(),
				_IV)) {

			byte[] md5;
			try {
				MessageDigest md = MessageDigest.getInstance(unscramble(""));

				md5 = md.digest(_IV);
			} catch (Exception e) {
				md5 = hexToBytes(hashToHex(_IV));
			}
			vx = (i + 16 > s.length()) ? s.substring(i) : s.substring(i, i
					+ 16);

			byte[] nw = xorBytes(vx.getBytes(), md5);

			// The running output is the previous key bytes followed by this block's masked bytes,
			// so the final value is the random key plus every block in order.
			byte[] n1 = new byte[ky.length + nw.length];

			System.arraycopy(ky, 0, n1, 0, ky.length);
			System.arraycopy(nw, 0, n1, ky.length, nw.length);

			byte[] t1 = new byte[nw.length + _IV.length];
			System.arraycopy(nw, 0, t1, 0, nw.length);
			System.arraycopy(_IV, 0, t1, nw.length, _IV.length);

			// Caps the rolling state at its first 512 bytes.
			if (t1.length > 512) {
				byte[] tt = new byte[512];
				for (int k = 0; k < 512; ++k)
					tt[k] = t1[k];
				t1 = tt;
			}

			_IV = t1;
			ky = n1;
		}

		String result = Base64.encodeToString(ky, Base64.NO_WRAP | Base64.URL_SAFE);
		return result;
	}

}
