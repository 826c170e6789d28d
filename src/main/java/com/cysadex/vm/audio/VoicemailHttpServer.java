package com.cysadex.vm.audio;

/**
 * Serves the contents of a voicemail message on a TCP port.
 */
public interface VoicemailHttpServer {
    /**
     * Gets the URL of the served voicemail message.
     */
    String getUrl(); 
    
    /**
     * Gets the TCP port the voicemail server is listening on.
     */
    int getTcpPort();
    
    /**
     * Gets the number of bytes written for the HTTP reply.
     */
    long getBytesWritten();
    
    /**
     * Stops the server and cleans up resources.
     */
    void shutdown();
}
