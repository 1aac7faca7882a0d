/*
 * Static registries shared across threads. They hold device channels by device id and by SIM text,
 * the reverse channel-to-SIM map, each channel's last read time, and business-system sessions by
 * id. ConcurrentHashMaps let handlers and scheduled jobs update them at once. The class itself
 * never adds or removes entries, so every map must be kept in step by the code that writes it.
 */
package cn.melderix.util;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * 设备通道与业务系统会话的登记表。
 */
public class SessionUtil {

    // 通道 -> 最后读取时间(ms)
    public static Map<ChannelHandlerContext, Long> hashReadDate = new ConcurrentHashMap<>();

    public static Map<String, ChannelHandlerContext> simCodeReadSession = new ConcurrentHashMap<>();

    public static Map<ChannelHandlerContext, String> sessionReadSimCode = new ConcurrentHashMap<>();

    public static Map<String, ChannelHandlerContext> deviceReadSession = new ConcurrentHashMap<>();

    // 业务系统id -> 会话
    public static Map<String, IoSession> sessionMap = new ConcurrentHashMap<>();

    // 先按设备id，再按SIM卡号查找通道
    public static ChannelHandlerContext device(String deviceId, String simCode) {
        // The device id lookup wins. The SIM text is tried only when the id is null or not
        // registered, and with both null the result is null.
        ChannelHandlerContext ctx = deviceId == null ? null : deviceReadSession.get(deviceId);
        return ctx != null || simCode == null ? ctx : simCodeReadSession.get(simCode);
    }
}
