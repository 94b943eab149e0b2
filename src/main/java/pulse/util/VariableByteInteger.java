package pulse.util;

import java.io.ByteArrayOutputStream;

/**
 * Variable-byte coding of int arrays. Each value is taken as an unsigned 32-bit number and written
 * in groups of 7 bits, most significant group first; the last byte of a value has its high bit
 * set. So 5 is one byte (0x85), 300 is two (0x02 0xAC), and -1 takes five bytes.
 */
public class VariableByteInteger 
{
	/**
	 * The code of -1, written after each post's topic list to end its record.
	 */
	public static final byte[] _delim = encode(new int[]{-1});
	
	public static byte[] encode(int[] values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(values.length * 2);
		byte[] groups = new byte[5];
		for (int v : values) {
			long n = v & 0xFFFFFFFFL;
			int len = 0;
			// collect the 7-bit groups from the lowest up, then write them highest first
			do {
				groups[len++] = (byte) (n & 0x7F);
				n >>>= 7;
			} while (n > 0);
			for (int i = len - 1; i > 0; i--) {
				out.write(groups[i]);
			}
			out.write(groups[0] | 0x80);
		}
		return out.toByteArray();
	}
	
	/**
	 * Trailing bytes of an unfinished value (no byte with the high bit set) are ignored.
	 */
	public static int[] decode(byte[] bytes) {
		int count = 0;
		for (byte b : bytes) {
			if ((b & 0x80) != 0) count++;
		}
		int[] out = new int[count];
		int idx = 0;
		int n = 0;
		for (byte b : bytes) {
			n = (n << 7) | (b & 0x7F);
			if ((b & 0x80) != 0) {
				out[idx++] = n;
				n = 0;
			}
		}
		return out;
	}
}
