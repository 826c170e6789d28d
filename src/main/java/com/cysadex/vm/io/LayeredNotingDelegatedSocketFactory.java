/*
 * Wraps a layered socket factory so that building a socket on top of an existing one is delegated,
 * logged and reported through onSocketCreated before the delegate's socket is returned.
 */
package com.cysadex.vm.io;

import com.cysadex.vm.common.Logger;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.scheme.LayeredSocketFactory;

/**
 * NotingDelegatedSocketFactory that allows socket tunelling.
 */
public class LayeredNotingDelegatedSocketFactory extends NotingDelegatedSocketFactory<LayeredSocketFactory> implements LayeredSocketFactory {
    
    private static Logger sLog = new Logger("LayeredNotingDelegatedSocketFactory");

    public LayeredNotingDelegatedSocketFactory(LayeredSocketFactory delegated) {
        super(delegated);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        sLog.debug("Creating a layered socket from socket: " + socket);
        // The delegate does the layering, and autoClose is passed through unchanged.
        Socket retSocket = getSocketFactory().createSocket(socket, host, port, autoClose);
        onSocketCreated(socket);
        return retSocket;
    }

}
