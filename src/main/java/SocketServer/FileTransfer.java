/*
 * Streams a file's bytes over a socket in fixed-size chunks and then closes the socket, so each
 * call uses up one connection. One static printer logs for all calls; it takes the default level
 * when the class loads and changes through setDebugMode.
 */
package SocketServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class FileTransfer {
    private static final String TAG="["+FileTransfer.class.getSimpleName()+"]: ";
    private static final DebugPrinter DP = new DebugPrinter(Debug.DEFAULT_DEBUG_MODE, TAG);
   

    public static void setDebugMode(Debug debugMode){
        DP.setDebugMode(debugMode);
    }
    
    /**Sends a file through socket
     * @param socket Socket to send file through
     * @param file File to send
     */    
    public static void sendFile(Socket socket, File file) throws IOException {
        DP.print(Debug.DEBUG, "File transfer started");
        BufferedInputStream connBIS=null;
        OutputStream connOS=null;

        try(FileInputStream fileIS=new FileInputStream(file)){
            DP.print(Debug.VERBOSE, "File opened");
            connBIS = new BufferedInputStream(fileIS);
            connOS = socket.getOutputStream();

            // The length is taken once and fixes when the loop ends; a zero-length file skips the
            // loop, and the socket is simply closed.
            long fileLength = file.length();
            long current = 0;

            DP.print(Debug.VERBOSE, "Sending "+file.getName()+"..");
            while(current!=fileLength){
                int size = 10000;
                // Full 10000-byte chunks are taken while at least that many bytes remain, then one
                // shorter final chunk, so a 25000-byte file goes out as 10000, 10000 and 5000.
                if(fileLength - current >= size){
                    current += size;
                    
                }else{
                    size = (int) (fileLength - current);
                    current = fileLength;
                }
                byte[]contents = new byte[size];
                // Writes only as many bytes as readNBytes reports it filled.
                connOS.write(contents, 0, connBIS.readNBytes(contents, 0, size));
            }
            DP.print(Debug.DEBUG, "File sent succesfully!");
        }catch(IOException e) {
            if(DP.getDebugMode()!=Debug.MUTE) e.printStackTrace();            
            DP.print(Debug.ERROR, e.getMessage());
            // The new exception carries only the message text, not the original cause; the finally
            // block still closes everything before it reaches the caller.
            throw new IOException(e.getMessage());       
                   
        }finally{
            try{
                 if (socket != null) socket.close();
                 if (connOS != null){
                     connOS.flush();  
                     connOS.close();
                 }
                 if (connBIS != null) connBIS.close();
                     
            } catch (IOException ex) {
                if(DP.getDebugMode()!=Debug.MUTE) ex.printStackTrace();
                DP.print(Debug.WARNING, ex.getMessage());
            }
        }
    }
    
    
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
}
