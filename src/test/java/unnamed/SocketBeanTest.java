/*
 * Robolectric tests that run SocketBean against a ServerSocket on a free loopback port, with a
 * helper thread acting as the server in each case. A request travels as one type byte, a two-byte
 * big-endian length and the payload. The server answers with a 0x82 byte, the full length and some
 * or all of the reply bytes, which lets a test cut a reply short. A test starts the bean and polls
 * hasPendingRequest until it is done. It then reads getStatus (2 after a full exchange, 3 after a
 * failed one), response and the static ServerSession.serverTime, which the startup answer sets;
 * setRequest hands a further request to a running bean.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SocketBean against a one-connection server on the loopback address: the request frame, a reply
 * handed to the controller, an image packet fed to ImageCache and a too-short reply.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketBeanTest {

    /**
     * Bound fresh in setUp and closed in tearDown, so each test gets its own port.
     */
    private ServerSocket server;
    private SocketBean bean;
    /**
     * Written by the server thread. Tests read it only after joining that thread, which makes the
     * write visible.
     */
    private byte[] received;

    @Before
    public void setUp() throws Exception {
        TelveLiaController.appContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 1 suits the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        // bean stays null when a test fails before creating it; closing its socket ends the
        // connection before the server socket goes.
        if (bean != null) {
            bean.closeSocket();
        }
        server.close();
    }

    /** Accepts one connection, reads one request frame into received and answers with reply. */
    private Thread serve(final byte[] reply) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Blocks until the bean connects. A failure here is only printed and leaves
                    // received null.
                    Socket s = server.accept();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Reads one frame: the type byte, the length as an unsigned big-endian short
                    // (0..65535), then exactly that many bytes.
                    int type = in.readUnsignedByte();
                    int length = in.readUnsignedShort();
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    // Rebuilds the frame byte by byte so tests can compare the raw bytes the bean
                    // sent; a length of 300, for instance, is written as 0x01 then 0x2C.
                    frame.write(type);
                    frame.write(length >> 8);
                    frame.write(length & 0xff);
                    frame.write(payload);
                    received = frame.toByteArray();
                    // received is set before answering, so it is filled even when the bean later
                    // rejects the reply.
                    answer(new DataOutputStream(s.getOutputStream()), reply, reply.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        return t;
    }

    /** Writes an answer frame's header and the first n bytes of reply. */
    private static void answer(DataOutputStream out, byte[] reply, int n) throws java.io.IOException {
        out.writeByte(0x82);
        // The header always gives the full reply length, so with a smaller n the bean is left
        // waiting for bytes that come later or never.
        out.writeShort(reply.length);
        out.write(reply, 0, n);
        out.flush();
    }

    /** Sends request (null: the one already handed in) and waits until the bean has finished it. */
    private void send(byte[] request) throws Exception {
        // A null request reuses the running bean, for requests handed in through setRequest.
        if (request != null) {
            bean = new SocketBean(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), 5000, request);
            bean.start();
        }
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s. Running out of time fails nothing here; the caller's
        // asserts do.
        while (bean.hasPendingRequest() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void requestIsFramedAndReplyGoesToController() throws Exception {
        byte[] request = "<startupInfo src=\"android\" dest=\"telvelia\"><id>0</id></startupInfo>".getBytes("UTF-8");
        byte[] reply = "<startupInfo><t>1700000000</t><ct>600000</ct></startupInfo>".getBytes("UTF-8");
        // appVersion is set and serverTime zeroed so the later assert sees only what this exchange
        // wrote.
        ServerSession.appVersion = "5.1.0";
        ServerSession.serverTime = 0;
        Thread t = serve(reply);
        send(request);
        // Joining makes received safe to read, and the 5 s bound keeps a stuck server from hanging
        // the test.
        t.join(5000);

        assertEquals(0x82, received[0] & 0xff);
        // The two length bytes rebuild the request size high byte first, and the payload must be
        // the request unchanged.
        assertEquals(request.length, ((received[1] & 0xff) << 8) + (received[2] & 0xff));
        byte[] payload = new byte[received.length - 3];
        System.arraycopy(received, 3, payload, 0, payload.length);
        assertArrayEquals(request, payload);

        assertEquals(2, bean.getStatus());
        assertArrayEquals(reply, bean.response);
        // the controller passed the startup answer on to ServerSession
        assertEquals(1700000000000L, ServerSession.serverTime);
    }

    @Test
    public void imagePacketIsFedToImageCache() throws Exception {
        ImageCache.init();
        try {
            String name = "/NEWS/vnexpress/1234567_1_240.jpg";
            byte[] nameBytes = name.getBytes("UTF-8");
            byte[] data = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4, 5, 6, (byte) 0xff, (byte) 0xd9};
            // an ad image the server lacks follows, with size 0
            byte[] adName = "/ADS/7.png".getBytes("UTF-8");
            // The packet header is 'i' plus an entry count (2 bytes), followed by two 8-byte
            // entries, so the first name starts at offset 18.
            int start = 2 + 8 * 2;
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write('i');
            packet.write(2);
            // Each entry holds a 4-byte offset (only the low byte is needed at these sizes), a
            // 1-byte name length and a 3-byte data size. The news image's name is 33 bytes and its
            // data 12.
            packet.write(new byte[] {0, 0, 0, (byte) start, (byte) nameBytes.length, 0, 0, (byte) data.length});
            // The ad entry starts after the first name and its data, at 18 + 33 + 12 = 63. It has
            // a 10-byte name and size 0, so no data follows it.
            packet.write(new byte[] {0, 0, 0, (byte) (start + nameBytes.length + data.length), (byte) adName.length, 0, 0, 0});
            packet.write(nameBytes);
            packet.write(data);
            packet.write(adName);

            Thread t = serve(packet.toByteArray());
            // ImageCache builds the request for the news image, so the answer comes back to the
            // same cache.
            send(ImageCache.buildImageRequest(name));
            t.join(5000);

            // An image packet still counts as a finished exchange.
            assertEquals(2, bean.getStatus());
            // the whole packet was consumed by the image cache, nothing is left for the controller
            assertNull(bean.response);
            // requestImage answers 12 for the news image just stored and 13 for the zero-size ad,
            // and no data is stored under the ad's file name.
            assertEquals(12, ImageCache.requestImage(name));
            assertEquals(13, ImageCache.requestImage("/ADS/7.png"));
            assertNull(DataService.readData("7.png"));
        } finally {
            // Stopping in finally keeps ImageCache from staying started after a failed assert.
            ImageCache.stop();
        }
    }

    @Test
    public void aRequestHandedInDuringAReadWaitsAndLeavesTheReadWhole() throws Exception {
        final byte[] first = "<startupInfo><t>1700000000</t><ct>600000</ct></startupInfo>".getBytes("UTF-8");
        final byte[] second = "<nl><pi>11</pi><vt>99</vt></nl>".getBytes("UTF-8");
        ServerSession.appVersion = "5.1.0";
        ServerSession.serverTime = 0;
        final java.util.concurrent.CountDownLatch handedIn = new java.util.concurrent.CountDownLatch(1);
        // one connection: the first answer comes in two parts, the second request is answered whole
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                in.readUnsignedByte();
                // The first request's content is read and discarded; only its framing matters
                // here.
                in.readFully(new byte[in.readUnsignedShort()]);
                // Only 10 bytes of the first answer go out, so the bean is mid-read when the
                // second request is handed in.
                answer(out, first, 10);
                // Holds the rest of the answer back until the test has called setRequest.
                handedIn.await();
                out.write(first, 10, first.length - 10);
                out.flush();
                // The second request must arrive on this same socket, since the server never
                // accepts again.
                in.readUnsignedByte();
                in.readFully(new byte[in.readUnsignedShort()]);
                answer(out, second, second.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        bean = new SocketBean(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), 5000,
                "<cf src=\"android\"><vt>3</vt></cf>".getBytes("UTF-8"));
        bean.start();
        // Half a second lets the bean send the first request and begin reading the partial answer.
        Thread.sleep(500);
        bean.setRequest("<cf src=\"android\"><vt>2</vt></cf>".getBytes("UTF-8"));
        // Releases the server only after setRequest has returned, so the hand-in always lands
        // during the read.
        handedIn.countDown();
        t.join(5000);
        // Waits for the handed-in request to finish; the server thread has already been joined.
        send(null);

        // the first answer reached the controller whole, the second came on the same connection
        assertEquals(1700000000000L, ServerSession.serverTime);
        assertEquals(2, bean.getStatus());
        // Only the second answer is left in response.
        assertArrayEquals(second, bean.response);
    }

    @Test
    public void aReplyCutShortOrNeverSentEndsTheRequestWithAnError() throws Exception {
        final byte[] reply = "<startupInfo><t>1700000000</t><ct>600000</ct></startupInfo>".getBytes("UTF-8");
        ServerSession.appVersion = "5.1.0";
        ServerSession.serverTime = 0;
        // the first connection closes after part of the answer, the second never answers
        Thread t = new Thread(() -> {
            try {
                // Try-with-resources closes this first connection after 20 bytes of the announced
                // answer, so the bean reads a short stream.
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    in.readUnsignedByte();
                    in.readFully(new byte[in.readUnsignedShort()]);
                    answer(new DataOutputStream(s.getOutputStream()), reply, 20);
                }
                // The second connection takes the request bytes but sleeps 3 s without answering.
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[100]);
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        // 500 here, against 5000 elsewhere; the second half of this test expects the silent server
        // to fail the request well before its 3 s sleep ends.
        bean = new SocketBean(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), 500,
                "<cf src=\"android\"></cf>".getBytes("UTF-8"));
        bean.start();
        send(null);
        // The partial answer gives status 3 and no response, and serverTime stays 0, so none of it
        // reached the controller.
        assertEquals(3, bean.getStatus());
        assertNull(bean.response);
        assertEquals(0, ServerSession.serverTime);

        long start = System.currentTimeMillis();
        // The second request goes out on a new connection, because the server closed the first.
        bean.setRequest("<cf src=\"android\"></cf>".getBytes("UTF-8"));
        send(null);
        assertEquals(3, bean.getStatus());
        // Failing within 2.5 s means the bean gave up before the server's 3 s sleep ended.
        assertTrue(System.currentTimeMillis() - start < 2500);
    }

    @Test
    public void tooShortReplyIsRejected() throws Exception {
        // The reply "<x></x>" is only 7 bytes, framed normally.
        Thread t = serve("<x></x>".getBytes("UTF-8"));
        send("<cf src=\"android\"></cf>".getBytes("UTF-8"));
        t.join(5000);

        // The request still reached the server; only the reply is refused, with status 3 and no
        // response.
        assertTrue(received != null);
        assertEquals(3, bean.getStatus());
        assertNull(bean.response);
    }
}
