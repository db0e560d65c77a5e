/*
 * STAND-IN for the modem's RIL at the other end of IIL's "imsd" socket. Run it with
 *   java stubs/RilStandIn.java [socket folder]
 * (default folder: the JVM's temp folder, the same default as the LocalSocket stand-in).
 * It listens on <folder>/imsd, prints every frame the framework sends, and sends the frames typed
 * on its standard input, one a line: sub command, cmdType and payload, all hex, for example
 *   4 1 0109      (settings read of setting 9, the SMS format)
 * It adds the length, sequence bytes and header as IIL reads them. It answers nothing itself.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;

public class RilStandIn {

    private static final Map<Integer, String> SUB_COMMANDS = Map.ofEntries(
            Map.entry(0x01, "SMS send / SMS notification / general response"),
            Map.entry(0x02, "incoming 3GPP2 SMS"),
            Map.entry(0x03, "IMS registration"),
            Map.entry(0x04, "SMS over IP change"),
            Map.entry(0x05, "explicit detach"),
            Map.entry(0x07, "ISIM authentication"),
            Map.entry(0x0A, "deregistration done"),
            Map.entry(0x0B, "mobile data"),
            Map.entry(0x0C, "settings read response"),
            Map.entry(0x0E, "settings write response"),
            Map.entry(0x0F, "incoming GSM SMS"),
            Map.entry(0x10, "GSM SMS notification"),
            Map.entry(0x11, "3GPP MT SMS ack response"));

    private static volatile SocketChannel client;

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir"));
        Path socket = folder.resolve("imsd");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        System.out.println("RIL stand-in listening on " + socket);
        Thread reader = new Thread(() -> serve(server), "frames");
        reader.setDaemon(true);
        reader.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2) {
                System.out.println("type: <sub command> <cmdType> [payload], all hex");
                continue;
            }
            byte[] payload = parts.length > 2 ? HexFormat.of().parseHex(parts[2]) : new byte[0];
            byte[] frame = new byte[9 + payload.length];
            frame[0] = (byte) frame.length;
            frame[1] = (byte) (frame.length >> 8);
            frame[4] = 0x70;
            frame[5] = (byte) Integer.parseInt(parts[0], 16);
            frame[6] = (byte) Integer.parseInt(parts[1], 16);
            frame[8] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 9, payload.length);
            SocketChannel to = client;
            if (to == null) {
                System.out.println("no framework connected yet");
                continue;
            }
            to.write(ByteBuffer.wrap(frame));
            System.out.println("RIL -> IMS " + HexFormat.of().withUpperCase().formatHex(frame));
        }
    }

    private static void serve(ServerSocketChannel server) {
        while (true) {
            try (SocketChannel accepted = server.accept()) {
                client = accepted;
                System.out.println("framework connected");
                while (true) {
                    ByteBuffer length = ByteBuffer.allocate(2);
                    readFully(accepted, length);
                    int total = (length.get(0) & 0xFF) | (length.get(1) & 0xFF) << 8;
                    ByteBuffer frame = ByteBuffer.allocate(Math.max(total, 7));
                    frame.put(length.array());
                    readFully(accepted, frame);
                    print(frame.array());
                }
            } catch (IOException e) {
                client = null;
                System.out.println("framework disconnected");
            }
        }
    }

    private static void readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new IOException("closed");
            }
        }
    }

    private static void print(byte[] frame) {
        int sub = frame[5] & 0xFF;
        System.out.printf("IMS -> RIL %s  main 0x%02X sub 0x%02X (%s) type %d%n",
                HexFormat.of().withUpperCase().formatHex(frame), frame[4] & 0xFF, sub,
                SUB_COMMANDS.getOrDefault(sub, "?"), frame[6]);
    }
}
