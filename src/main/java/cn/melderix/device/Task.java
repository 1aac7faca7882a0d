/*
 * Every ten minutes after the previous run finishes, closes channels whose last read or connect
 * time is more than 32 minutes old. The sweep works on a snapshot of SessionUtil.hashReadDate, so
 * entries added during a run wait for the next one.
 */
package cn.melderix.device;

import cn.melderix.util.SessionUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Task {

    public static final long TEN_Minute=10*60*1000;

    public static final long THIRTY_TWO_Minute=32*60*1000;

    private Logger log= LoggerFactory.getLogger(Task.class);

    // closes channels that have not sent anything for more than 32 minutes
    @Scheduled(fixedDelay = TEN_Minute)
    public void clearTimeoutJob() {
        Map<ChannelHandlerContext, Long> readDates = new ConcurrentHashMap<>();
        readDates.putAll(SessionUtil.hashReadDate);
        log.info("通道在线数："+readDates.size());
        readDates.forEach((k,v)-> {
            // Example: a channel last seen at 0 ms qualifies after 1,920,000 ms, but with runs ten
            // minutes apart it may stay open idle for about 42 minutes.
            long nowL=System.currentTimeMillis();
            if ((nowL-v)>THIRTY_TWO_Minute) {
                SessionUtil.hashReadDate.remove(k);
                k.close();
            }
        });
        // The closed count is a difference of map sizes, so channels added or removed elsewhere
        // during the sweep skew it.
        log.info("通道超时已断开数量："+(readDates.size() -SessionUtil.hashReadDate.size())
                +"  剩余在线数："+SessionUtil.hashReadDate.size());
    }
}
