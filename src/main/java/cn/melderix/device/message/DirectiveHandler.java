/*
 * Parses one device frame held as hex text: it reads the device id, message id and directive code
 * from a fixed header, strips the header and trailer, then decodes the remaining payload into a
 * JSON "data" object for that directive. The caller passes a map that keeps one JSON object per
 * directive code, and the same object is reused and overwritten each time that directive arrives.
 * Every directive parser reads fields at fixed character offsets in the trimmed payload and stores
 * them in the reused data object. Optional trailing fields are stored only when the payload is
 * long enough, and as "" otherwise.
 */
package cn.melderix.device.message;

import cn.melderix.device.DeviceHandler;
import cn.melderix.util.Inter50Util;
import cn.melderix.util.SessionUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring-managed component whose per-directive parsers are public, so other beans can call them
 * directly. The parsers hold no state of their own; state lives in the caller's directiveMap and
 * in SessionUtil.
 */
@Component
public class DirectiveHandler {

    private Logger logger = LoggerFactory.getLogger(DeviceHandler.class);

    /**
     * Needs a frame of at least 28 characters: 24 of header and 4 of trailer. Shorter input makes
     * the substring or delete calls throw StringIndexOutOfBoundsException. The caller's
     * StringBuffer is changed in place, so after the call it holds only the payload. The
     * device-to-channel entry in SessionUtil.deviceReadSession is stored before the switch runs,
     * so it is recorded even when the parser or the unknown-directive branch throws afterwards.
     */
    public JSONObject message(Map<String, JSONObject> directiveMap, StringBuffer message, String simCode, ChannelHandlerContext ctx) {
        // Header layout by character offset: 10..18 device id, 18..22 message id, 22..24 directive
        // code. All of these are read before the header is deleted.
        String deviceId = message.substring(10, 18);
        String code = Inter50Util.getCodeByDevice(deviceId);
        //获取当前信息所属指令
        String directive = message.substring(22, 24);
        //获取map中的对应json对象，没有创建
        JSONObject jsonObject = directiveMap.get("directive" + directive);
        // The first frame for a directive creates the entry with an empty "data" object. Later
        // frames for the same directive reuse both objects, so any field a parser does not rewrite
        // keeps its value from an earlier frame.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
            JSONObject data = new JSONObject();
            jsonObject.put("data", data);
            directiveMap.put("directive" + directive, jsonObject);
        }
        // These header fields are rewritten on every call, so a reused entry always shows the most
        // recent frame's device, message id and SIM code.
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("code", code);
        jsonObject.put("messageId", message.substring(18, 22));
        jsonObject.put("simCode", simCode);
        jsonObject.put("directive", directive);

        JSONObject data = jsonObject.getJSONObject("data");
        //信息报文头部和尾部字节删除
        message.delete(0, 24);
        // The first delete shifts the buffer, so length() here is already the length after the
        // header is gone. This drops the last 4 characters of what remains. Example: a
        // 40-character frame leaves a 12-character payload, and every parser below counts its
        // offsets from 0 of that payload.
        message.delete(message.length() - 4, message.length());

        //保存关联的读会话id和设备id
        SessionUtil.deviceReadSession.put(deviceId, ctx);
        //按指令读取信息
        switch (directive) {
            // Cases match exact upper-case hex text. A frame carrying "1a" instead of "1A" falls
            // through to default and throws.
            case "01":
                jsonObject.put("data", directive01(data, message, deviceId));
                break;
            case "02":
                jsonObject.put("data", directive02(data, message));
                break;
            case "03":
                jsonObject.put("data", directive03(data, message));
                break;
            case "04":
                jsonObject.put("data", directive04(data, message));
                break;
            case "06":
                jsonObject.put("data", directive06(data, message));
                break;
            case "11":
                jsonObject.put("data", directive11(data, message));
                break;
            // Codes "12" and "22" share one parser, but their map keys stay different
            // ("directive12" and "directive22"), so each keeps its own data object.
            case "12":
            case "22":
                jsonObject.put("data", directive12(data, message));
                break;
            case "13":
                jsonObject.put("data", directive13(data, message));
                break;
            case "16":
                jsonObject.put("data", directive16(data, message));
                break;
            case "17":
                jsonObject.put("data", directive17(data, message));
                break;
            case "18":
                jsonObject.put("data", directive18(data, message));
                break;
            case "19":
                jsonObject.put("data", directive19(data, message));
                break;
            // Each of these acknowledgement-style directives only exposes the first payload byte
            // as "result". That includes "8E", which goes here and not to directive8E.
            case "1A":
            case "1B":
            case "1C":
            case "1D":
            case "1E":
            case "1F":
            case "85":
            case "86":
            case "87":
            case "88":
            case "8A":
            case "31":
            case "32":
            case "33":
            case "34":
            case "8E":
            case "95":
                jsonObject.put("data", directiveResult(data, message));
                break;
            case "72":
                jsonObject.put("data", directive72(data, message));
                break;
            case "35":
                jsonObject.put("data", directive35(data, message));
                break;
            case "42":
                jsonObject.put("data", directive42(data, message));
                break;
            case "43":
                jsonObject.put("data", directive43(data, message));
                break;
            case "44":
                jsonObject.put("data", directive44(data, message));
                break;
            // These codes record the first payload byte under "isSuc" instead of "result".
            case "83":
            case "84":
            case "8C":
            case "8D":
                jsonObject.put("data", directiveIsSuc(data, message));
                break;
            case "8B":
                jsonObject.put("data", directive8B(data, message));
                break;
            case "20":
                jsonObject.put("data", directive20(data, message));
                break;
            case "21":
                jsonObject.put("data", directive21(data, message));
                break;
            case "41":
                jsonObject.put("data", directive41(data, message));
                break;
            case "82":
                jsonObject.put("data", directive82(data, message));
                break;
            case "90":
                jsonObject.put("data", directive90(data, message));
                break;
            case "91":
                jsonObject.put("data", directive91(data, message));
                break;
            case "92":
                jsonObject.put("data", directive92(data, message));
                break;
            case "93":
                jsonObject.put("data", directive93(data, message));
                break;
            // Upgrade-related codes share one two-field layout: an answer byte and a 4-character
            // counter.
            case "E0":
            case "F8":
            case "F9":
            case "FA":
            case "E1":
            case "E2":
                jsonObject.put("data", directiveUpgrade(data, message));
                break;
            // The session entry was already stored before this point. The exception message
            // carries the directive, device id and looked-up code for diagnosis.
            default:
                throw new RuntimeException("无法识别指令：" + directive + "====" + deviceId + "====" + code);
        }
        // The returned object is the same instance held in directiveMap, so a later call with the
        // same directive changes what the caller holds.
        return jsonObject;
    }

    /**
     * Needs at least 36 payload characters. The port byte is decoded to a decimal string and then
     * zero-padded to two digits, so a port of 3 becomes "03". The 32-character order number is
     * kept as raw hex text.
     */
    public JSONObject directive44(JSONObject data, StringBuffer message) {
        data.put("pushType", Inter50Util.reverseHex2Int(message.substring(0, 2)));
        data.put("port", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(2, 4)))));
        data.put("orderNo", message.substring(4, 36));
        return data;
    }

    /**
     * Needs 14 characters. gateReason stays raw, while the 8-character timestamp and the
     * 4-character overdose field are decoded with reverseHex2Int.
     */
    public JSONObject directive16(JSONObject data, StringBuffer message) {
        data.put("gateReason", message.substring(0, 2));
        data.put("timestamp", Inter50Util.reverseHex2Int(message.substring(2, 10)));
        data.put("overdose", Inter50Util.reverseHex2Int(message.substring(10, 14)));
        return data;
    }

    /**
     * The first 32 characters are fixed fields and must be present. smokeType, alertType and
     * lossCurrent each need the payload to reach their end offset (34, 36, 38). Otherwise they
     * become "", which also replaces any value left in the reused data object by an earlier frame.
     */
    private JSONObject directive17(JSONObject data, StringBuffer message) {
        data.put("state", message.substring(0, 2));
        data.put("temperature", Inter50Util.reverseHex2Int(message.substring(2, 4)));
        data.put("voltage", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        data.put("current", Inter50Util.reverseHex2Int(message.substring(8, 12)));
        data.put("powerConsumption", Inter50Util.reverseHex2Int(message.substring(12, 20)));
        data.put("meterCurrent", Inter50Util.reverseHex2Int(message.substring(20, 24)));
        data.put("meterPowerConsumption", Inter50Util.reverseHex2Int(message.substring(24, 32)));
        if (message.length() >= 34) {
            data.put("smokeType", message.substring(32, 34));
        } else {
            data.put("smokeType", "");
        }
        if (message.length() >= 36) {
            data.put("alertType", message.substring(34, 36));
        } else {
            data.put("alertType", "");
        }
        if (message.length() >= 38) {
            data.put("lossCurrent", Inter50Util.reverseHex2Int(message.substring(36, 38)));
        } else {
            data.put("lossCurrent", "");
        }
        return data;
    }

    /**
     * Same 14-character layout and keys as directive16, so the two directives produce data objects
     * of identical shape.
     */
    public JSONObject directive18(JSONObject data, StringBuffer message) {
        data.put("gateReason", message.substring(0, 2));
        data.put("timestamp", Inter50Util.reverseHex2Int(message.substring(2, 10)));
        data.put("overdose", Inter50Util.reverseHex2Int(message.substring(10, 14)));
        return data;
    }

    /**
     * Needs 36 payload characters. The fields alternate between 2- and 4-character widths, and
     * reSwitchTimeTwo and stateTime are 4 characters wide, so each offset follows from the running
     * sum of those widths.
     */
    public JSONObject directive19(JSONObject data, StringBuffer message) {
        data.put("temperature", Inter50Util.reverseHex2Int(message.substring(0, 2)));
        data.put("temperatureTime", Inter50Util.reverseHex2Int(message.substring(2, 4)));
        data.put("pressureHight", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        data.put("pressureLow", Inter50Util.reverseHex2Int(message.substring(8, 12)));
        data.put("overload", Inter50Util.reverseHex2Int(message.substring(12, 16)));
        data.put("shortCircuit", Inter50Util.reverseHex2Int(message.substring(16, 20)));
        data.put("leakageCurrent", Inter50Util.reverseHex2Int(message.substring(20, 22)));
        data.put("moveTime", Inter50Util.reverseHex2Int(message.substring(22, 24)));
        data.put("reSwitchNum", Inter50Util.reverseHex2Int(message.substring(24, 26)));
        data.put("reSwitchTimeOne", Inter50Util.reverseHex2Int(message.substring(26, 28)));
        data.put("reSwitchTimeTwo", Inter50Util.reverseHex2Int(message.substring(28, 32)));
        data.put("stateTime", Inter50Util.reverseHex2Int(message.substring(32, 36)));
        return data;
    }

    /**
     * Keeps everything after the first byte as raw hex under "eeprom". A 2-character payload gives
     * an empty eeprom string rather than an error.
     */
    public JSONObject directive8B(JSONObject data, StringBuffer message) {
        data.put("isSuc", message.substring(0, 2));
        data.put("eeprom", message.substring(2, message.length()));
        return data;
    }


    public JSONObject directive8E(JSONObject data, StringBuffer message) {
        data.put("viewType", message.substring(0, 2));
        data.put("str", message.substring(2, 6));
        data.put("qrCodeData", Inter50Util.reverseHex2Int(message.substring(6, 150)));

        return data;
    }

    /**
     * Needs 22 characters. Every field is decoded with reverseHex2Int; floatPercentage is the only
     * 2-character field, the rest are 4 characters wide.
     */
    public JSONObject directive90(JSONObject data, StringBuffer message) {
        data.put("pullOutPower", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        data.put("discernTime", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        data.put("floatPercentage", Inter50Util.reverseHex2Int(message.substring(8, 10)));
        data.put("floatDiscernTime", Inter50Util.reverseHex2Int(message.substring(10, 14)));
        data.put("floatTime", Inter50Util.reverseHex2Int(message.substring(14, 18)));
        data.put("intervalTime", Inter50Util.reverseHex2Int(message.substring(18, 22)));
        return data;
    }

    /**
     * Needs 46 characters. Fields are laid out back to back: 4-character power and time values,
     * with the 2-character fields disturbPower, ambientTemperature, portTemperature, isOpen and
     * attr.
     */
    public JSONObject directive91(JSONObject data, StringBuffer message) {
        data.put("overloadPower", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        data.put("overloadTime", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        data.put("overloadStartTime", Inter50Util.reverseHex2Int(message.substring(8, 12)));

        data.put("disturbPower", Inter50Util.reverseHex2Int(message.substring(12, 14)));
        data.put("disturbPowerTime", Inter50Util.reverseHex2Int(message.substring(14, 18)));

        data.put("floatTime2", Inter50Util.reverseHex2Int(message.substring(18, 22)));
        data.put("floatStateTime2", Inter50Util.reverseHex2Int(message.substring(22, 26)));

        data.put("minPower", Inter50Util.reverseHex2Int(message.substring(26, 30)));
        data.put("minPowerTime", Inter50Util.reverseHex2Int(message.substring(30, 34)));
        data.put("maxPowerTime2", Inter50Util.reverseHex2Int(message.substring(34, 38)));

        data.put("ambientTemperature", Inter50Util.reverseHex2Int(message.substring(38, 40)));
        data.put("portTemperature", Inter50Util.reverseHex2Int(message.substring(40, 42)));

        data.put("isOpen", Inter50Util.reverseHex2Int(message.substring(42, 44)));
        data.put("attr", Inter50Util.reverseHex2Int(message.substring(44, 46)));
        return data;
    }

    /**
     * Needs 8 characters: two 4-character values, each decoded with reverseHex2Int.
     */
    public JSONObject directive92(JSONObject data, StringBuffer message) {
        data.put("maxChargeTime", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        data.put("maxChargePower", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        return data;
    }

  /**
   * Needs 26 characters. All three fields stay raw hex text: a 2-character sector, then two
   * 12-character values.
   */
  public JSONObject directive93(JSONObject data, StringBuffer message) {
        data.put("userSector", message.substring(0, 2));
        data.put("userPassword", message.substring(2, 14));
        data.put("newPassword", message.substring(14, 26));
        return data;
    }

    /**
     * Needs 6 characters. The answer byte stays raw, while the following 4 characters are decoded
     * as the "cur" counter.
     */
    public JSONObject directiveUpgrade(JSONObject data, StringBuffer message){
        data.put("answer", message.substring(0, 2));
        data.put("cur", Inter50Util.reverseHex2Int(message.substring(2, 6)));
        return data;
    }

    /**
     * Payload layout: version (0..4), voltage (4..8), port count (8..10, parsed as hex), then
     * per-port blocks of 2 state, 4 power and 4 maxPower characters. This gives the
     * 10-characters-per-port size checked below. Counts above 16 and payloads shorter than 10 +
     * 10·count are rejected with a RuntimeException before any field is written.
     */
    public JSONObject directive01(JSONObject data, StringBuffer message, String deviceId) {
        if (message.length() < 10) {
            throw new RuntimeException("01长度小于10: message==" + message + " deviceId:" + deviceId);
        }
        String portNum = message.substring(8, 10);
        // The count is parsed as plain hex with no byte reordering, so "10" means 16 ports, the
        // largest value the next check lets through.
        int len = Integer.parseInt(portNum, 16);
        if (len > 16) {
            throw new RuntimeException("01端口数量大于16: message==" + message + " deviceId:" + deviceId);
        }
        if (message.length() < len * 10 + 10) {
            throw new RuntimeException("01长度不对应: message==" + message + " deviceId:" + deviceId);
        }
        data.put("version", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        data.put("voltage", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        // Up to five trailing fields are read backwards from the end of the payload, each needing
        // two more characters than the one before. Example with 2 ports and a 40-character
        // payload: portNumSize is 20, and vid, strength, deviceType, temperature and mode come
        // from 30..32, 32..34, 34..36, 36..38 and 38..40.
        int portNumSize = len * 10;
        if (message.length() >= portNumSize + 12) {
            data.put("vid", Inter50Util.reverseHex2Int(message.substring(message.length() - 10, message.length() - 8)));
        } else {
            data.put("vid", "");
        }
        if (message.length() >= portNumSize + 14) {
            data.put("strength", Inter50Util.reverseHex2Int(message.substring(message.length() - 8, message.length() - 6)));
        } else {
            data.put("strength", "");
        }

        if (message.length() >= portNumSize + 16) {
            data.put("deviceType", message.substring(message.length() - 6, message.length() - 4));
        } else {
            data.put("deviceType", "");
        }

        if (message.length() >= portNumSize + 18) {
            data.put("temperature", Inter50Util.reverseHex2Int(message.substring(message.length() - 4, message.length() - 2)));
        } else {
            data.put("temperature", "");
        }
        if (message.length() >= portNumSize + 20) {
            String mode = message.substring(message.length() - 2, message.length());
            // mode is decoded with reverseHex2IntByte using width 4 and flag false, the same call
            // directive20 makes for its mode byte.
            data.put("mode", Inter50Util.reverseHex2IntByte(mode, 4, false));
        } else {
            data.put("mode", "");
        }

        // The three per-port sections are contiguous. With 2 ports, states come from 10..14,
        // powers from 14..22 and maxPowers from 22..30, and the length check above guarantees
        // these slices exist.
        String portsState = message.substring(10, 10 + len * 2);
        String powers = message.substring(10 + len * 2, 10 + len * 2 + len * 4);
        String maxPowers = message.substring(10 + len * 2 + len * 4, 10 + len * 2 + len * 4 + len * 4);
        JSONArray ports = new JSONArray();
        for (int i = 0; i < len; i++) {
            JSONObject portJson = new JSONObject();
            // Port labels count from zero and are zero-padded, so the first port is "00" and the
            // tenth is "09".
            portJson.put("port", String.format("%02d", i));
            portJson.put("state", Inter50Util.reverseHex2Int(portsState.substring(i * 2, (i + 1) * 2)));
            portJson.put("power", Inter50Util.reverseHex2Int(powers.substring(i * 4, (i + 1) * 4)));
            portJson.put("maxPower", Inter50Util.reverseHex2Int(maxPowers.substring(i * 4, (i + 1) * 4)));
            // The whole ports array is rebuilt on each frame, so a frame with fewer ports than the
            // previous one leaves no stale entries.
            ports.add(portJson);
        }
        data.put("ports", ports);
        return data;
    }

    /**
     * Needs at least 12 characters. The card is the first 8 hex characters turned straight into a
     * decimal string, with no byte reordering: "000000FF" becomes "255". ncMoney and timeStamp are
     * optional and become "" when the payload stops before 16 or 24 characters.
     */
    public JSONObject directive02(JSONObject data, StringBuffer message) {
        data.put("card", Long.parseLong(message.substring(0, 8), 16) + "");
        data.put("isNew", message.substring(8, 10));
        data.put("port", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(10, 12)))));
        if (message.length() >= 16) {
            data.put("ncMoney", Inter50Util.reverseHex2Int(message.substring(12, 16)));
        } else {
            data.put("ncMoney", "");
        }
        if (message.length() >= 24) {
            data.put("timeStamp", Inter50Util.reverseHex2Int(message.substring(16, 24)));
        } else {
            data.put("timeStamp", "");
        }
        return data;
    }

    /**
     * Every field is optional and gated on the payload reaching its end offset, from 4 up to 74
     * characters, so a truncated frame still parses. Missing fields are set to "" so values from
     * an older frame in the reused data object are cleared.
     */
    public JSONObject directive03(JSONObject data, StringBuffer message) {
        int length = message.length();
        if (length >= 4) {
            data.put("chargeTime", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        } else {
            data.put("chargeTime", "");
        }
        if (length >= 8) {
            data.put("maxPower", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        } else {
            data.put("maxPower", "");
        }
        if (length >= 12) {
            data.put("powerConsumption", Inter50Util.reverseHex2Int(message.substring(8, 12)));
        } else {
            data.put("powerConsumption", "");
        }
        if (length >= 14) {
            data.put("port", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(12, 14)))));
        } else {
            data.put("port", "");
        }
        if (length >= 16) {
            data.put("startType", message.substring(14, 16));
        } else {
            data.put("startType", "");
        }
        if (length >= 24) {
            String card = message.substring(16, 24);
            data.put("card", card);
            // The 8-character card is parsed as hex and zero-padded to 10 decimal digits, so
            // "000000FF" gives "0000000255". Eight hex digits top out at 4294967295, which still
            // fits in 10 digits.
            data.put("cardNo", String.format("%010d", Long.parseLong(card, 16)));
        } else {
            data.put("card", "");
            data.put("cardNo", "");
        }
        if (length >= 26) {
            data.put("stopReason", message.substring(24, 26));
        } else {
            data.put("stopReason", "");
        }
        // The order number is 32 raw hex characters and is stored only when the whole span 26..58
        // is present.
        if (length >= 58) {
            data.put("orderNo", message.substring(26, 58));
        } else {
            data.put("orderNo", "");
        }
        if (length >= 62) {
            data.put("maxPower2", Inter50Util.reverseHex2Int(message.substring(58, 62)));
        } else {
            data.put("maxPower2", "");
        }
        if (length >= 70) {
            data.put("timeStamp", Inter50Util.reverseHex2Int(message.substring(62, 70)));
        } else {
            data.put("timeStamp", "");
        }
        if (length >= 74) {
            data.put("occupyTime", Inter50Util.reverseHex2Int(message.substring(70, 74)));
        } else {
            data.put("occupyTime", "");
        }
        return data;
    }

    /**
     * The first byte gives a record count. Each record is 16 characters starting at offset 2, so
     * record i spans 2+16i to 18+16i. Example: a count of 2 needs at least 34 characters, or
     * substring throws.
     */
    public JSONObject directive35(JSONObject data, StringBuffer message) {
        int typeNum = Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(0, 2)));
        JSONArray typeArr = new JSONArray();
        for (int i = 0; i < typeNum; i++) {
            String typeStr = message.substring(i * 16 + 2, i * 16 + 18);
            JSONObject typeJson = new JSONObject();
            typeJson.put("deviceType", typeStr.substring(0, 2));
            typeJson.put("attr", typeStr.substring(2, 4));
            typeJson.put("minVersion", Inter50Util.reverseHex2Int(typeStr.substring(4, 8)));
            // The device id inside each record stays as 8 raw characters, matching how the frame
            // header's device id is taken.
            typeJson.put("deviceId", typeStr.substring(8, 16));
            typeArr.add(typeJson);
        }
        data.put("typeArr", typeArr);
        return data;
    }

    /**
     * Needs only 2 characters. The single alert byte is decoded with reverseHex2Int.
     */
    public JSONObject directive42(JSONObject data, StringBuffer message) {
        data.put("alertType", Inter50Util.reverseHex2Int(message.substring(0, 2)));
        return data;
    }

    /**
     * Uses the same offsets, gating and card handling as directive03 up to orderNo at 58
     * characters, but has none of that method's later fields.
     */
    public JSONObject directive43(JSONObject data, StringBuffer message) {
        int length = message.length();
        if (length >= 4) {
            data.put("chargeTime", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        } else {
            data.put("chargeTime", "");
        }
        if (length >= 8) {
            data.put("maxPower", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        } else {
            data.put("maxPower", "");
        }
        if (length >= 12) {
            data.put("powerConsumption", Inter50Util.reverseHex2Int(message.substring(8, 12)));
        } else {
            data.put("powerConsumption", "");
        }
        if (length >= 14) {
            data.put("port", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(12, 14)))));
        } else {
            data.put("port", "");
        }
        if (length >= 16) {
            data.put("startType", message.substring(14, 16));
        } else {
            data.put("startType", "");
        }
        if (length >= 24) {
            String card = message.substring(16, 24);
            data.put("card", card);
            data.put("cardNo", String.format("%010d", Long.parseLong(card, 16)));
        } else {
            data.put("card", "");
            data.put("cardNo", "");
        }
        if (length >= 26) {
            data.put("stopReason", message.substring(24, 26));
        } else {
            data.put("stopReason", "");
        }
        if (length >= 58) {
            data.put("orderNo", message.substring(26, 58));
        } else {
            data.put("orderNo", "");
        }
        return data;
    }

    /**
     * Needs at least 16 characters. Unlike the other parsers, the port stays raw hex here instead
     * of being zero-padded decimal. The order number takes everything after offset 16, whatever
     * its length, and may be empty.
     */
    public JSONObject directive04(JSONObject data, StringBuffer message) {
        data.put("port", message.substring(0, 2));
        data.put("startType", message.substring(2, 4));
        String card = message.substring(4, 12);
        data.put("card", card);
        data.put("cardNo", String.format("%010d", Long.parseLong(card, 16)));
        data.put("time", Inter50Util.reverseHex2Int(message.substring(12, 16)));
        data.put("orderNo", message.substring(16));
        return data;
    }

    /**
     * The fixed fields need 62 characters. The optional tail is gated at 66, 70, 82, 90 and 94
     * characters. Voltage, current and both temperatures share one gate, so they appear all
     * together or all as "".
     */
    public JSONObject directive06(JSONObject data, StringBuffer message) {

        data.put("port", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(0, 2)))));
        // state and isLine are parsed as decimal, not hex, and then turned back into text, so "01"
        // is stored as "1". A byte containing A–F here throws NumberFormatException.
        data.put("state", Integer.parseInt(message.substring(2, 4)) + "");
        data.put("chargeTime", Inter50Util.reverseHex2Int(message.substring(4, 8)));
        data.put("chargeAmount", Inter50Util.reverseHex2Int(message.substring(8, 12)));
        data.put("isLine", Integer.parseInt(message.substring(12, 14)) + "");
        data.put("thisPower", Inter50Util.reverseHex2Int(message.substring(14, 18)));
        data.put("maxPower", Inter50Util.reverseHex2Int(message.substring(18, 22)));
        data.put("minPower", Inter50Util.reverseHex2Int(message.substring(22, 26)));
        data.put("flatPower", Inter50Util.reverseHex2Int(message.substring(26, 30)));
        // The order number is 32 raw characters at 30..62, and it is the last field that is always
        // read.
        data.put("orderNo", message.substring(30, 62));
        if (message.length() >= 66) {
            data.put("thisAmount", Inter50Util.reverseHex2Int(message.substring(62, 66)));
        } else {
            data.put("thisAmount", "");
        }
        if (message.length() >= 70) {
            data.put("allMaxPower", Inter50Util.reverseHex2Int(message.substring(66, 70)));
        } else {
            data.put("allMaxPower", "");
        }
        if (message.length() >= 82) {
            data.put("voltage", Inter50Util.reverseHex2Int(message.substring(70, 74)));
            data.put("current", Inter50Util.reverseHex2Int(message.substring(74, 78)));
            data.put("temperature", Inter50Util.reverseHex2Int(message.substring(78, 80)));
            data.put("portTemperature", Inter50Util.reverseHex2Int(message.substring(80, 82)));
        } else {
            data.put("voltage", "");
            data.put("current", "");
            data.put("temperature", "");
            data.put("portTemperature", "");
        }
        if (message.length() >= 90) {
            data.put("timeStamp", Inter50Util.reverseHex2Int(message.substring(82, 90)));
        } else {
            data.put("timeStamp", "");
        }
        if (message.length() >= 94) {
            data.put("occupyTime", Inter50Util.reverseHex2Int(message.substring(90, 94)));
        } else {
            data.put("occupyTime", "");
        }
        return data;
    }

    /**
     * Needs 34 characters: a result byte, then a 32-character raw order number.
     */
    public JSONObject directive72(JSONObject data, StringBuffer message) {
        data.put("result", message.substring(0, 2));
        data.put("orderNo", message.substring(2, 34));
        return data;
    }

    /**
     * Shared by every code routed to the result group. It needs at least 2 payload characters and
     * ignores anything after them.
     */
    public JSONObject directiveResult(JSONObject data, StringBuffer message) {
        data.put("result", message.substring(0, 2));
        return data;
    }

    /**
     * Same one-byte read as directiveResult, stored under "isSuc" for the codes grouped with "83".
     */
    public JSONObject directiveIsSuc(JSONObject data, StringBuffer message) {
        data.put("isSuc", message.substring(0, 2));
        return data;
    }

    public JSONObject directiveDefault(JSONObject data) {
        data.put("result", "00");
        return data;
    }

    /**
     * version and isIncludeRTC always need the first 6 characters. The later fields are gated by
     * length and set to "" when absent. Characters 18..58 are skipped, and deviceType begins at
     * 58. IMEI (64..94) and moduleVersion (94..142) are turned from hex into text with hexStr2Str.
     */
    public JSONObject directive11(JSONObject data, StringBuffer message) {
        int length = message.length();
        data.put("version", "0");
        data.put("isIncludeRTC", "0");
        data.put("timeStamp", "0");
        data.put("strength", "0");
        data.put("module", "0");
        data.put("deviceType", "0");
        data.put("frequency", "0");
        data.put("version", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        data.put("isIncludeRTC", Inter50Util.reverseHex2Int(message.substring(4, 6)));
        if (length >= 14) {
            // The timestamp is stored as a Long rather than a string, by parsing the decimal text
            // that reverseHex2Int returns.
            data.put("timeStamp", Long.parseLong(Inter50Util.reverseHex2Int(message.substring(6, 14))));
        } else {
            data.put("timeStamp", "");
        }
        if (length >= 16) {
            data.put("strength", Inter50Util.reverseHex2Int(message.substring(14, 16)));
        } else {
            data.put("strength", "");
        }
        if (length >= 18) {
            data.put("module", message.substring(16, 18));
        } else {
            data.put("module", "");
        }
        if (length >= 60) {
            data.put("deviceType", message.substring(58, 60));
        } else {
            data.put("deviceType", "");
        }
        if (length >= 64) {
            data.put("frequency", Inter50Util.reverseHex2Int(message.substring(60, 64)));
        } else {
            data.put("frequency", "");
        }
        if (length >= 94) {
            data.put("IMEI", Inter50Util.hexStr2Str(message.substring(64, 94)));
        } else {
            data.put("IMEI", "");
        }
        if (length >= 142) {
            data.put("moduleVersion", Inter50Util.hexStr2Str(message.substring(94, 142)));
        } else {
            data.put("moduleVersion", "");
        }
        return data;
    }

    /**
     * Adds nothing to data. The returned object is whatever the reused entry already held, which
     * is an empty object on the first frame for that directive.
     */
    public JSONObject directive12(JSONObject data, StringBuffer message) {
        return data;
    }

    /**
     * Needs 8 characters. Unlike directive11, the timestamp is parsed as straight hex into a Long
     * without reverseHex2Int, so "0000000A" gives 10.
     */
    public JSONObject directive13(JSONObject data, StringBuffer message) {
        data.put("timeStamp", Long.parseLong(message.substring(0, 8), 16));
        return data;
    }

    /**
     * Needs at least 10 characters. mode is read only when the payload is longer than 10
     * characters, and boardVersion only at 14 characters or more. Otherwise each is "". The port
     * count is zero-padded to two digits.
     */
    public JSONObject directive20(JSONObject data, StringBuffer message) {
        data.put("version", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        data.put("portNum", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(4, 6)))));
        data.put("vid", Inter50Util.reverseHex2Int(message.substring(6, 8)));
        data.put("deviceType", message.substring(8, 10));
        if (message.length() > 10) {
            String mode = message.substring(10, 12);
            data.put("mode", Inter50Util.reverseHex2IntByte(mode, 4, false));
        } else {
            data.put("mode", "");
        }
        if (message.length() >= 14) {
            data.put("boardVersion", Inter50Util.reverseHex2Int(message.substring(12, 14)));
        } else {
            data.put("boardVersion", "");
        }
        return data;
    }

    /**
     * Layout: voltage (0..4), port count (4..6, plain hex), then 2 state characters per port, then
     * strength and temperature right after. Example: 4 ports put states at 6..14, strength at
     * 14..16 and temperature at 16..18, so the payload needs at least 18 characters.
     */
    public JSONObject directive21(JSONObject data, StringBuffer message) {
        data.put("voltage", Inter50Util.reverseHex2Int(message.substring(0, 4)));
        String portNum = message.substring(4, 6);
        int len = Integer.parseInt(portNum, 16);
        String portsState = message.substring(6, 6 + len * 2);
        JSONArray ports = new JSONArray();
        for (int i = 0; i < len; i++) {
            JSONObject portJson = new JSONObject();
            portJson.put("port", String.format("%02d", i));
            portJson.put("state", Inter50Util.reverseHex2Int(portsState.substring(i * 2, (i + 1) * 2)));
            ports.add(portJson);
        }
        data.put("ports", ports);
        int lengthNum = 6 + len * 2;
        data.put("strength", Inter50Util.reverseHex2Int(message.substring(lengthNum, lengthNum + 2)));
        data.put("temperature", Inter50Util.reverseHex2Int(message.substring(lengthNum + 2, lengthNum + 4)));
        return data;
    }

    /**
     * The port count is parsed as plain hex. The door and fan states are each 8 characters,
     * expanded by reverseHex2IntByte into a per-port character string with flag true. The loop
     * reads one character per port from each string, so each decoded string must be at least
     * portLen long or the array index throws.
     */
    public JSONObject directive41(JSONObject data, StringBuffer message) {
        String portNum = message.substring(0, 2);
        int portLen = Integer.parseInt(portNum, 16);
        String doorState = message.substring(2, 10);
        char[] doorArr = Inter50Util.reverseHex2IntByte(doorState, portLen, true).toCharArray();
        String fanState = message.substring(10, 18);
        char[] fanArr = Inter50Util.reverseHex2IntByte(fanState, portLen, true).toCharArray();
        JSONArray doorList = new JSONArray();
        JSONArray fanList = new JSONArray();
        for (int i = 0; i < portLen; i++) {
            // The lists hold Character values taken from the decoded strings, not numbers or
            // strings.
            doorList.add(doorArr[i]);
            fanList.add(fanArr[i]);
        }
        data.put("portNum", portLen);
        data.put("doorList", doorList);
        data.put("fanList", fanList);
        return data;
    }

    public JSONObject directive22(JSONObject data, StringBuffer message) {
        return data;
    }

    /**
     * Only the result byte is required. orderNo, port and portReady are added as the payload
     * reaches 34, 36 and 40 characters, and each is "" otherwise. portReady stays as 4 raw
     * characters, while port is decoded and zero-padded.
     */
    public JSONObject directive82(JSONObject data, StringBuffer message) {
        int length = message.length();
        data.put("result", message.substring(0, 2));
        if (length >= 34) {
            data.put("orderNo", message.substring(2, 34));
        } else {
            data.put("orderNo", "");
        }
        if (length >= 36) {
            data.put("port", String.format("%02d", Integer.parseInt(Inter50Util.reverseHex2Int(message.substring(34, 36)))));
        } else {
            data.put("port", "");
        }
        if (length >= 40) {
            data.put("portReady", message.substring(36, 40));
        } else {
            data.put("portReady", "");
        }
        return data;
    }
}
