/*
 * Dispatches a parsed JSON request, given the client socket to answer through.
 */
package SocketServer;

import java.net.Socket;

import org.json.simple.JSONObject;

public interface IMultiplexer {
    public void parse(JSONObject json, Socket sock);
}
