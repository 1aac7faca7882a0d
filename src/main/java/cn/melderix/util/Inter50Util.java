/*
 * Parses device frames held as uppercase hex text. bytesToHexUpString appends raw channel bytes to
 * a per-channel StringBuffer, which is kept under the BUFFER attribute. summationCheck validates a
 * complete frame, and reverseHex2Int and reverseHex2IntByte turn little-endian hex fields into
 * decimal text or bit strings. Every method takes and returns text, two characters per byte, so
 * fields are sliced by character offsets.
 */
package cn.melderix.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.util.AttributeKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * 设备报文（十六进制文本）的解析工具。多字节数值均为小端。
 */
public class Inter50Util {

    // 通道中尚未解析的十六进制数据
    public static final AttributeKey<StringBuffer> BUFFER = AttributeKey.valueOf("buffer");

    public static final AttributeKey<String> SIM_CODE = AttributeKey.valueOf("simCode");

    public static StringBuffer bytesToHexUpString(StringBuffer buffer, ByteBuf bytes) {
        // hexDump gives lowercase, so the text is uppercased to match constants such as the header
        // 444E59.
        return buffer.append(ByteBufUtil.hexDump(bytes).toUpperCase());
    }

    // 末尾2字节为之前所有字节（含报文头）的累加和
    public static boolean summationCheck(String frame) {
        // The last four hex characters are the checksum. A frame shorter than four characters
        // makes substring throw.
        int end = frame.length() - 4;
        // The stored checksum is read little-endian and compared as an int. For example, D42A
        // becomes 0x2AD4 = 10964, which equals 76500 mod 65536 for 300 bytes of FF.
        return sum(frame.substring(0, end)) == Integer.parseInt(reverseHex2Int(frame.substring(end)));
    }

    static int sum(String hex) {
        int sum = 0;
        for (byte b : ByteBufUtil.decodeHexDump(hex)) {
            // The & 0xFF makes bytes unsigned; without it FF would add -1.
            sum += b & 0xFF;
        }
        // Only the low 16 bits are kept because the checksum field is two bytes.
        return sum & 0xFFFF;
    }

    public static String hexStr2Str(String hex) {
        // ISO-8859-1 maps every byte to exactly one char, so no byte is dropped or replaced.
        return new String(ByteBufUtil.decodeHexDump(hex), StandardCharsets.ISO_8859_1);
    }

    // 按字节倒序
    static String reverse(String hex) {
        StringBuilder out = new StringBuilder(hex.length());
        // Walks byte pairs from the end, e.g. E400 gives 00E4; with an odd length, the first
        // character is dropped.
        for (int i = hex.length(); i >= 2; i -= 2) {
            out.append(hex, i - 2, i);
        }
        return out.toString();
    }

    public static String reverseHex2Int(String hex) {
        // BigInteger avoids sign and overflow: FFFFFFFF gives 4294967295. An empty string throws
        // NumberFormatException.
        return new BigInteger(reverse(hex), 16).toString();
    }

    // 数值的低len位二进制文本，高位在前；reverse为true时低位在前，第i位即第i个端口
    public static String reverseHex2IntByte(String hex, int len, boolean reverse) {
        // The leading 1 keeps the zero bits that toString(2) would drop, and substring(1) removes
        // it again, so 05 gives 00000101.
        String bits = new BigInteger("1" + reverse(hex), 16).toString(2).substring(1);
        // When len exceeds the bits present, all of them are kept: 05 with len 12 still gives 8
        // bits.
        String low = bits.substring(Math.max(0, bits.length() - len));
        return reverse ? new StringBuilder(low).reverse().toString() : low;
    }

    public static String getCodeByDevice(String deviceId) {
        return reverseHex2Int(deviceId);
    }
}
