/*
 * End-to-end tests that start the whole gateway once and talk to it over loopback. Dev plays a
 * charging device on port 7080, Business plays a business system on 7090 that receives decoded
 * reports as JSON lines and sends commands, and get calls the HTTP monitor on 8080. All tests
 * share one gateway and one Business connection, so each test uses its own device id and
 * Business.next filters reports by it. Registration is awaited by polling the SessionUtil maps
 * directly.
 */
package cn.melderix;

import cn.melderix.device.Task;
import cn.melderix.service.Server;
import cn.melderix.util.SessionUtil;
import cn.melderix.util.SpringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.session.IdleStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the program as InterApplication does and drives its three servers over loopback. */
class GatewayTest {

    /**
     * Uppercase so that built and read frames compare directly with the uppercase literals below.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private static Business business;

    @BeforeAll
    static void start() throws Exception {
        InterApplication.main(new String[0]);
        // The constructor waits until client1 is in sessionMap, so every report sent afterwards
        // reaches this connection.
        business = new Business("client1");
    }

    @Test
    void heartbeatIsAcknowledgedAndForwarded() throws Exception {
        try (Dev dev = new Dev("01000001")) {
            // Waits until the ICCID alone has registered the channel under its SIM text, before
            // any frame is sent.
            await(() -> SessionUtil.device(null, dev.sim) != null);
            // E400 is little-endian 228, the voltage asserted below.
            dev.send("01000001" + "0100" + "21" + "E400" + "02" + "0001" + "1F" + "30");
            // The acknowledgment echoes device id, message id and directive with a 00 result. 0A00
            // is 8 content bytes plus 2, and 1901 is the byte sum 281 = 0x0119.
            assertEquals("444E59" + "0A00" + "01000001" + "0100" + "21" + "00" + "1901", dev.read());
            JSONObject json = business.next("01000001");
            assertEquals(dev.sim, json.getString("simCode"));
            assertEquals("21", json.getString("directive"));
            assertEquals("228", json.getJSONObject("data").getString("voltage"));
            assertEquals("1", json.getJSONObject("data").getJSONArray("ports").getJSONObject(1).getString("state"));
            // After its first frame, the same channel is also reachable by device id.
            assertSame(SessionUtil.device(null, dev.sim), SessionUtil.device("01000001", null));
        }
    }

    @Test
    void everyDirectiveIsDecodedAndAnswered() throws Exception {
        // Each directive is sent with 60 zero bytes of data so that every fixed-length field has
        // bytes to read.
        String[] directives = {"01", "02", "03", "04", "06", "11", "12", "22", "13", "16", "17", "18", "19", "1A", "1B",
                "1C", "1D", "1E", "1F", "85", "86", "87", "88", "8A", "31", "32", "33", "34", "8E", "95", "72", "35", "42",
                "43", "44", "83", "84", "8C", "8D", "8B", "20", "21", "41", "82", "90", "91", "92", "93", "E0", "F8", "F9",
                "FA", "E1", "E2"};
        try (Dev dev = new Dev("01000002")) {
            for (String directive : directives) {
                String head = "01000002" + "0100" + directive;
                dev.send(head + "00".repeat(60));
                // Only 01, 20 and 21 get a plain acknowledgment. From offset 10, after header and
                // length, comes the echoed head plus a 00 result.
                if (directive.matches("01|20|21")) {
                    assertEquals(head + "00", dev.read().substring(10, 26));
                } else if (directive.matches("12|22")) {
                    String answer = dev.read();
                    assertEquals(head, answer.substring(10, 24));
                    // reverseBytes undoes the little-endian order, and toUnsignedLong keeps values
                    // above 2^31 positive.
                    long time = Integer.toUnsignedLong(Integer.reverseBytes(Integer.parseUnsignedInt(answer.substring(24, 32), 16)));
                    assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 5, answer);
                }
                // Every listed directive, acknowledged or not, must also be forwarded to the
                // business system.
                assertEquals(directive, business.next("01000002").getString("directive"));
            }
            // an unknown directive is not forwarded
            dev.send("01000002" + "0200" + "05" + "00");
            dev.send("01000002" + "0300" + "42" + "07");
            // next returns the first report for this device, so receiving 0300 here shows that
            // 0200 produced none.
            JSONObject json = business.next("01000002");
            assertEquals("0300", json.getString("messageId"));
            assertEquals("7", json.getJSONObject("data").getString("alertType"));
        }
    }

    @Test
    void framesAreJoinedSkippedAndChecked() throws Exception {
        try (Dev dev = new Dev("01000003")) {
            // The frame arrives behind two junk bytes and split after 7 bytes. The pause lets the
            // first part be read on its own, so the gateway must skip to the header and hold the
            // partial frame until the rest comes.
            String frame = frame("01000003" + "0100" + "42" + "01");
            dev.out.write(HEX.parseHex("0102" + frame.substring(0, 14)));
            dev.out.flush();
            Thread.sleep(200);
            dev.out.write(HEX.parseHex(frame.substring(14)));
            assertEquals("0100", business.next("01000003").getString("messageId"));
            String bad = frame("01000003" + "0200" + "42" + "02");
            // The same kind of frame with its checksum zeroed. Getting 0300 next shows this frame
            // was dropped and the stream stayed aligned for the following valid frame.
            dev.out.write(HEX.parseHex(bad.substring(0, bad.length() - 4) + "0000"));
            dev.send("01000003" + "0300" + "42" + "03");
            assertEquals("0300", business.next("01000003").getString("messageId"));
        }
    }

    @Test
    void stopAndDoorReportsAreDecoded() throws Exception {
        try (Dev dev = new Dev("01000004")) {
            // Card 0000000A, then 2C01, which is 300 little-endian, then a 16-byte order number
            // kept as hex.
            dev.send("01000004" + "0100" + "04" + "01" + "01" + "0000000A" + "2C01" + "00112233445566778899AABBCCDDEEFF");
            JSONObject data = business.next("01000004").getJSONObject("data");
            assertEquals("0000000A", data.getString("card"));
            // The card is also given as ten decimal digits: 0x0A = 10.
            assertEquals("0000000010", data.getString("cardNo"));
            assertEquals("300", data.getString("time"));
            assertEquals("00112233445566778899AABBCCDDEEFF", data.getString("orderNo"));
            // Four entries: doors from the bits of 0, fans from the low four bits of 15.
            dev.send("01000004" + "0200" + "41" + "04" + "00000000" + "0F000000");
            data = business.next("01000004").getJSONObject("data");
            assertEquals("[\"0\",\"0\",\"0\",\"0\"]", data.getJSONArray("doorList").toJSONString());
            assertEquals("[\"1\",\"1\",\"1\",\"1\"]", data.getJSONArray("fanList").toJSONString());
        }
    }

    @Test
    void trailingFieldsAreEmptyUnlessSent() throws Exception {
        try (Dev dev = new Dev("01000009")) {
            // The port block ends with 2C01, maxPower 300, and the frame stops there, so no
            // optional tail bytes follow.
            String ports = "0100" + "E400" + "01" + "01" + "0000" + "2C01";
            dev.send("01000009" + "0100" + "01" + ports);
            JSONObject data = business.next("01000009").getJSONObject("data");
            // A missing tail field decodes to empty text rather than failing the report.
            assertEquals("", data.getString("vid"));
            assertEquals("300", data.getJSONArray("ports").getJSONObject(0).getString("maxPower"));
            // The same report with tail bytes appended fills vid and mode.
            dev.send("01000009" + "0200" + "01" + ports + "05" + "1F" + "02" + "19" + "03");
            data = business.next("01000009").getJSONObject("data");
            assertEquals("5", data.getString("vid"));
            assertEquals("0011", data.getString("mode"));
            String[] last = {"smokeType", "alertType", "lossCurrent"};
            for (int i = 0; i < last.length; i++) {
                // 16 zero bytes, then i+1 bytes of 01, so each round supplies one more trailing
                // field. Each field must then end in 1 however it is padded.
                dev.send("01000009" + "0300" + "17" + "00".repeat(16) + "01".repeat(i + 1));
                assertTrue(business.next("01000009").getJSONObject("data").getString(last[i]).endsWith("1"), last[i]);
            }
        }
    }

    @Test
    void commandsBecomeDeviceFrames() throws Exception {
        // The card 10 must become 0000000A, and money 300 the four little-endian bytes 2C010000.
        String command = "{\"directive\":\"02\",\"deviceId\":\"01000005\",\"messageId\":\"0200\",\"simCode\":\"%s\","
                + "\"data\":{\"card\":\"10\",\"accountState\":\"01\",\"mode\":\"01\",\"money\":\"300\",\"port\":\"1\"}}";
        // 1400 is 18 content bytes plus 2. 4301 is the byte sum 323 = 0x0143.
        String frame = "444E59" + "1400" + "01000005" + "0200" + "02" + "0000000A" + "01" + "01" + "2C010000" + "01" + "4301";
        try (Dev dev = new Dev("01000005")) {
            // A frame is sent first so the device id is registered. Its report is consumed so it
            // cannot be mistaken for later ones.
            dev.send("01000005" + "0100" + "42" + "01");
            business.next("01000005");
            business.out.println(command.formatted(dev.sim));
            assertEquals(frame, dev.read());
            // F1 writes the text itself, not a frame, so exactly five ASCII bytes are read.
            business.out.println("{\"directive\":\"F1\",\"simCode\":\"" + dev.sim + "\",\"data\":{\"text\":\"hello\"}}");
            assertEquals("hello", new String(dev.in.readNBytes(5), StandardCharsets.US_ASCII));
        }
        // after a reconnect, commands reach the new connection before it sends a frame
        ChannelHandlerContext old = SessionUtil.device("01000005", null);
        try (Dev dev = new Dev("01000005")) {
            // device returns the id entry first, so this passes only once the id maps to the new
            // channel, or the stale id entry is gone and the SIM text finds the new one.
            await(() -> SessionUtil.device("01000005", dev.sim) != null && SessionUtil.device("01000005", dev.sim) != old);
            business.out.println(command.formatted(dev.sim));
            assertEquals(frame, dev.read());
        }
    }

    @Test
    void businessSessionIdlesOutAndLeavesTheMap() throws Exception {
        // Lowered to 1 only around this connect, and restored in finally so later sessions keep 30
        // even if connecting fails.
        Server.acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 1);
        Business idle;
        try {
            idle = new Business("client2");
        } finally {
            Server.acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 30);
        }
        // The idle session first gets x01; after the x00 reply, lines keep arriving until the
        // gateway closes the session.
        assertEquals("x01", idle.in.readLine());
        idle.out.println("x00");
        int beats = 0;
        while (idle.in.readLine() != null) {
            beats++;
        }
        // The close must come after a bounded number of idle lines, then the session must leave
        // sessionMap.
        assertTrue(beats >= 4 && beats <= 5, "x01 after the heartbeat: " + beats);
        await(() -> !SessionUtil.sessionMap.containsKey("client2"));
    }

    @Test
    void monitorAnswersOverHttp() throws Exception {
        try (Dev dev = new Dev("01000006")) {
            await(() -> SessionUtil.device(null, dev.sim) != null);
            // A channel that is open and active, found by SIM text, yields exactly this JSON.
            assertEquals("{\"isOpen\":true,\"isActive\":true}", get("getDevice?simCode=" + dev.sim).toJSONString());
            // An unregistered device id gives the not-found message in msg.
            assertEquals("未找到通道信息", get("getDevice?deviceId=0F0F0F0F").getString("msg"));
            // isSize=1 returns only a count, under a key that ends in a colon, equal to the number
            // of channels in hashReadDate.
            assertEquals(SessionUtil.hashReadDate.size(), get("getAllSession?isSize=1").getIntValue("sizeHash:"));
            // isSize=0 lists channels under keys holding their remote address, so this socket's
            // local port appears as :port].
            assertTrue(get("getAllSession?isSize=0").keySet().stream().anyMatch(k -> k.contains(":" + dev.socket.getLocalPort() + "]")));
        }
    }

    @Test
    void clearJobClosesSilentChannels() throws Exception {
        try (Dev silent = new Dev("01000007"); Dev active = new Dev("01000008")) {
            await(() -> SessionUtil.device(null, silent.sim) != null && SessionUtil.device(null, active.sim) != null);
            ChannelHandlerContext old = SessionUtil.device(null, silent.sim);
            // Backdates the last read time by the timeout plus one second so the job must treat
            // this channel as silent.
            SessionUtil.hashReadDate.put(old, System.currentTimeMillis() - Task.THIRTY_TWO_Minute - 1000);
            SpringUtil.getBean(Task.class).clearTimeoutJob();
            // -1 means the gateway closed the silent socket. The active channel must stay
            // registered and open.
            assertEquals(-1, silent.in.read());
            assertTrue(SessionUtil.hashReadDate.containsKey(SessionUtil.device(null, active.sim)));
            assertTrue(SessionUtil.device(null, active.sim).channel().isActive());
        }
    }

    private static JSONObject get(String path) throws Exception {
        // The monitor is reached on port 8080. Every answer is parsed as a JSON object.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8080/" + path)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    // a frame as a device builds it: header, little-endian length, content, little-endian byte sum
    static String frame(String content) {
        // Built the same way as MsgApi.send, so test frames pass the gateway's checksum test.
        String frame = "444E59" + le16(content.length() / 2 + 2) + content;
        int sum = 0;
        for (byte b : HEX.parseHex(frame)) {
            sum += b & 0xFF;
        }
        return frame + le16(sum);
    }

    private static String le16(int value) {
        // Low byte first, 16 bits only, e.g. 300 gives 2C01. Higher bits of the sum are dropped,
        // as in Inter50Util.sum.
        return String.format("%02X%02X", value & 0xFF, (value >> 8) & 0xFF);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s. It then asserts once more, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Socket connect(int port) throws Exception {
        // Retries for about 10 s because the servers may still be starting after main returns. The
        // 101st failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("localhost", port);
                // A 10 s read timeout makes a missing answer fail the test instead of hanging it.
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** A device: sends an ICCID made from its id, then frames. */
    static class Dev implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final String sim;

        Dev(String deviceId) throws Exception {
            socket = connect(7080);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            // The ICCID is 20 ASCII characters, and the first 19 are the SIM text the tests look
            // channels up by.
            String iccid = "898611" + deviceId + "000000";
            sim = iccid.substring(0, 19);
            out.write(iccid.getBytes(StandardCharsets.US_ASCII));
        }

        void send(String content) throws IOException {
            out.write(HEX.parseHex(frame(content)));
        }

        String read() throws IOException {
            byte[] head = new byte[5];
            in.readFully(head);
            // The length field already includes the two checksum bytes, so this reads exactly the
            // rest of the frame.
            byte[] rest = in.readNBytes((head[3] & 0xFF) | (head[4] & 0xFF) << 8);
            return HEX.formatHex(head) + HEX.formatHex(rest);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** A business system registered under a name. */
    static class Business {
        final BufferedReader in;
        final PrintWriter out;

        Business(String name) throws Exception {
            Socket socket = connect(7090);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true);
            out.println("client:" + name);
            await(() -> SessionUtil.sessionMap.containsKey(name));
        }

        // the next forwarded report of this device, skipping idle beats and other devices' reports
        JSONObject next(String deviceId) throws IOException {
            // Lines not starting with { are idle beats such as x01 and are skipped. End of stream
            // throws.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("{")) {
                    JSONObject json = JSON.parseObject(line);
                    if (deviceId.equals(json.getString("deviceId"))) {
                        return json;
                    }
                }
            }
            throw new IOException("business session closed");
        }
    }
}
