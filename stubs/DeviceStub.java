// Stand-in for a charging device, which this machine lacks: not the device's firmware, only enough
// to drive the gateway by hand. It connects, sends the ICCID as ASCII, then frames each line typed
// on standard input (device id, message id, directive and data in hex, separated by spaces) and
// prints every frame the gateway writes back as hex, one per line.
// Run: java stubs/DeviceStub.java ICCID [host] [port]
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class DeviceStub {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/DeviceStub.java ICCID [host] [port]");
            System.exit(2);
        }
        Socket socket = new Socket(args.length > 1 ? args[1] : "localhost", args.length > 2 ? Integer.parseInt(args[2]) : 7080);
        OutputStream out = socket.getOutputStream();
        out.write(args[0].getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread reader = new Thread(() -> read(socket));
        reader.setDaemon(true);
        reader.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String content = line.replaceAll("\\s+", "");
            if (content.isEmpty()) {
                continue;
            }
            byte[] body = HEX.parseHex(content);
            byte[] frame = new byte[body.length + 7];
            frame[0] = 0x44;
            frame[1] = 0x4E;
            frame[2] = 0x59;
            putLittleEndian(frame, 3, body.length + 2);
            System.arraycopy(body, 0, frame, 5, body.length);
            int sum = 0;
            for (int i = 0; i < frame.length - 2; i++) {
                sum += frame[i] & 0xFF;
            }
            putLittleEndian(frame, frame.length - 2, sum);
            System.err.println("-> " + HEX.formatHex(frame));
            out.write(frame);
            out.flush();
        }
        socket.close();
    }

    private static void putLittleEndian(byte[] frame, int at, int value) {
        frame[at] = (byte) value;
        frame[at + 1] = (byte) (value >> 8);
    }

    // Splits what arrives into frames by header and length; anything that is not a frame (F1 text)
    // is printed as hex as it comes.
    private static void read(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                pending.write(chunk, 0, n);
                byte[] b = pending.toByteArray();
                int start = 0;
                while (b.length - start >= 5 && b[start] == 0x44 && b[start + 1] == 0x4E && b[start + 2] == 0x59) {
                    int size = 5 + ((b[start + 3] & 0xFF) | (b[start + 4] & 0xFF) << 8);
                    if (b.length - start < size) {
                        break;
                    }
                    System.out.println(HEX.formatHex(b, start, start + size));
                    start += size;
                }
                if (start < b.length && b[start] != 0x44) {
                    System.out.println(HEX.formatHex(b, start, b.length));
                    start = b.length;
                }
                pending.reset();
                pending.write(b, start, b.length - start);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        System.err.println("connection closed");
    }
}
