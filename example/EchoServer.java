/*
 * Starts a socket server on the port given as the first argument and answers each JSON request on
 * its socket. It passes the client-thread class and the EchoMultiplexer class to SocketServer_2,
 * then runs the server on the calling thread. A "text" request is echoed back. A "file" request is
 * sent only if its real path lies inside the folder the program was started in. Any other type
 * gets a one-line error reply.
 */
import java.io.IOException;
import java.net.Socket;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;

import SocketServer.ClientServiceThreadJSON;
import SocketServer.Debug;
import SocketServer.FileTransfer;
import SocketServer.IMultiplexer;
import SocketServer.SocketServer_2;
import SocketServer.TextTransfer;

/**Example caller: serves {"type":"text","message":..} by echo and {"type":"file","path":..} by sending the file,
 * if it is inside the folder the server was started in.
 * Usage: EchoServer port [VERBOSE|DEBUG|WARNING|ERROR|MUTE]
 */
public class EchoServer {

    public static class EchoMultiplexer implements IMultiplexer {
        /**
         * Paths.get("") is the current working directory, fixed once when the class loads.
         */
        private static final Path FOLDER = Paths.get("").toAbsolutePath();

        @Override
        public void parse(JSONObject json, Socket sock) {
            Object type = json.get("type");
            try {
                if ("text".equals(type)) {
                    TextTransfer.sendReply(sock, "UTF-8", String.valueOf(json.get("message")));
                } else if ("file".equals(type)) {
                    // toRealPath resolves ".." and symbolic links and throws an IOException if the
                    // file does not exist. So a path such as "../x" ends up outside FOLDER and
                    // fails the check below.
                    Path file = FOLDER.resolve(String.valueOf(json.get("path"))).toRealPath();
                    if (file.startsWith(FOLDER)) {
                        FileTransfer.sendFile(sock, file.toFile());
                    } else {
                        TextTransfer.sendReply(sock, "UTF-8", "Not in the served folder: " + json.get("path"));
                    }
                } else {
                    TextTransfer.sendReply(sock, "UTF-8", "Unknown type: " + type);
                }
            } catch (IOException | InvalidPathException e) {
                // On a failure the client gets no reply; the message is only printed.
                System.out.println("[EchoMultiplexer]: " + e.getMessage());
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) {
        // args[0] must be present and numeric, or main throws before any server is built.
        int port = Integer.parseInt(args[0]);
        // Debug.valueOf throws IllegalArgumentException for a mode name it does not know.
        Debug mode = args.length > 1 ? Debug.valueOf(args[1]) : Debug.DEFAULT_DEBUG_MODE;
        SocketServer_2 server = new SocketServer_2(port, (Class) ClientServiceThreadJSON.class, (Class) EchoMultiplexer.class, mode);
        System.out.println(server);
        server.run();
    }
}
