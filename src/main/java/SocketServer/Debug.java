/*
 * Logging levels ordered from most output to none; MUTE silences everything.
 */
package SocketServer;

public enum Debug {
    VERBOSE, DEBUG, WARNING, ERROR, MUTE;
    
    public static Debug DEFAULT_DEBUG_MODE = MUTE;
}
