/*
 * Tests VariableByteInteger on int arrays: round trips through encode and decode, the byte layout
 * of one value, and a record separator _delim that decodes to -1.
 */
package pulse.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class VariableByteIntegerTest {

	@Test
	public void roundTripsSmallLargeAndNegativeValues() {
		// The values sit at the 7-bit group edges (127 and 128, and 16384 = 2^14) and at the
		// extremes of int, including a negative one.
		int[] values = {0, 5, 127, 128, 300, 16384, Integer.MAX_VALUE, -1};
		assertArrayEquals(values, VariableByteInteger.decode(VariableByteInteger.encode(values)));
	}

	@Test
	public void lastByteOfAValueCarriesTheStopBit() {
		// 300 = 2 × 128 + 44. The high group 0x02 is written first, then 44 = 0x2C with the top
		// bit set, which is 0xAC and marks the value's last byte.
		assertArrayEquals(new byte[]{0x02, (byte) 0xAC}, VariableByteInteger.encode(new int[]{300}));
	}

	@Test
	public void delimiterDecodesToMinusOneBetweenRecords() {
		// Two encoded records joined by _delim decode as one array with -1 between their values.
		byte[] a = VariableByteInteger.encode(new int[]{168447, 5, 17});
		byte[] b = VariableByteInteger.encode(new int[]{168448, 99});
		byte[] all = new byte[a.length + VariableByteInteger._delim.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(VariableByteInteger._delim, 0, all, a.length, VariableByteInteger._delim.length);
		System.arraycopy(b, 0, all, a.length + VariableByteInteger._delim.length, b.length);
		assertArrayEquals(new int[]{168447, 5, 17, -1, 168448, 99}, VariableByteInteger.decode(all));
	}
}
