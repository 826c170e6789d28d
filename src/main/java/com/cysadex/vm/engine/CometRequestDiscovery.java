package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

/**
 * Learns how long an events long poll can be held open on this network. The server is asked to
 * hold the poll for getTimeout() seconds; the socket waits a little longer than that. A poll that
 * the server answers empty after the full time shows the network kept it open, so the time is
 * lengthened (up to a cap); a socket error suggests something in between drops idle connections
 * sooner, so the time is shortened (down to a floor).
 */
class CometRequestDiscovery
{
    /**
     * Methods are synchronized so that reads and updates from different threads see one value.
     */
    private static final Logger sLog = new Logger("CometRequestDiscovery");

    /** Poll times, in seconds */
    static final int INITIAL_TIMEOUT = 60;
    static final int MIN_TIMEOUT = 15;
    static final int MAX_TIMEOUT = 600;
    static final int TIMEOUT_STEP = 60;

    /** How much longer than the poll the socket waits, in milliseconds */
    static final int SOCKET_MARGIN = 15 * 1000;

    private int mTimeout = INITIAL_TIMEOUT;

    /** Socket timeout for a poll, in milliseconds */
    synchronized int getSocketTimeout()
    {
        // For example, a 60 s poll gives 75000 ms. At the 600 s cap it gives 615000 ms, well
        // within int range.
        return mTimeout * 1000 + SOCKET_MARGIN;
    }

    /** Time for the server to hold a poll, in seconds */
    synchronized long getTimeout()
    {
        return mTimeout;
    }

    /** The poll failed on the socket: hold polls for half as long */
    synchronized void onCometSocketError()
    {
        // For example, 60 halves to 30, then 15, and stays at MIN_TIMEOUT after that.
        mTimeout = Math.max(MIN_TIMEOUT, mTimeout / 2);
        sLog.info("Socket error, poll timeout now " + mTimeout);
    }

    /** The server held the poll for the whole time: try a longer one */
    synchronized void onServerTimeout()
    {
        // Grows 60, 120 and so on, reaching the 600 s cap after nine server timeouts from the
        // start.
        mTimeout = Math.min(MAX_TIMEOUT, mTimeout + TIMEOUT_STEP);
        sLog.debug("Server timeout, poll timeout now " + mTimeout);
    }
}
