package com.cysadex.vm.io;

import com.cysadex.vm.common.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

/**
 * SocketFactory that delegates work to some other SocketFactory.
 * 
 * @param <T> The type of the delegated socket factory
 */
public class NotingDelegatedSocketFactory<T extends SocketFactory> implements SocketFactory {

    private static final Logger sLog = new Logger("NotingDelegatedSocketFactory");

    private final T mSocketFactory;
    /**
     * volatile so getLastSocket sees the latest socket set by whichever thread created it.
     */
    private volatile Socket mLastSocket;

    public NotingDelegatedSocketFactory(T delegated) {
        mSocketFactory = delegated;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        // sock must not be null here, because its hashCode is logged before delegating.
        sLog.debug("connect socket " + sock.hashCode() + " to " + host + ":" + port);

        Socket retSocket = getSocketFactory().connectSocket(sock, host, port, localAddress, localPort, params);
        sLog.debug("Return socket " + retSocket.hashCode() + " " + retSocket);

        return retSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        sLog.debug("Creating a plain socket");
        Socket retSocket = getSocketFactory().createSocket();
        // This returns the local socket, not mLastSocket; another thread creating a socket in
        // between can change mLastSocket.
        onSocketCreated(retSocket);
        return retSocket;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return getSocketFactory().isSecure(sock);
    }

    /**
     * Returns the most recent socket recorded by onSocketCreated, or null if no socket has been
     * recorded yet.
     */
    public Socket getLastSocket() {
        return mLastSocket;
    }
    
    /**
     * Called once a new socket is created.
     * 
     * The default implementation keeps track of the current socket.
     */
    protected void onSocketCreated(Socket s) {
        sLog.debug("new socket " + s + "@" + s.hashCode());
        // Only one socket is kept, and each new socket replaces the previous one.
        mLastSocket = s;
    }

    protected T getSocketFactory() {
        return mSocketFactory;
    }

}
