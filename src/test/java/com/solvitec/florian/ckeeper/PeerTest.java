/*
 * Gives each test a fresh CkSocket and a peer thread on an ephemeral loopback port, and tears both
 * down afterwards. A test queues its replies with reply before making the call that triggers them.
 * The peer takes one queued reply per request it reads, matched only by order, and waits at most
 * five seconds for it. connect wraps the usual handshake. The peer accepts a single client, so
 * each test gets exactly one connection.
 */
package com.solvitec.florian.ckeeper;

import com.solvitec.florian.ckeeper.enums.ConnTypes;
import com.solvitec.florian.ckeeper.exceptions.NotRunningException;
import com.solvitec.florian.ckeeper.utils.CkSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Base of the tests: a scripted peer on a loopback port plays the unit. It reads each request up
 * to '#', records it and writes the next scripted reply as it is; a '~' in a reply splits it in
 * two pieces written 50 ms apart.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PeerTest {
    /**
     * Added to the scripted key 1000, this gives the 1234 that the handshake tests expect in $57.
     */
    protected static final int SEED = 234;
    protected ServerSocket peer;
    /**
     * Written by the peer thread and read by the test thread, hence a copy-on-write list.
     */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    protected CkSocket ck;

    @Before
    public void startPeer() throws Exception {
        peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ck = new CkSocket();
        Thread serve = new Thread(this::serve);
        // A daemon, so a peer still blocked in accept or read does not keep the JVM from exiting.
        serve.setDaemon(true);
        serve.start();
    }

    @After
    public void stopPeer() throws Exception {
        try {
            ck.Disconnect();
        } catch (NotRunningException e) {
            // never connected
        }
        peer.close();
    }

    private void serve() {
        try (Socket client = peer.accept()) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder request = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                request.append((char) c);
                if (c != '#') {
                    continue;
                }
                requests.add(request.toString());
                request.setLength(0);
                // If no reply is queued within five seconds, nothing is written for this request
                // and the peer goes on reading the next one.
                String reply = replies.poll(5, TimeUnit.SECONDS);
                String[] pieces = reply == null ? new String[0] : reply.split("~");
                for (int i = 0; i < pieces.length; i++) {
                    if (i > 0) {
                        Thread.sleep(50);
                    }
                    out.write(pieces[i].getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
        } catch (Exception e) {
            // the test closed the peer
        }
    }

    protected void reply(String... frames) {
        replies.addAll(Arrays.asList(frames));
    }

    /** A port with nothing listening on it. */
    protected static int closedPort() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening there
        // afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Connects as a host machine with key 1000, then forgets the handshake's requests. */
    protected void connect() throws Exception {
        reply("$47|1000#", "$57|5#");
        assertTrue(ck.Connect("localhost", peer.getLocalPort(), closedPort(), ConnTypes.HostMachine, SEED));
        requests.clear();
    }
}
