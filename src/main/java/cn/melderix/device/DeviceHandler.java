/*
 * Decodes the device byte stream. Each read is appended as uppercase hex to a per-channel buffer,
 * and the SIM code is captured once from the data. Frames starting with 444E59 are cut out by
 * their length field, checksum-verified, parsed by DirectiveHandler and passed to
 * DeviceInfoService. An incomplete tail stays in the channel buffer for the next read. SessionUtil
 * maps are filled on connect and read and cleared when the channel goes inactive.
 */
package cn.melderix.device;

import cn.melderix.device.message.DirectiveHandler;
import cn.melderix.util.Inter50Util;
import cn.melderix.util.SessionUtil;
import cn.melderix.util.SpringUtil;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves all channels, so per-connection state lives in channel attributes and the
 * pooled entity, not in fields.
 */
@ChannelHandler.Sharable
public class DeviceHandler extends SimpleChannelInboundHandler {
    private Logger log= LoggerFactory.getLogger(DeviceHandler.class);
    private DeviceInfoService deviceInfoService;
    private DirectiveHandler directiveHandler;

    /**
     * The fields always start null, so both beans are fetched once when Device builds the handler;
     * the Spring context must already be running.
     */
    public DeviceHandler() {
        if (deviceInfoService==null) deviceInfoService= SpringUtil.getBean(DeviceInfoService.class);
        if (directiveHandler==null) directiveHandler= SpringUtil.getBean(DirectiveHandler.class);
    }



    /**
     * Overriding channelRead bypasses SimpleChannelInboundHandler's automatic release, so the
     * ByteBuf is released by hand on every exit.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx,Object byteBuf) throws Exception {
         // The entity comes from a thread-local recycler, so its message buffer and directive map
         // are reused across channels on this event-loop thread; every exit must call recycle.
         RecyclerPool.RecyclerEntity pool = RecyclerPool.RECYCLER.get();
         // per-channel buffer of received hex data not yet parsed
         StringBuffer buffer= ctx.channel().attr(Inter50Util.BUFFER).get();
         // Any inbound data refreshes the last-read time that Task uses to close idle channels.
         SessionUtil.hashReadDate.put(ctx,System.currentTimeMillis());
         if (buffer==null) {
             buffer=new StringBuffer();
             ctx.channel().attr(Inter50Util.BUFFER).set(buffer);
         }
         buffer=Inter50Util.bytesToHexUpString(buffer,(ByteBuf) byteBuf);
         Map<String, JSONObject> directiveMap=pool.directiveMap;
         StringBuffer message=pool.message;
         // heartOrSim runs before frame splitting and returns the buffer unchanged.
         buffer=heartOrSim(buffer,ctx);
         log.info("设备上报："+buffer);
         // Each pass drops any bytes before the next header, then handles exactly one frame.
         while(buffer.indexOf("444E59")!=-1){
             buffer.delete(0,buffer.indexOf("444E59"));
             int length=buffer.length();
             // Ten hex chars cover the header and the two length bytes; with fewer, the buffer is
             // kept and more data is awaited.
             if (length<10){
                 pool.recycle();
                 ReferenceCountUtil.release(byteBuf);
                 return;
             }
             // frame length is little-endian in bytes 3-4; convert to hex chars plus header
             int  size=Integer.parseInt(buffer.substring(8, 10) +buffer.substring(6, 8), 16)*2+10;
             // Example: a buffer starting 444E590500 reads 0005, giving a size of 5*2+10 = 20 hex
             // chars; if less data is buffered, it waits for the next read.
             if (size>length){
                 pool.recycle();
                 ReferenceCountUtil.release(byteBuf);
                 return;
             }
             try {
                 message.append(buffer.substring(0,size));
                 // The check runs over the whole frame text including its header, and a failure is
                 // handled in the catch like any parse error.
                 if (!Inter50Util.summationCheck(message.toString())){
                     throw new RuntimeException("未通过累加和校验："+message);
                 }
                 // The SIM code is still null here if no ICCID has arrived on this channel yet.
                 JSONObject messageJson = directiveHandler.message(directiveMap, message,ctx.channel().attr(Inter50Util.SIM_CODE).get(),ctx);
                 log.info("指令解析后:"+messageJson);
                 deviceInfoService.deviceState(messageJson);
             }catch (Exception e){
                 log.info("解析错误:"+e.getMessage());
                 if(message.length()>1024){
                     log.info("超过限额1024清空:{},{}",message,e.getCause());
                     message.delete(0,message.length());
                 }
                 if (buffer.length()>2048){
                     log.info("超过限额2048清空:{},{}",message,e.getCause());
                     buffer.delete(0,buffer.length());
                 }
             }finally {
                 // Clearing message and removing exactly size chars on every outcome guarantees
                 // the loop makes progress even on a bad frame.
                 message.delete(0,message.length());
                 buffer.delete(0,size);
             }
         }
         // A leftover tail of 512 hex chars (256 bytes) or more is dropped.
         if (buffer.length()>=512){
             log.info("超过限额512清空:{}",buffer.toString());
             buffer.delete(0,buffer.length());
         }
        // Releases the read buffer here and at each early return, since the superclass no longer
        // does it.
        pool.recycle();
       ReferenceCountUtil.release(byteBuf);
    }

    /**
     * Finds an ICCID in the hex stream: the 40 hex chars from the marker are decoded with
     * hexStr2Str and trimmed to 19 chars when they start with 89861. The first code seen binds
     * this channel in both SIM maps, and later codes are ignored. If fewer than 40 hex chars
     * follow the marker, nothing happens until a later read.
     */
    public StringBuffer heartOrSim(StringBuffer message,ChannelHandlerContext ctx){
        // "38393836" is the hex form of an ICCID prefix "8986"
        int index = message.indexOf("38393836");
        if (index != -1 && index + 40 <= message.length())
        {
            String simCard=message.substring(index, index + 40);
            String simCode = Inter50Util.hexStr2Str(simCard);
            if (simCode.startsWith("89861"))
            {
                simCode = simCode.substring(0, 19);
            }
            if (ctx.channel().attr(Inter50Util.SIM_CODE).get()==null){
                ctx.channel().attr(Inter50Util.SIM_CODE).set(simCode);
                SessionUtil.simCodeReadSession.put(simCode, ctx);
                SessionUtil.sessionReadSimCode.put(ctx,simCode);
            }
        }
        return message;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        SessionUtil.sessionReadSimCode.remove(ctx);
        SessionUtil.simCodeReadSession.values().remove(ctx);
        SessionUtil.deviceReadSession.values().remove(ctx);
        SessionUtil.hashReadDate.remove(ctx);
        ctx.close();
    }

    /**
     * Exceptions are neither logged nor propagated, and the channel is not closed here.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    }

    /**
     * Never called, because channelRead is overridden and does not delegate to the superclass.
     */
    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) {
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
       super.channelActive(ctx);
        // Registering on connect lets Task time out a device that connects but never sends
        // anything.
        SessionUtil.hashReadDate.put(ctx,System.currentTimeMillis());

    }
}
