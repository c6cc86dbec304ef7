/*
 * Runs a blocking TCP accept loop on one port and gives each accepted connection to a fresh client
 * service object on its own daemon thread. The client service class is checked in the constructor.
 * For ClientServiceThreadJSON, a new instance is built per client from the multiplexer class and
 * the server's current debug mode. For any other class, its public zero-argument constructor is
 * kept and used. run is meant to execute on its own thread while another thread calls stop, which
 * is why the running flag, the completion flag and the server socket are volatile. Once run ends,
 * isComplete reports true.
 */
package SocketServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Objects;

public class SocketServer_2  implements ISocketServer{
    private static final String TAG="["+SocketServer_2.class.getSimpleName()+"]: ";

    private DebugPrinter dp;
    private final int port;
    /**
     * Null exactly when the client service class is ClientServiceThreadJSON; run and
     * getClientServiceThreadClass branch on that null.
     */
    private final Constructor<IClientServiceThread> cstConstructor;
    /**
     * Not checked here; it is validated only when a ClientServiceThreadJSON is built for an
     * incoming client.
     */
    private final Class<IMultiplexer> multiplexerClass;
    /**
     * Set true only in the constructor, so after stop, calling run again opens the port but leaves
     * the loop at once.
     */
    private volatile boolean running;
    private volatile boolean isComplete;
    private volatile ServerSocket serverSocket;

    /**
     * @param port Server port
     * @param clientServiceThreadClass Must implement {@link IClientServiceThread}
     * @param multiplexerClass Must implement {@link IMultiplexer}
     * @throws ClassCastException if clientServiceThread Class doesn't implement {@link IClientServiceThread} or has no zero-arguments constructor
     */
    public SocketServer_2(int port, Class<IClientServiceThread> clientServiceThreadClass, Class<IMultiplexer> multiplexerClass) throws NoSuchMethodException{
        this(port, clientServiceThreadClass, multiplexerClass, Debug.DEFAULT_DEBUG_MODE);
    }
    
    /**
     * @param port Server port
     * @param clientServiceThreadClass Must implement {@link IClientServiceThread}
     * @param multiplexerClass Must implement {@link IMultiplexer}
     * @param debugMode Sets debug mode while creating socket server
     * @throws ClassCastException if clientServiceThread Class doesn't implement {@link IClientServiceThread} or has no zero-arguments constructor
     */
    public SocketServer_2(int port, Class<IClientServiceThread> clientServiceThreadClass, Class<IMultiplexer> multiplexerClass, Debug debugMode) throws ClassCastException{
        dp = new DebugPrinter(debugMode, TAG);
        dp.print(Debug.DEBUG, "Creating socket server..");
       
        this.port=port;
        dp.print(Debug.VERBOSE, "Checking client service thread class definition: "+ clientServiceThreadClass.getName()+"..");
        //Check for class definition
        if(!Arrays.asList(clientServiceThreadClass.getInterfaces()).contains(IClientServiceThread.class)){
            dp.print(Debug.ERROR, "Class definition invalid: "+clientServiceThreadClass);
            throw new ClassCastException("Class must implement IClientServiceThread but was of "+Arrays.toString(clientServiceThreadClass.getInterfaces()));
        }
        //Check for class constructor
        try {
            // Compared by name. The JSON thread is built with arguments in run, so no constructor
            // lookup is done for it.
            if(!clientServiceThreadClass.getName().equals(ClientServiceThreadJSON.class.getName())){                
                // getConstructor finds public constructors only, so a private or package-private
                // no-argument constructor also fails here.
                cstConstructor = clientServiceThreadClass.getConstructor();
            }else{
                cstConstructor = null;
            }
            
        }catch (ReflectiveOperationException e) {
            e.printStackTrace();
            dp.print(Debug.ERROR, "Class definition invalid: "+clientServiceThreadClass);
            throw new ClassCastException(e.getMessage());
        }
        
        dp.print(Debug.VERBOSE, "Class definition accepted! Setting last parameters..");
        this.multiplexerClass=multiplexerClass;
        this.running=true;
        this.isComplete=false;
        dp.print(Debug.DEBUG, "Socket server constructed!");
    }
    
    @Override
    public void stop(){
        dp.print(Debug.DEBUG, "Stopping server by flag value");
        // Cleared before closing the socket, so that when accept fails on the closed socket the
        // loop sees running false and breaks quietly instead of reporting an error.
        running=false;
        try {
            // Null when run has not opened the port yet; in that case the cleared flag alone makes
            // run leave its loop right after opening the port.
            if(serverSocket!=null) serverSocket.close();
        } catch (IOException e) {
            dp.print(Debug.ERROR, e.getMessage());
        }
    }
    
    @Override
    public void run() {
        dp.print(Debug.DEBUG, "Starting socket server thread..");
        
        try (ServerSocket serverSocket = new ServerSocket(port)){
            // Published to the volatile field so that stop, called from another thread, can close
            // it and unblock accept.
            this.serverSocket = serverSocket;
            dp.print(Debug.DEBUG, "TCP server statet on port "+port+" using socket protocol");
            while (running) {
                try {
                    dp.print(Debug.DEBUG, "Waiting for client..");
                    Socket clientSocket = serverSocket.accept();
                    dp.print(Debug.VERBOSE, "Client connecting..");
                    StringBuilder sb = new StringBuilder();
                    // Each address byte is masked to 0 to 255 before printing, so a byte stored as
                    // -64 shows as 192. Every byte is dotted, so an IPv6 client appears as 16
                    // numbers.
                    for(byte ipFrag:clientSocket.getInetAddress().getAddress()){
                        sb.append(ipFrag & 0xFF).append('.');
                    }
                    // Drops the trailing dot the loop leaves.
                    sb.deleteCharAt(sb.length()-1);
                    dp.print(Debug.DEBUG, "Client connected: "+sb.toString()+"!");
                    
                    IClientServiceThread cst;
                    if(cstConstructor==null){                        
                        // Uses the mode at accept time, so setDebugMode affects only clients
                        // accepted afterwards. An invalid multiplexer class surfaces here as a
                        // ClassCastException, which the inner catch does not handle, so it ends
                        // the server through the outer catch.
                        cst = new ClientServiceThreadJSON(multiplexerClass, dp.getDebugMode());
                    }else{
                        // Reflective failures here are not IOExceptions either, and they also stop
                        // the server.
                        cst = cstConstructor.newInstance();
                    }
                    cst.setClientSocket(clientSocket);
                    
                    dp.print(Debug.VERBOSE, "Starting client service thread..");
                    Thread clientThread = new Thread(cst);
                    // Daemon threads do not keep the JVM alive, so a client still being served can
                    // be cut off when the rest of the program ends.
                    clientThread.setDaemon(true);
                    clientThread.start();
                    dp.print(Debug.DEBUG, "Client service thread started!");
                }catch(IOException e){
                    // After stop, the closed server socket lands here with running false and the
                    // loop ends normally. Any other I/O failure while running is logged and
                    // rethrown to the outer catch, which stops the server.
                    if(!running) break;
                    Debug debugMode=dp.getDebugMode();
                    
                    // In ERROR mode only the message is printed, the three lower modes print the
                    // full stack trace, and MUTE prints nothing.
                    if(debugMode == Debug.ERROR) System.out.println(TAG + "Error occured!: " + e.getMessage());
                    else if(debugMode == Debug.WARNING || debugMode == Debug.DEBUG || debugMode == Debug.VERBOSE) e.printStackTrace();
                    
                    throw new SocketException(e.getMessage());
                }
            }
        } catch (Exception ex) {
            Debug debugMode=dp.getDebugMode();
                    
            if(debugMode == Debug.ERROR) System.out.println(TAG + "Error occured!: "+ ex.getMessage());
            else if(debugMode == Debug.WARNING || debugMode == Debug.DEBUG || debugMode == Debug.VERBOSE) ex.printStackTrace();
        }
        // Reached whether the server was stopped, failed to bind the port or hit an error, since
        // the catch above takes every Exception.
        isComplete = true;
        dp.print(Debug.WARNING, "Socket server stopped!");
    }

    @Override
    public int getPort() {
        dp.print(Debug.VERBOSE, "getPort method called. Returned: "+port);
        return port;
    }

    @Override
    public Class getClientServiceThreadClass() {
        //No constructor is kept for the default JSON client service thread
        Class cstClass = cstConstructor == null ? ClientServiceThreadJSON.class : cstConstructor.getDeclaringClass();
        dp.print(Debug.VERBOSE, "getClientServiceThreadClass method called. Returned: "+cstClass);
        return cstClass;
    }

    @Override
    public boolean isComplete() {
        dp.print(Debug.VERBOSE, "isComplete method called. Returned: "+isComplete);
        return isComplete;
    }

    @Override
    public void setDebugMode(Debug mode) {
        dp.print(Debug.VERBOSE, "setDebugMode method called. Setting debug mode to "+mode+"..");
        dp.setDebugMode(mode);
        dp.print(Debug.VERBOSE, "Debug mode set");
    }

    @Override
    public Debug getDebugMode() {
        dp.print(Debug.VERBOSE, "getDebugMode method called. Returned: "+dp.getDebugMode());
        return dp.getDebugMode();
    }

    @Override
    public String toString() {
        dp.print(Debug.VERBOSE, "toString method called");
        // Goes through getPort and getClientServiceThreadClass, so at VERBOSE those calls are
        // logged too.
        return "Socket server on port "+getPort()+" using client service thread class: "+getClientServiceThreadClass().getName();
    }

    @Override
    public boolean equals(Object obj) {
        dp.print(Debug.VERBOSE, "equals method called");
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        final SocketServer_2 other = (SocketServer_2) obj;
        // Only port and constructor are compared, so two servers using ClientServiceThreadJSON on
        // the same port are equal whatever their multiplexer class.
        return this.port == other.port && Objects.equals(this.cstConstructor, other.cstConstructor);
    }

    @Override
    public int hashCode() {
        dp.print(Debug.VERBOSE, "hashCode method called");
        int hash = 3;
        hash = 61 * hash + this.port;
        // A null constructor hashes as 0, so for ClientServiceThreadJSON on port 8080 the result
        // is 61 * (61 * 3 + 8080) = 504043.
        hash = 61 * hash + Objects.hashCode(this.cstConstructor);
        return hash;
    }
    
}
