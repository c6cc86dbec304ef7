/*
 * Tests TextTransfer, FileTransfer and DebugPrinter. Before each test, connect builds a connected
 * pair of loopback sockets: served goes to the code under test and client reads what it sends. The
 * tests check one line per message in UTF-8, a file arriving byte for byte, an IOException for an
 * unknown charset or a missing file, and DebugPrinter's level filter.
 */
package SocketServer;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Socket client;
    private Socket served;

    @Before
    public void connect() throws IOException {
        // The listener only hands out one connection and is closed at once; the accepted socket
        // stays open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            served = listener.accept();
        }
        // Only the client reads, so a timeout on it is enough to keep a test from hanging.
        client.setSoTimeout(5000);
    }

    @After
    public void close() throws IOException {
        client.close();
        served.close();
    }

    @Test
    public void sendsEachMessageOnItsOwnLineThenCloses() throws IOException {
        TextTransfer.sendReply(served, "UTF-8", "one", "zwei ü", "три");

        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("one", in.readLine());
        assertEquals("zwei ü", in.readLine());
        assertEquals("три", in.readLine());
        // End of stream right after the third line shows the sender closed the connection after
        // its last message.
        assertNull(in.readLine());
        assertTrue(served.isClosed());
    }

    @Test
    public void unknownCharsetGivesIOException() {
        assertThrows(IOException.class, () -> TextTransfer.sendReply(served, "no-such-charset", "x"));
    }

    @Test
    public void sendsAFileOfSeveralChunksByteForByte() throws IOException {
        byte[] data = new byte[25000];
        // The fixed seed 7 gives the same bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);

        FileTransfer.sendFile(served, file);

        assertArrayEquals(data, client.getInputStream().readAllBytes());
        assertTrue(served.isClosed());
    }

    @Test
    public void missingFileGivesIOException() {
        assertThrows(IOException.class, () -> FileTransfer.sendFile(served, new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void printerPrintsAtOrAboveItsModeAndNothingWhenMuted() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped to capture the printer's output, and the finally block restores it
        // even if printing throws.
        System.setOut(new PrintStream(captured, true));
        try {
            DebugPrinter dp = new DebugPrinter(Debug.WARNING, "T:");
            for (Debug level : new Debug[]{Debug.VERBOSE, Debug.DEBUG, Debug.WARNING, Debug.ERROR}) {
                dp.print(level, level.name());
            }
            dp.setDebugMode(Debug.MUTE);
            dp.print(Debug.ERROR, "muted");
        } finally {
            System.setOut(out);
        }
        // With mode WARNING, VERBOSE and DEBUG are dropped and WARNING and ERROR are printed with
        // the "T:" prefix. After MUTE, ERROR prints nothing. Replacing "\r\n" makes the check
        // independent of the platform's line separator.
        assertEquals("T:WARNING\nT:ERROR\n", captured.toString().replace("\r\n", "\n"));
    }
}
