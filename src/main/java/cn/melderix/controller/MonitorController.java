/*
 * Exposes two HTTP endpoints for inspecting device connections. One looks up a single device's
 * channel through SessionUtil and reports its state. The other returns the shared last-read
 * timestamp map, or only its size.
 */
package cn.melderix.controller;

import cn.melderix.util.SessionUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MonitorController {

    @RequestMapping(value = "getDevice")
    @ResponseBody
    public Map getDevice(String deviceId,String simCode){
        Map<String,Object> map=new HashMap<>();
        ChannelHandlerContext session = SessionUtil.device(deviceId, simCode);
        // A failed lookup returns only a msg entry, so callers must check for it before reading
        // isActive or isOpen.
        if (session==null){
            map.put("msg","未找到通道信息");
            return map;
        }
        map.put("isActive",session.channel().isActive());
        map.put("isOpen",session.channel().isOpen());
        return map;
    }

    @RequestMapping(value ="getAllSession")
    @ResponseBody
    public Map getAllSession(Integer isSize){
        Map<String,Object> map=new HashMap<>();
        // Only isSize equal to 1 returns the count; null or any other value returns the live
        // shared map itself, keyed by channel contexts.
        if (isSize != null && 1==isSize){
            map.put("sizeHash:",SessionUtil.hashReadDate.size());
            return map;
        }else {
            return SessionUtil.hashReadDate;
        }
    }

}
