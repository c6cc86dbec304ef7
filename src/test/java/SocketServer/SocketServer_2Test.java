/*
 * Tests SocketServer_2 end to end over loopback. Each test picks a free port and runs the server
 * on a daemon thread. It then talks to the server through exchange, which connects, sends one line
 * and reads until the server closes. Echo serves as the multiplexer for the JSON client thread.
 * Custom is a client-service thread that ignores its input, which shows that the server builds the
 * class it is given.
 */
package SocketServer;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * The raw (Class) casts let classes of any type reach the constructors, which
 * refusesClassesOfTheWrongInterface relies on.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SocketServer_2Test {

    /**The caller's part: answers each request with its message.*/
    public static class Echo implements IMultiplexer {
        @Override
        public void parse(JSONObject json, Socket sock) {
            try {
                TextTransfer.sendReply(sock, "UTF-8", "echo:" + json.get("message"));
            } catch (IOException e) {
                // parse declares no checked exception, so the IOException is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }

    public static class Custom implements IClientServiceThread {
        private Socket socket;

        @Override
        public void setClientSocket(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // Closing the socket after the write ends the reading loop in exchange.
            try (Socket s = socket) {
                s.getOutputStream().write("custom\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system choose a free port; the socket is closed and only its
        // number is kept.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static SocketServer_2 jsonServer(int port) {
        return new SocketServer_2(port, (Class) ClientServiceThreadJSON.class, (Class) Echo.class, Debug.MUTE);
    }

    private static Thread start(SocketServer_2 server) {
        Thread t = new Thread(server);
        // As a daemon, a server thread that is still running does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**Sends one line to the server on 127.0.0.1 and returns every line it answers before closing.*/
    private static List<String> exchange(int port, String line) throws Exception {
        // The server thread may not have bound its port yet. Refused connections are retried every
        // 20 ms until 5 s have passed, then the ConnectException is rethrown.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                // A server that never closes makes readLine fail with a timeout after 5 s instead
                // of hanging the test.
                s.setSoTimeout(5000);
                s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                List<String> lines = new ArrayList<>();
                // Reads to end of stream, so exchange returns only once the server closes the
                // connection.
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
                return lines;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void servesEachJsonClientAndSurvivesALineThatIsNotJson() throws Exception {
        int port = freePort();
        start(jsonServer(port));

        assertEquals(List.of("echo:first"), exchange(port, "{\"message\":\"first\"}"));
        // A line that is not JSON gets no answer, but the connection still closes. The next
        // exchange shows that the server keeps serving.
        assertEquals(List.of(), exchange(port, "not json"));
        assertEquals(List.of("echo:second"), exchange(port, "{\"message\":\"second\"}"));
    }

    @Test
    public void createsCustomClientServiceThreadWithTheSocket() throws Exception {
        int port = freePort();
        start(new SocketServer_2(port, (Class) Custom.class, (Class) Echo.class, Debug.MUTE));

        // Custom writes "custom" whatever line is sent.
        assertEquals(List.of("custom"), exchange(port, "anything"));
    }

    @Test
    public void refusesClassesOfTheWrongInterface() {
        assertThrows(ClassCastException.class,
                () -> new SocketServer_2(0, (Class) String.class, (Class) Echo.class, Debug.MUTE));
        assertThrows(ClassCastException.class,
                () -> new ClientServiceThreadJSON((Class) String.class, Debug.MUTE));
    }

    @Test
    public void stopEndsRunWhileItWaitsForAClientAndABusyPortCompletesToo() throws Exception {
        int port = freePort();
        SocketServer_2 server = jsonServer(port);
        Thread t = start(server);
        assertEquals(List.of("echo:up"), exchange(port, "{\"message\":\"up\"}"));
        // isComplete stays false while run is still accepting clients.
        assertFalse(server.isComplete());

        // stop is called while run waits for the next client; the join is bounded to 5 s.
        server.stop();
        t.join(5000);
        assertFalse(t.isAlive());
        assertTrue(server.isComplete());

        // busy holds the port, so the second server cannot bind it. Its run, called on the test
        // thread, must still return and report completion.
        try (ServerSocket busy = new ServerSocket(0)) {
            SocketServer_2 blocked = jsonServer(busy.getLocalPort());
            blocked.run();
            assertTrue(blocked.isComplete());
        }
    }
}
