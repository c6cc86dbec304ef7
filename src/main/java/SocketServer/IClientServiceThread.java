/*
 * A Runnable that serves one client socket, which is set before the thread starts.
 */
package SocketServer;

import java.net.Socket;

public interface IClientServiceThread extends Runnable{
    
    public void setClientSocket(Socket socket);
}
