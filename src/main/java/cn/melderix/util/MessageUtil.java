/*
 * Encodes outgoing frame fields as hex text: little-endian integers, right-zero-padded UTF-8 text,
 * and eight-digit card numbers.
 */
package cn.melderix.util;

import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;

/**
 * 下发报文字段的编码工具。
 */
public class MessageUtil {

    // 整数写成len个十六进制字符，小端
    public static String get(int value, int len) {
        String hex = String.format("%0" + len + "X", value);
        // Taking the last len digits truncates larger values. For example, get(300, 4) formats
        // 012C and returns 2C01.
        return Inter50Util.reverse(hex.substring(hex.length() - len));
    }

    // 文本字节的十六进制，右补0至len个字符
    public static String getText(String text, int len) {
        String hex = ByteBufUtil.hexDump(text.getBytes(StandardCharsets.UTF_8)).toUpperCase();
        return String.format("%-" + len + "s", hex).replace(' ', '0');
    }

    // 十进制卡号转8位十六进制，按接收顺序
    public static String toHexCard(String card) {
        // No byte swap here, unlike get: card 10 gives 0000000A.
        return String.format("%08X", Long.parseLong(card));
    }
}
