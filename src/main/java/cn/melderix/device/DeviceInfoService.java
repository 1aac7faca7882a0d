/*
 * Answers parsed device messages and forwards them to the business system. For directives 01, 20
 * and 21 it sends an acknowledgement made of device id, message id, directive and 00. For 12 and
 * 22 it appends the current Unix time in seconds instead. It then writes the whole message to the
 * MINA session stored as client1, if present.
 */
package cn.melderix.device;

import cn.melderix.util.MessageUtil;
import cn.melderix.util.MsgApi;
import cn.melderix.util.SessionUtil;

import com.alibaba.fastjson.JSONObject;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DeviceInfoService {
	private Logger logger = LoggerFactory.getLogger(DeviceInfoService.class);



	public void deviceState(JSONObject message) {

		String deviceId=message.getString("deviceId");
		String directive=message.getString("directive");
		String messageId=message.getString("messageId");
		String simCode=message.getString("simCode");
		// A null directive throws here, so nothing is forwarded; other unknown codes get no reply
		// but are still forwarded.
		switch (directive) {
			case "01":
				MsgApi.send(deviceId, simCode,deviceId+messageId+"0100");
				break;
			case "21":
				MsgApi.send(deviceId, simCode,deviceId+messageId+"2100");
				break;
			case "20":
				MsgApi.send(deviceId, simCode,deviceId+messageId+"2000");
				break;
			case "12":
			case "22":
				long time= System.currentTimeMillis()/1000;
				MsgApi.send(deviceId, simCode,deviceId+messageId+directive+ MessageUtil.get((int)time,8));
				break;
		}
		//转发业务系统
		IoSession session= SessionUtil.sessionMap.get("client1");
		if (session!=null) {
			logger.info("转发业务:{}"+session+ " message:{}",message);
			session.write(message);
		}else {
			logger.info("业务系统离线:{}",session );
		}

	}

}
