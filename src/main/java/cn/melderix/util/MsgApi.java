/*
 * Wraps content hex into a full frame and writes it to the device's channel, which is found
 * through SessionUtil.device. When no channel is registered, the frame is only logged and dropped.
 */
package cn.melderix.util;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向设备下发报文：报文头444E59、小端长度、内容、2字节累加和。
 */
public class MsgApi {

    private static Logger log = LoggerFactory.getLogger(MsgApi.class);

    // content：设备id+消息id+指令+数据
    public static void send(String deviceId, String simCode, String content) {
        ChannelHandlerContext ctx = SessionUtil.device(deviceId, simCode);
        if (ctx == null) {
            log.info("设备离线未下发:{}\t{}", deviceId, content);
            return;
        }
        // The length counts content bytes plus the two checksum bytes, e.g. 8 content bytes give
        // 0A00.
        String frame = "444E59" + MessageUtil.get(content.length() / 2 + 2, 4) + content;
        // The sum covers header, length and content, so it can only be appended last.
        frame += MessageUtil.get(Inter50Util.sum(frame), 4);
        log.info("下发设备:{}", frame);
        ctx.writeAndFlush(Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(frame)));
    }
}
