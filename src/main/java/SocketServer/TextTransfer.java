/*
 * Writes text replies to a client socket, one message per line, and closes the socket's output
 * stream, and with it the socket, when done. Like FileTransfer, it logs through one shared static
 * printer.
 */
package SocketServer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Arrays;

public class TextTransfer {
    private static final String TAG="["+TextTransfer.class.getSimpleName()+"]: ";
    private static final DebugPrinter DP = new DebugPrinter(Debug.DEFAULT_DEBUG_MODE, TAG);
    

    
    public static void setDebugMode(Debug debugMode){
        DP.setDebugMode(debugMode);
    }
    
     /**Sends messages through socket, one per line
     * @param socket Client socket (closed after sending)
     * @param charsetEncoding Encoding type (e.g. UTF-8)
     * @param messages messages to send
     * @throws IOException if could not send message
     */
    public static void sendReply(Socket socket, String charsetEncoding, String...messages) throws IOException {
        DP.print(Debug.DEBUG, "Text transfer started..");
        DP.print(Debug.DEBUG, "Sending messages "+Arrays.toString(messages));
        
        // An unknown charset name fails here with an UnsupportedEncodingException, which is an
        // IOException, and is reported through the catch below. Closing the writer at the end of
        // the block closes the socket's output stream, which closes the socket.
        try(Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charsetEncoding))){
            DP.print(Debug.VERBOSE, "Output stream writer initialized");
            for(String message:messages){
                DP.print(Debug.VERBOSE, "Appending message \""+message+'"');
                // Each message gets a trailing newline, so sending OK and done writes OK, newline,
                // done, newline. A newline inside a message is written as is, and a null message
                // is written as the text null.
                out.append(message).append('\n');
            }
            DP.print(Debug.VERBOSE, "All messages added to writer. Sending writer..");
            out.flush();            
        }catch(IOException e){
            if(DP.getDebugMode()!=Debug.MUTE) e.printStackTrace();
            DP.print(Debug.ERROR, e.getMessage());
            
            String messagesString="NULL";
            if(messages!=null) messagesString=Arrays.toString(messages);
            
            // The message includes the original exception's toString but not its stack trace.
            throw new IOException("Could not send message(s) "+ messagesString+": "+e);
        }
        DP.print(Debug.DEBUG, "Complete!");
    }
    
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }    
    
}
