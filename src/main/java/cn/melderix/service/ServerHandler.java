/*
 * Handles the business-system side of a bridge to charging devices. Each decoded text line is
 * either a heartbeat, a registration that stores the session in SessionUtil.sessionMap under a
 * seven-character system id, or a JSON command. A JSON command is turned into one concatenated
 * string (deviceId, messageId, directive, then the fields for that directive) and passed to
 * MsgApi.send. The per-session "keep" attribute links messageReceived and sessionIdle: each
 * message resets it, and each idle event raises it until the link is closed. sessionClosed removes
 * stale entries from the shared registry.
 */
package cn.melderix.service;

import cn.melderix.util.MessageUtil;
import cn.melderix.util.MsgApi;
import cn.melderix.util.SessionUtil;
import cn.melderix.util.SimpleTool;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHandler extends IoHandlerAdapter {
    private Logger log = LoggerFactory.getLogger(ServerHandler.class);

    public void sessionOpened(IoSession session) {
        // Sets the counter before any idle event can fire, so the int cast in sessionIdle never
        // meets a missing attribute.
        session.setAttribute("keep", 0);
    }

    public void messageReceived(IoSession session, Object objectMessage) {
        // Any line at all, heartbeat included, counts as activity and restarts the idle countdown.
        session.setAttribute("keep", 0);
        String message = objectMessage.toString();

        // 心跳
        if ("x00".equals(message)) {
            // Heartbeats are dropped here, before the JSON parse that would otherwise fail on
            // them.
            return;
        }


        if (message.startsWith("client:")) {
            // Takes exactly the seven characters after the "client:" prefix, so "client:ABCDEFGH"
            // registers "ABCDEFG". A line shorter than 14 characters throws
            // StringIndexOutOfBoundsException.
            String systemId = message.substring(7, 14);
            // A second registration with the same id overwrites the earlier session in the shared
            // map.
            SessionUtil.sessionMap.put(systemId, session);
            log.info("业务系统:{}\t\tsize:[{}]",  systemId, SessionUtil.sessionMap.size());
            return;
        }
        log.info("业务系统下发:{}", message);
        // Text that is not valid JSON makes this throw, and the exception goes to exceptionCaught;
        // the session stays open.
        JSONObject jsonObject = JSONObject.parseObject(message);
        String directive = jsonObject.getString("directive");
        String deviceId = jsonObject.getString("deviceId");
        String messageId = jsonObject.getString("messageId");
        String simCode = jsonObject.getString("simCode");
        // Every branch below appends to this one buffer. A directive that matches no branch leaves
        // it empty, and the final send still goes out with an empty string. A missing directive
        // fails at the first equals call.
        StringBuffer content = new StringBuffer();
        if (directive.equals("01") || directive.equals("03") || directive.equals("20") || directive.equals("21")) {
            // These directives carry only the business system's result string, appended as
            // received after the header.
            content.append(deviceId + messageId + directive + jsonObject.getJSONObject("data").getString("result"));
        } else if (directive.equals("02")) {// 用户卡刷卡
            JSONObject data = jsonObject.getJSONObject("data");
            String card = data.getString("card");
            // The card value is reformatted by MessageUtil.toHexCard before it is placed in the
            // frame. accountState and mode below go in exactly as received.
            card = MessageUtil.toHexCard(card);
            // 1时长充电 2：余量充电 3：金额充电 4：购买电量 5：充满为止
            String accountState = data.getString("accountState");

            String mode = data.getString("mode");
            // mode：1：启动充电，充电口为空后自动结束充电
            // 2：启动充电，充电时长为80分钟后自动结束充电
            // 3：启动充电，拔出充电枪后自动结束充电
            // 4：启动充电，浮充时长为80分钟后自动结束充电
            // 5：启动充电，控制板记录100分钟浮充时长后，拔出充电枪自动结束充电

            String money = data.getString("money");
            // accountState：1,时长充电，money表示购买时长，单位：分钟
            // accountState：2,余量充电，money表示购买容量，单位：瓦时
            // accountState：3,金额充电，money表示购买金额，单位：元
            // accountState：4,购买电量，money表示购买时长，单位：分钟
            // accountState：5,充满为止，money无效置0
            if (!SimpleTool.checkNotNull(money)) {
                // When money fails SimpleTool.checkNotNull, it becomes "00", which parses to 0
                // instead of making parseInt throw.
                money = "00";
            }
            // The amount is parsed as a decimal int and passed to MessageUtil.get with 8 as the
            // second argument; port below uses 2.
            money = MessageUtil.get(Integer.parseInt(money), 8);

            String port = data.getString("port");
            port = MessageUtil.get(Integer.parseInt(port), 2);
            content.append(deviceId + messageId + directive + card + accountState + mode + money + port);
        } else if (directive.equals("81") || directive.equals("87")|| directive.equals("88")) {// 启动成功
            // Header-only frames: deviceId, messageId and directive with no payload. The two
            // branches below build the same shape for their directives.
            content.append(deviceId + messageId + directive);
        } else if (directive.equals("19") || directive.equals("90") || directive.equals("91") || directive.equals("92") || directive.equals("93") || directive.equals("1B") || directive.equals("1C") || directive.equals("1D") || directive.equals("1F")) { // 协议确认
            content.append(deviceId + messageId + directive);
        } else if (directive.equals("31") || directive.equals("32") || directive.equals("33")) { // 优惠卡刷卡
            content.append(deviceId + messageId + directive);
        } else if (directive.equals("95")) {// 更新升级服务器URL
            JSONObject data = jsonObject.getJSONObject("data");
            String url = data.getString("url");
            // The URL goes through MessageUtil.getText with 400 as the second argument before it
            // is appended.
            url = MessageUtil.getText(url, 400);
            content.append(deviceId + messageId + directive + url);
        } else if (directive.equals("34")) { // 添加授权码
            JSONObject data = jsonObject.getJSONObject("data");
            String port = data.getString("port");
            port = MessageUtil.get(Integer.parseInt(port), 4);
            String module = data.getString("module");
            module = MessageUtil.get(Integer.parseInt(module), 2);
            // This slot always holds the constant "01", whatever the request contains.
            String socketB = "01";
            String ipAddr = data.getString("ipAddr");
            ipAddr = MessageUtil.getText(ipAddr, 92);
            content.append(deviceId + messageId + directive + port + module + socketB + ipAddr);
        } else if (directive.equals("72")) { // 微信与支付宝支付到终端
            JSONObject data = jsonObject.getJSONObject("data");
            String port = data.getString("port");
            port = MessageUtil.get(Integer.parseInt(port), 2);
            String orderNo = data.getString("orderNo");
            // orderNo is appended as received, after the reformatted port.
            content.append(deviceId + messageId + directive + port + orderNo);
        } else if (directive.equals("82")) { // 启动充电
            log.info("业务下发82：{}",jsonObject.toJSONString());
            JSONObject data = jsonObject.getJSONObject("data");
            String mode = data.getString("mode");
            // mode：1：启动充电，充电口为空后自动结束充电
            // 2：启动充电，充电时长为80分钟后自动结束充电
            // 3：启动充电，拔出充电枪后自动结束充电
            // 4：启动充电，浮充时长为80分钟后自动结束充电
            // 5：启动充电，控制板记录100分钟浮充时长后，拔出充电枪自动结束充电
            String money = data.getString("money");
            // accountState：1,时长充电，money表示购买时长，单位：分钟
            // accountState：2,余量充电，money表示购买容量，单位：瓦时
            // accountState：3,金额充电，money表示购买金额，单位：元
            // accountState：4,购买电量，money表示购买时长，单位：分钟
            // accountState：5,充满为止，money无效置0
            if (!SimpleTool.checkNotNull(money)) {
                money = "00";
            }
            money = MessageUtil.get(Integer.parseInt(money), 8);
            String port = data.getString("port");
            // A port of "FF" cannot be parsed as a decimal int, so it is rewritten to "255" first;
            // any other non-numeric port still throws.
            port = port.equals("FF") ? "255" : port;
            port = MessageUtil.get(Integer.parseInt(port), 2);
            String control = data.getString("control");
            String chargeTime = data.getString("chargeTime");
            // Caps chargeTime at 64800 before formatting: 70000 becomes 64800, while 3600 stays
            // 3600.
            chargeTime = (Integer.parseInt(chargeTime) > 64800 ? 64800 : Integer.parseInt(chargeTime)) + "";
            chargeTime = MessageUtil.get(Integer.parseInt(chargeTime), 4);

            String orderNo = data.getString("orderNo");
            // Base frame for directive 82. The block below appends an optional tail only when the
            // request carries it.
            content.append(deviceId + messageId + directive + mode + money + port + control + chargeTime + orderNo);

            String maxChargeTime = data.getString("maxChargeTime");
            String maxPower = data.getString("maxPower");
            // The tail is added only when both maxChargeTime and maxPower pass
            // SimpleTool.checkNotNull. Both are capped at 64800 in the same way as chargeTime.
            if (SimpleTool.checkNotNull(maxChargeTime) && SimpleTool.checkNotNull(maxPower)) {
                maxChargeTime = (Integer.parseInt(maxChargeTime) > 64800 ? 64800 : Integer.parseInt(maxChargeTime)) + "";
                maxChargeTime = MessageUtil.get(Integer.parseInt(maxChargeTime), 4);
                maxPower = (Integer.parseInt(maxPower) > 64800 ? 64800 : Integer.parseInt(maxPower)) + "";
                maxPower = MessageUtil.get(Integer.parseInt(maxPower), 4);
                content.append(maxChargeTime + maxPower);
                // fastjson getIntValue returns 0 for a missing key, so light, longCharge and
                // extraTime are always appended once this tail is present.
                int light = data.getIntValue("light");
                content.append(MessageUtil.get(light, 2));

                int longCharge = data.getIntValue("longCharge");
                content.append(MessageUtil.get(longCharge, 2));

                int extraTime = data.getIntValue("extraTime");
                content.append(MessageUtil.get(extraTime, 4));

                Integer isCheck = data.getInteger("isCheck");
                Integer isPutOff = data.getInteger("isPutOff");
                // getInteger returns null for a missing key. isCheck and isPutOff are appended
                // only as a pair, and together they add the last two fields.
                if (SimpleTool.checkNotNull(isCheck) && SimpleTool.checkNotNull(isPutOff)) {
                    content.append(MessageUtil.get(isCheck, 2) + MessageUtil.get(isPutOff, 2));
                }
            }


        } else if (directive.equals("85")) {// 最大充电时长
            JSONObject data = jsonObject.getJSONObject("data");
            String maxChargeTime = data.getString("maxChargeTime");
            // These values are not capped here, so numbers above 64800 reach MessageUtil.get
            // unchanged.
            maxChargeTime = MessageUtil.get(Integer.parseInt(maxChargeTime), 4);
            String maxPower = data.getString("maxPower");
            maxPower = MessageUtil.get(Integer.parseInt(maxPower), 4);
            content.append(deviceId + messageId + directive + maxChargeTime + maxPower);
        } else if (directive.equals("86")) {// 修改用户密码
            JSONObject data = jsonObject.getJSONObject("data");
            String section = data.getString("section");
            String password = data.getString("password");
            String newPassword = data.getString("newPassword");
            // section, password and newPassword are appended exactly as received, with no
            // reformatting.
            content.append(deviceId + messageId + directive + section + password + newPassword);
        } else if (directive.equals("04")) {// 停止充电
            String port = jsonObject.getJSONObject("data").getString("port");
            // Unlike the other branches, port is not parsed or reformatted here. It is appended
            // raw, followed by the result string.
            content.append(deviceId + messageId + directive + port + jsonObject.getJSONObject("data").getString("result"));
        } else if (directive.equals("F8") || directive.equals("F9") || directive.equals("E0") || directive.equals("FA") || directive.equals("E1") || directive.equals("E2")) {// 重启
            // Without a data object only the header is sent. With one, the messageId slot is
            // replaced: cur = 3 and count = 10 give deviceId + get(3,4) + directive + get(10,4) +
            // get(3,4) + firmware.
            if(null == jsonObject.getJSONObject("data") ){
                content.append(deviceId + messageId + directive);
            }else{
                String firmware = jsonObject.getJSONObject("data").getString("firmware");
                int cur = jsonObject.getJSONObject("data").getIntValue("cur");
                int count = jsonObject.getJSONObject("data").getIntValue("count");
                content.append(deviceId + MessageUtil.get(cur,4) + directive +  MessageUtil.get(count,4) + MessageUtil.get(cur,4) + firmware);
            }
        } else if (directive.equals("F1")) {
            String data = jsonObject.getJSONObject("data").getString("text");
            // F1 does not use the frame at all. The text is written straight to the device's Netty
            // channel, found by deviceId and simCode.
            ChannelHandlerContext context = SessionUtil.device(deviceId, simCode);
            if (context != null) {
                log.info("转发自定义命令F1:" + data);
                // getBytes with no argument encodes with the platform default charset, not
                // necessarily UTF-8.
                byte[] b = data.getBytes();
                ByteBuf buf = context.alloc().buffer(b.length);
                buf.writeBytes(b);
                context.writeAndFlush(buf);
            }

            // Returns whether or not a channel was found, so F1 never reaches MsgApi.send, and an
            // unknown device gets nothing.
            return;
        } else if (directive.equals("8B")) {// 读取eeprom
            JSONObject data = jsonObject.getJSONObject("data");
            String eeprom = data.getString("eeprom");
            // The eeprom value is parsed as an int and formatted with 4, and size with 2.
            // Directive 8C uses the same two fields and then appends eepromData raw.
            eeprom = MessageUtil.get(Integer.parseInt(eeprom), 4);
            String size = data.getString("size");
            size = MessageUtil.get(Integer.parseInt(size), 2);
            content.append(deviceId + messageId + directive + eeprom + size);
        } else if (directive.equals("8C")) {// 写入eeprom
            JSONObject data = jsonObject.getJSONObject("data");
            String eeprom = data.getString("eeprom");
            eeprom = MessageUtil.get(Integer.parseInt(eeprom), 4);
            String size = data.getString("size");
            size = MessageUtil.get(Integer.parseInt(size), 2);
            String eepromData = data.getString("eepromData");
            content.append(deviceId + messageId + directive + eeprom + size + eepromData);
        } else if (directive.equals("8D")) {// 修改设备模式
            JSONObject data = jsonObject.getJSONObject("data");
            String mode = data.getString("mode");
            // mode is appended exactly as received.
            content.append(deviceId + messageId + directive + mode);
        } else if (directive.equals("8E")) {// 显示二维码内容
            JSONObject data = jsonObject.getJSONObject("data");
            String viewType = data.getString("viewType");
            viewType = MessageUtil.get(Integer.parseInt(viewType), 2);
            String str = data.getString("str");
            // str must be a decimal integer, because it is parsed with parseInt and then formatted
            // with 6. qrCodeData goes through getText with 144.
            str = MessageUtil.get(Integer.parseInt(str), 6);
            String qrCodeData = data.getString("qrCodeData");
            qrCodeData = MessageUtil.getText(qrCodeData, 144);
            content.append(deviceId + messageId + directive + viewType + str + qrCodeData);
        } else if (directive.equals("84")) {// 更改设备参数
            JSONObject data = jsonObject.getJSONObject("data");
            String overloadPower = data.getString("overloadPower");
            // Every 84 field must parse as an int. The fields are appended in this order, each
            // with its own width (2 or 4), so the order in the append below fixes their position
            // in the frame.
            overloadPower = MessageUtil.get(Integer.parseInt(overloadPower), 4);
            String overloadTime = data.getString("overloadTime");
            overloadTime = MessageUtil.get(Integer.parseInt(overloadTime), 4);
            String overloadStartTime = data.getString("overloadStartTime");
            overloadStartTime = MessageUtil.get(Integer.parseInt(overloadStartTime), 4);

            String disturbPower = data.getString("disturbPower");
            disturbPower = MessageUtil.get(Integer.parseInt(disturbPower), 2);
            String disturbPowerTime = data.getString("disturbPowerTime");
            disturbPowerTime = MessageUtil.get(Integer.parseInt(disturbPowerTime), 4);
            String floatTime2 = data.getString("floatTime2");
            floatTime2 = MessageUtil.get(Integer.parseInt(floatTime2), 4);
            String floatStateTime2 = data.getString("floatStateTime2");
            floatStateTime2 = MessageUtil.get(Integer.parseInt(floatStateTime2), 4);
            String minPower = data.getString("minPower");
            minPower = MessageUtil.get(Integer.parseInt(minPower), 4);
            String minPowerTime = data.getString("minPowerTime");
            minPowerTime = MessageUtil.get(Integer.parseInt(minPowerTime), 4);
            String maxPowerTime2 = data.getString("maxPowerTime2");
            maxPowerTime2 = MessageUtil.get(Integer.parseInt(maxPowerTime2), 4);

            String ambientTemperature = data.getString("ambientTemperature");
            ambientTemperature = MessageUtil.get(Integer.parseInt(ambientTemperature), 2);
            String portTemperature = data.getString("portTemperature");
            portTemperature = MessageUtil.get(Integer.parseInt(portTemperature), 2);
            String isOpen = data.getString("isOpen");
            isOpen = MessageUtil.get(Integer.parseInt(isOpen), 2);
            String attr = data.getString("attr");
            attr = MessageUtil.get(Integer.parseInt(attr), 2);
            content.append(deviceId + messageId + directive + overloadPower + overloadTime + overloadStartTime + disturbPower + disturbPowerTime + floatTime2 + floatStateTime2 + minPower + minPowerTime + maxPowerTime2 + ambientTemperature + portTemperature + isOpen + attr);
        } else if (directive.equals("83")) {// 更改设备参数
            JSONObject data = jsonObject.getJSONObject("data");
            String pullOutPower = data.getString("pullOutPower");
            // Same pattern for 83: six numeric fields, each reformatted and appended in this
            // order.
            pullOutPower = MessageUtil.get(Integer.parseInt(pullOutPower), 4);
            String discernTime = data.getString("discernTime");
            discernTime = MessageUtil.get(Integer.parseInt(discernTime), 4);
            String floatPercentage = data.getString("floatPercentage");
            floatPercentage = MessageUtil.get(Integer.parseInt(floatPercentage), 2);
            String floatDiscernTime = data.getString("floatDiscernTime");
            floatDiscernTime = MessageUtil.get(Integer.parseInt(floatDiscernTime), 4);
            String floatTime = data.getString("floatTime");
            floatTime = MessageUtil.get(Integer.parseInt(floatTime), 4);
            String intervalTime = data.getString("intervalTime");
            intervalTime = MessageUtil.get(Integer.parseInt(intervalTime), 4);
            content.append(deviceId + messageId + directive + pullOutPower + discernTime + floatPercentage + floatDiscernTime + floatTime + intervalTime);
        } else if (directive.equals("8A")) {// 无卡启动
            log.info("8A业务下发:{}", message);
            JSONObject data = jsonObject.getJSONObject("data");
            String mode = data.getString("mode");
            // mode：1：启动充电，充电口为空后自动结束充电
            // 2：启动充电，充电时长为80分钟后自动结束充电
            // 3：启动充电，拔出充电枪后自动结束充电
            // 4：启动充电，浮充时长为80分钟后自动结束充电
            // 5：启动充电，控制板记录100分钟浮充时长后，拔出充电枪自动结束充电

            String port = data.getString("port");
            // In 8A, port is formatted with 2 and mode is appended raw.
            port = MessageUtil.get(Integer.parseInt(port), 2);

            String powerOrTime = data.getString("powerOrTime");
            // Same 64800 cap as in directive 82: 90000 becomes 64800.
            powerOrTime = (Integer.parseInt(powerOrTime) > 64800 ? 64800 : Integer.parseInt(powerOrTime)) + "";
            powerOrTime = MessageUtil.get(Integer.parseInt(powerOrTime), 4);
            content.append(deviceId + messageId + directive + mode + port + powerOrTime);
        } else if (directive.equals("1A")) {// 设置穿透
            JSONObject data = jsonObject.getJSONObject("data");
            String temperature = data.getString("temperature");
            // Every 1A field is parsed as an int and formatted with 2 or 4. The append below fixes
            // their order in the frame.
            temperature = MessageUtil.get(Integer.parseInt(temperature), 2);
            String temperatureTime = data.getString("temperatureTime");
            temperatureTime = MessageUtil.get(Integer.parseInt(temperatureTime), 2);
            String pressureHight = data.getString("pressureHight");
            pressureHight = MessageUtil.get(Integer.parseInt(pressureHight), 4);
            String pressureLow = data.getString("pressureLow");
            pressureLow = MessageUtil.get(Integer.parseInt(pressureLow), 4);
            String overload = data.getString("overload");
            overload = MessageUtil.get(Integer.parseInt(overload), 4);
            String shortCircuit = data.getString("shortCircuit");
            shortCircuit = MessageUtil.get(Integer.parseInt(shortCircuit), 4);
            String leakageCurrent = data.getString("leakageCurrent");
            leakageCurrent = MessageUtil.get(Integer.parseInt(leakageCurrent), 2);
            String moveTime = data.getString("moveTime");
            moveTime = MessageUtil.get(Integer.parseInt(moveTime), 2);

            String reSwitchNum = data.getString("reSwitchNum");
            reSwitchNum = MessageUtil.get(Integer.parseInt(reSwitchNum), 2);
            String reSwitchTimeOne = data.getString("reSwitchTimeOne");
            reSwitchTimeOne = MessageUtil.get(Integer.parseInt(reSwitchTimeOne), 2);
            String reSwitchTimeTwo = data.getString("reSwitchTimeTwo");
            reSwitchTimeTwo = MessageUtil.get(Integer.parseInt(reSwitchTimeTwo), 4);

            String stateTime = data.getString("stateTime");
            stateTime = MessageUtil.get(Integer.parseInt(stateTime), 4);
            String monitorType = data.getString("monitorType");
            monitorType = MessageUtil.get(Integer.parseInt(monitorType), 2);
            String moveTime2 = data.getString("moveTime2");
            moveTime2 = MessageUtil.get(Integer.parseInt(moveTime2), 4);

            content.append(deviceId + messageId + directive + temperature + temperatureTime + pressureHight + pressureLow + overload + shortCircuit + leakageCurrent + moveTime + reSwitchNum + reSwitchTimeOne + reSwitchTimeTwo + stateTime + monitorType + moveTime2);
        } else if (directive.equals("1E")) {
            JSONObject data = jsonObject.getJSONObject("data");
            String closeTime = data.getString("closeTime");
            // The single closeTime field is formatted with 4.
            closeTime = MessageUtil.get(Integer.parseInt(closeTime), 4);
            content.append(deviceId + messageId + directive + closeTime);
        }
        // Every branch except F1 ends here, including directives that matched nothing and left
        // content empty.
        MsgApi.send(deviceId, simCode, content.toString());
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Counts idle periods since the last received line. sessionOpened and messageReceived
        // reset it to 0.
        int i = (int) session.getAttribute("keep");
        // Starting from 0, the first four idle events raise the counter to 4 and each sends a
        // probe. The fifth closes the session, so roughly five 30-second idle periods without
        // input disconnect a peer.
        if (i >= 4) {
            log.info("业务服务器超时连接断开:{}", session.getRemoteAddress());
            session.closeOnFlush();
        } else {
            i++;
            session.setAttribute("keep", i);
            // The probe goes out through the line codec as one text line.
            session.write("x01");
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Exceptions, including JSON and number-format failures from messageReceived, are only
        // printed; the session is not closed here.
        cause.printStackTrace();
    }


    public void sessionClosed(IoSession session) throws Exception {

        // Removes every registry entry that maps to the closed session, so a system registered
        // under several ids is cleared from all of them.
        for (String s : SessionUtil.sessionMap.keySet()) {
            IoSession ioSession = SessionUtil.sessionMap.get(s);
            if (ioSession == session) {
                log.info("业务断开连接异常[" + s + "]:" + SessionUtil.sessionMap.get(s));
                SessionUtil.sessionMap.remove(s);
                session.closeOnFlush();
                continue;
            }
            // Entries whose stored session is already closing are dropped in the same pass.
            if (ioSession.isClosing()) {
                log.info("业务断开连接异常[" + s + "]:" + SessionUtil.sessionMap.get(s));
                SessionUtil.sessionMap.remove(s);
                session.closeOnFlush();
            }
        }

    }
}
