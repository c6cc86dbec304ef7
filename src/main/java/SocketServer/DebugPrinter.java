/*
 * Prints tagged messages to standard output when a message's level is at or above the printer's
 * configured level, in the enum order VERBOSE, DEBUG, WARNING, ERROR. A printer set to MUTE prints
 * nothing.
 */
package SocketServer;

import java.util.Objects;

class DebugPrinter {
    private Debug debugMode;
    private String tag;
    
    /**
     * 
     * @param debugMode debug mode (incremental)
     * @param tag tag to put on print
     */
    public DebugPrinter(Debug debugMode, String tag) {        
        this.debugMode=debugMode;
        this.tag=tag;
    }

    public Debug getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(Debug debugMode) {
        this.debugMode = debugMode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    
    /**
     * The entry case is the message level, and each case below it checks one lower mode, so the
     * message prints exactly once when the configured mode is that level or lower. For example,
     * print(WARNING, m) under mode DEBUG fails the WARNING check, matches the DEBUG check and
     * prints. print(VERBOSE, m) under mode ERROR reaches only the VERBOSE check and prints
     * nothing. A MUTE message matches no case.
     */
    public void print(Debug debugMode, String message){
        switch(debugMode){
            //No break used on purpose! 
            //to make lower modes print if higher modes are enabled, except for MUTE 
            
            case ERROR:
                if(this.debugMode==Debug.ERROR) print(message);
            case WARNING:
                if(this.debugMode==Debug.WARNING) print(message);
            case DEBUG:
                if(this.debugMode==Debug.DEBUG) print(message);
            case VERBOSE:
                if(this.debugMode==Debug.VERBOSE) print(message);
        }
    }
    
    private void print(String message){
        System.out.println(tag+message);
    }  
    
    @Override
    public String toString() {
        return "DebugPrinter{"+"level="+getDebugMode()+", tag="+getTag()+'}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        final DebugPrinter other = (DebugPrinter) obj;
        return Objects.equals(this.tag, other.tag) && this.debugMode == other.debugMode;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.debugMode);
        hash = 37 * hash + Objects.hashCode(this.tag);
        return hash;
    }
    
}
