/*
 * STAND-IN for the local socket to the modem's RIL: a Robolectric shadow of android.net.LocalSocket
 * (whose connect always fails under Robolectric) that carries the socket over a real Unix-domain
 * socket. A socket name such as "imsd" becomes the file of that name in the folder that the system
 * property ims.socket.dir names (default: the JVM's temp folder), where the RIL stand-in listens.
 * Only what IIL uses is here: connect, getInputStream, getOutputStream, close.
 */
package com.sec.android.ims.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowUnixLocalSocket {

    public static final String SOCKET_DIR_PROPERTY = "ims.socket.dir";

    private SocketChannel channel;

    /** The file a socket name stands for. */
    public static Path socketPath(String name) {
        return Path.of(System.getProperty(SOCKET_DIR_PROPERTY, System.getProperty("java.io.tmpdir")), name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            // The address namespace is ignored and a second connect is not refused, unlike
            // Android's LocalSocket, which throws when already connected.
            opened.connect(UnixDomainSocketAddress.of(socketPath(endpoint.getName())));
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        channel = opened;
    }

    // Channels.newInputStream/newOutputStream would lock each other out: a blocked read holds the
    // lock that a write needs. The channel itself takes one reader and one writer at a time.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
