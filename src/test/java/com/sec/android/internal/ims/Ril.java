/*
 * Plays the radio end of the "imsd" Unix-domain socket for the tests. The constructor points
 * ShadowUnixLocalSocket at a new temporary folder, binds a server there and starts a daemon
 * thread. That thread accepts one connection at a time and splits its byte stream into
 * length-prefixed frames, which go into a blocking queue. await, expect and expectNone poll that
 * queue while idling the main looper, so the framework can keep working between polls. send and
 * sendRaw write to the most recently accepted client.
 */
package com.sec.android.internal.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.android.internal.telephony.uicc.IccUtils;
import com.sec.android.ims.stubs.ShadowUnixLocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

/** The RIL end of the "imsd" socket: a Unix-domain server in a fresh folder, frames in a queue. */
class Ril {
    private final ServerSocketChannel server;
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * The reader thread writes client and connections and the test thread reads them, which is why
     * both are volatile. serve is the only writer, and client always holds the latest connection.
     */
    private volatile SocketChannel client;
    private volatile int connections;

    Ril() throws IOException {
        Path dir = Files.createTempDirectory("ril");
        // The folder is recorded in the property before socketPath is called, so each Ril binds
        // its own socket file in a fresh folder.
        System.setProperty(ShadowUnixLocalSocket.SOCKET_DIR_PROPERTY, dir.toString());
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(ShadowUnixLocalSocket.socketPath("imsd")));
        Thread reader = new Thread(this::serve, "RIL");
        reader.setDaemon(true);
        reader.start();
    }

    private void serve() {
        try {
            while (true) {
                SocketChannel accepted = server.accept();
                client = accepted;
                connections++;
                try {
                    while (true) {
                        ByteBuffer length = ByteBuffer.allocate(2);
                        readFully(accepted, length);
                        // The 2-byte length is little-endian and counts the whole frame, including
                        // the length bytes. For example, bytes 0C 00 mean a 12-byte frame, so 10
                        // more bytes are read.
                        int total = (length.get(0) & 0xFF) | (length.get(1) & 0xFF) << 8;
                        // The buffer is always at least 2 bytes, so the length bytes fit. A
                        // declared total of 0 or 1 yields a 2-byte frame and nothing more is read.
                        ByteBuffer frame = ByteBuffer.allocate(Math.max(total, 2));
                        frame.put(length.array());
                        readFully(accepted, frame);
                        frames.add(frame.array());
                    }
                } catch (IOException closed) {
                    accepted.close();
                }
            }
        } catch (IOException serverClosed) {
            // the test is over
        }
    }

    /**
     * A single read may fill only part of the buffer, so this loops until the buffer is full. A
     * return of -1 marks end of stream and becomes an IOException, which makes serve drop the
     * connection.
     */
    private static void readFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new IOException("closed");
            }
        }
    }

    int connections() {
        return connections;
    }

    /** Waits for IIL to connect (it retries every 4 s). */
    void awaitConnection(int count) throws InterruptedException {
        ImsTestSupport.waitFor("IIL connection " + count, () -> connections >= count);
    }

    void sendRaw(byte[] bytes) throws Exception {
        // Waiting for one connection first ensures client is set before writing.
        awaitConnection(1);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            client.write(buffer);
        }
    }

    /** A frame as IIL reads it: length, mSeq, aSeq, main, sub, type, a spare byte, payload length, payload. */
    void send(int sub, int cmdType, byte... payload) throws Exception {
        // Nine header bytes come before the payload. For send(17, 1, (byte) 1) the frame is 0A 00
        // 00 00 70 11 01 00 01 01: length 10, two zero sequence bytes, main 0x70, sub 0x11, type
        // 1, spare 0, payload length 1, then the payload.
        byte[] frame = new byte[9 + payload.length];
        frame[0] = (byte) frame.length;
        frame[1] = (byte) (frame.length >> 8);
        frame[4] = 0x70;
        frame[5] = (byte) sub;
        frame[6] = (byte) cmdType;
        frame[8] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 9, payload.length);
        sendRaw(frame);
    }

    /** The next frame from IIL with these commands; frames before it are passed over. */
    byte[] await(int main, int sub) throws InterruptedException {
        // Polls for up to 10 s and idles the main looper each round so the framework's handlers
        // can produce the frame. Non-matching frames are consumed and lost, so tests must await
        // frames in the order they arrive.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ImsTestSupport.idleMain();
            byte[] frame = frames.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The length check keeps index 5 in range for the 2-byte frames that a short declared
            // length produces.
            if (frame != null && frame.length > 5 && (frame[4] & 0xFF) == main && (frame[5] & 0xFF) == sub) {
                return frame;
            }
        }
        fail("no frame with commands " + main + "/" + sub);
        return null;
    }

    /** The next frame with the commands that hex starts with must be hex. */
    void expect(String hex) throws InterruptedException {
        // Only bytes 4 and 5 of the expected hex choose the frame. The whole frame is then
        // compared, and the expected string is upper-cased to match the converter's output.
        byte[] head = IccUtils.hexStringToBytes(hex);
        assertEquals(hex.toUpperCase(), IccUtils.bytesToHexString(await(head[4] & 0xFF, head[5] & 0xFF)));
    }

    /** No frame with these commands arrives while the framework runs for a moment. */
    void expectNone(int main, int sub) throws InterruptedException {
        // Unlike await, this always runs the full 500 ms and discards every frame it sees. Only a
        // frame with these commands fails the test.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            ImsTestSupport.idleMain();
            byte[] frame = frames.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (frame != null && (frame[4] & 0xFF) == main && (frame[5] & 0xFF) == sub) {
                fail("unexpected frame " + IccUtils.bytesToHexString(frame));
            }
        }
    }

    void close() throws IOException {
        server.close();
        if (client != null) {
            client.close();
        }
    }
}
