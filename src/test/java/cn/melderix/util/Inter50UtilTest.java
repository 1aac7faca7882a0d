/*
 * Checks the encodings on values that expose sign, 16-bit wrap, leading zeros and bit order.
 */
package cn.melderix.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The encoding rules that the integration test does not reach with telling values. */
class Inter50UtilTest {

    @Test
    void valuesAreUnsignedLittleEndian() {
        assertEquals("4294967295", Inter50Util.reverseHex2Int("FFFFFFFF"));
        // 300 bytes of FF sum to 76500, above 65535: the check is modulo 65536
        assertTrue(Inter50Util.summationCheck("FF".repeat(300) + "D42A"));
    }

    @Test
    void bitsKeepTheLowestAndRunEitherWay() {
        // 05 has 0101 as its low four bits. With reverse, bit 0 comes first.
        assertEquals("0101", Inter50Util.reverseHex2IntByte("05", 4, false));
        assertEquals("1010", Inter50Util.reverseHex2IntByte("05", 4, true));
        // 0001 is little-endian 0x0100 = 256, whose 9 low bits are 100000000.
        assertEquals("100000000", Inter50Util.reverseHex2IntByte("0001", 9, false));
        // Asking for 12 bits of one byte gives only its 8 bits; the result is not padded to 12.
        assertEquals("00000101", Inter50Util.reverseHex2IntByte("05", 12, false));
    }

    @Test
    void textIsPaddedOnTheRight() {
        assertEquals("687474703A2F2F610000", MessageUtil.getText("http://a", 20));
    }
}
