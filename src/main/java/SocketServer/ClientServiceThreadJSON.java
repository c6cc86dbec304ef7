/*
 * Serves one accepted client connection: it reads a single line from the socket, parses it as a
 * JSON object and hands that object, along with the still-open socket, to a multiplexer. The
 * multiplexer is created by reflection, once per instance, in the constructor. The socket must be
 * supplied through setClientSocket before run is started on a thread. Whatever the multiplexer
 * does with the socket has to finish inside its parse call, because run closes the socket as soon
 * as parse returns or a read, parse or cast error occurs.
 */
package SocketServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.Objects;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ClientServiceThreadJSON implements IClientServiceThread{
    private static final String TAG="["+ClientServiceThreadJSON.class.getSimpleName()+"]: ";
    
    private final DebugPrinter dp;
    private final IMultiplexer multiplexer;
    private Socket socket;
    
    public ClientServiceThreadJSON(Class<IMultiplexer> multiplexerClass) throws ClassCastException{
        this(multiplexerClass, Debug.DEFAULT_DEBUG_MODE);
    }
    
    public ClientServiceThreadJSON(Class<IMultiplexer> multiplexerClass, Debug debugMode) throws ClassCastException {
        dp = new DebugPrinter(debugMode, TAG);
        dp.print(Debug.DEBUG, "Creating client service thread..");
        
        dp.print(Debug.VERBOSE, "Checking multiplexer class definition: "+ multiplexerClass.getName()+"..");
        //Check for class definition
        if(!Arrays.asList(multiplexerClass.getInterfaces()).contains(IMultiplexer.class)){
            // Reached when IMultiplexer is not among the interfaces the class declares directly,
            // so a class that inherits it only through a superclass is rejected too.
            dp.print(Debug.ERROR, "Class definition invalid: "+multiplexerClass);
            throw new ClassCastException("Class must implement IMultiplexer but was of "+Arrays.toString(multiplexerClass.getInterfaces()));
        }
        try {          
            // Needs a public zero-argument constructor. Any reflective failure, including an
            // exception thrown by that constructor, is rethrown below as a ClassCastException, so
            // callers see one failure type.
            multiplexer = multiplexerClass.getConstructor().newInstance();
        }catch (ReflectiveOperationException e) {
            dp.print(Debug.ERROR, "Class definition invalid: "+multiplexerClass);
            throw new ClassCastException(e.getMessage());
        }       
        dp.print(Debug.DEBUG, "Client service thread constructed!");
    }
    
    @Override
    public void setClientSocket(Socket socket) {
        dp.print(Debug.DEBUG, "Setting socket: "+socket);
        this.socket=socket;
    }
    
    @Override
    public void run() {
        dp.print(Debug.DEBUG, "Client service thread started");
        try{
            dp.print(Debug.VERBOSE, "Read request..");
            BufferedReader connBR = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the first line is read, so a request must be one JSON text ended by a newline.
            // readLine returns null when the client closes without sending a line, and the next
            // step turns that into an empty string before parsing.
            String input = connBR.readLine();
            dp.print(Debug.DEBUG, "Input="+input);
            
            dp.print(Debug.VERBOSE, "Parsing json..");
            // Valid JSON that is an array or a scalar still fails this cast and goes to the
            // ClassCastException branch, while malformed text goes there through ParseException.
            JSONObject jsonObj = (JSONObject) new JSONParser().parse(input == null ? "" : input);
            
            dp.print(Debug.VERBOSE, "Sending json object and socket to multiplexer..");
            multiplexer.parse(jsonObj, socket);
            
            dp.print(Debug.VERBOSE, "Request complete!");
        }catch(IOException | ParseException | ClassCastException e){
            if(dp.getDebugMode()!=Debug.MUTE) e.printStackTrace();
            dp.print(Debug.ERROR, e.getMessage());
        }finally{
            // Runs after normal completion as well as after a caught error, so the multiplexer
            // never gets to keep the connection open.
            try {
                if(socket!=null) socket.close();
            }catch (IOException e) {
                if(dp.getDebugMode()!=Debug.MUTE) e.printStackTrace();
                dp.print(Debug.ERROR, e.getMessage());
            }
        }
        dp.print(Debug.DEBUG, "End of client service thread!");
    }
    
    @Override
    public String toString() {
        return "ClientServiceThreadJSON{"+"multiplexer="+multiplexer.getClass().getSimpleName()+"printer="+dp+", socket="+socket+'}';
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        final ClientServiceThreadJSON other = (ClientServiceThreadJSON) obj;
        // The debug printer is ignored here, so two instances match when they hold equal
        // multiplexers and equal sockets.
        return Objects.equals(this.multiplexer, other.multiplexer) && Objects.equals(this.socket, other.socket);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + Objects.hashCode(this.multiplexer);
        hash = 41 * hash + Objects.hashCode(this.socket);
        return hash;
    }
    
}
