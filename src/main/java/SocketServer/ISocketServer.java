/*
 * A Runnable server that other threads can stop, whose logging they can adjust and whose port and
 * completion they can query.
 */
package SocketServer;

public interface ISocketServer extends Runnable{
    
    public void stop();
    public void setDebugMode(Debug mode);
    public Debug getDebugMode();
    
    public int getPort();
    public Class getClientServiceThreadClass();
    public boolean isComplete();
    
}
