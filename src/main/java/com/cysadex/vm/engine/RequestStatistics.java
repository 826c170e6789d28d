package com.cysadex.vm.engine;

import com.cysadex.vm.common.Logger;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Collects statistics for HTTP requests and provides access to them.
 * This allows us to verify that we are sending & receiving requests at
 * the expected rate, and to debug any issues with HTTP requests.
 * 
 * Statistics are stored in a queue of request entries, with newer entries replacing
 * older ones: this should give us some concept of recent history.
 */
public class RequestStatistics {
    
    private static Logger sLog = new Logger("RequestStatistics");
    
    /**
     * Number of request entries that we store per client.
     */
    static final int MAX_ENTRIES = 200;
    
    /**
     * Request statisics for a particular object.
     */
    private static Map<String, RequestStatistics> sInstances = Collections
            .synchronizedMap(new WeakHashMap<String, RequestStatistics>());
    
    ArrayDeque<RequestEntry> mEntries = new ArrayDeque<RequestEntry>();
    private String mName;

    public RequestStatistics(String name) {
        mName = name;
        // A second instance created with an equal name replaces the first in the map.
        sInstances.put(name, this);
    }
    
    
    /**
     * Callback to store that we have started another request.
     * 
     * @param timeout set for longpolling request
     */
    public void onStartRequest(long timeout) {
        
        sLog.debug("onStartRequest");
        
        insertOrRecycleEntry().setUp(EntryType.START, timeout, null);
    }
    
    /**
     * Callback to store that the latest request succeeded, getting events.
     */
    public void onSuccessGotEvents() {
        
        sLog.debug("onSuccessGotEvents");
        
        insertOrRecycleEntry().setUp(EntryType.SUCCESS_GOT_EVENTS, 0, null);
    }
    
    /**
     * Callback to store that the latest request succeeded, getting no new events.
     */
    public void onSuccessNoEvents() {
        
        sLog.debug("onSuccessNoEvents");
        
        insertOrRecycleEntry().setUp(EntryType.SUCCESS_NO_EVENTS, 0, null);
    }
    
    
    /**
     * Callback to store that the latest request failed.
     */
    public void onSocketTimeout() {
        
        // The log text says onFailure, but the entry is stored as FAILED for a socket timeout.
        sLog.debug("onFailure");
        
        insertOrRecycleEntry().setUp(EntryType.FAILED, 0, null);
    }
    
    /**
     * Callback to store that the latest request failed because the previous request was too
     * long ago.
     */
    public void onLastRequestTooOld() {
        
        sLog.debug("onLastRequestTooOld");
        
        insertOrRecycleEntry().setUp(EntryType.TOO_OLD, 0, null);
    }
    
    
    /**
     * Store details of an exception that occurred whilst processing a request.
     * 
     * @param exception exception
     */
    public void onIOException(IOException exception) {
        
        sLog.debug("onIOException");
        
        // Only the exception class is stored, not its message or stack, so each entry stays small.
        insertOrRecycleEntry().setUp(EntryType.FAILED, 0, exception.getClass());
    }
    
    
    /**
     * Store details of an uncaught exception that occurred whilst processing a request.
     * 
     * @param exception exception
     */
    public void onException(Throwable exception) {
        
        sLog.debug("onException");
        
        insertOrRecycleEntry().setUp(EntryType.EXCEPTION, 0, exception.getClass());
    }
    
    /**
     * Find an entry to store request details in, recycling the oldest if we have reached
     * MAX_ENTRIES.
     * 
     * @return entry to store details in
     */
    private RequestEntry insertOrRecycleEntry() {
        
        RequestEntry ret;
        // Locks on the deque so concurrent callbacks cannot push the size past MAX_ENTRIES.
        synchronized(mEntries) {
            
            if (mEntries.size() >= MAX_ENTRIES) {
                
                if (sLog.isLoggingVerbose()) {
                    sLog.verbose("Recycling oldest entry");
                }
                // Once full, the oldest entry is reused in place: the deque stays at 200 entries
                // and no new objects are allocated.
                ret = mEntries.removeFirst();
            }
            else {
                if (sLog.isLoggingVerbose()) {
                    sLog.verbose("Entries not full, adding one");
                }
                
                ret = new RequestEntry();
            }
            mEntries.add(ret);
        }
        
        // setUp is called after the lock is released, so a concurrent toString may print this
        // entry with its old values.
        return ret;
    }

    /**
     * Return the complete map of request statistics instances.
     * 
     * @return complete map
     */
    public static Map<String, RequestStatistics> getAllInstances() {
        
        // A read-only view; it still reflects later additions and removals, and iterating it needs
        // the lock on sInstances.
        return Collections.unmodifiableMap(sInstances);
    }
    
    
    /**
     * Return a string showing all request statistics for this process.
     * 
     * @return statistics
     */
    public static String dumpAllInstances() {
        
        StringBuilder s = new StringBuilder();
        
        Map<String, RequestStatistics> map = sInstances;
        // Iterating a synchronized map requires holding its lock by hand; otherwise a concurrent
        // put could throw ConcurrentModificationException.
        synchronized(map) {
            
            for (RequestStatistics requestStats : map.values()) {
                
                if (requestStats != null) {
                    String statsAsString = requestStats.toString();
                    // Instances with no entries produce an empty string and are left out of the
                    // dump.
                    if (!statsAsString.equals("")) {
                        s.append(statsAsString);
                        s.append('\n');
                    }
                }
            }
        }
        
        return s.toString();
    }
    

    @Override
    public String toString() {
        
        StringBuilder s = new StringBuilder();
        
        synchronized(mEntries) {
            
            // The header is written only when there are entries, which is what lets
            // dumpAllInstances drop empty instances.
            if (mEntries.size() > 0) {
                s.append("Comet request stats for " + mName + ":\n");
            }
            for (RequestEntry entry : mEntries) {
                
                s.append(entry.toString());
                s.append('\n');
            }
        }
        
        return s.toString();
    }

    
    
    /**
     * Used to store the type of a particular entry - for example whether it
     * is the start of a comet request (with the given timeout) or details
     * about the result of a request.
     */
    private static enum EntryType {
        SUCCESS_GOT_EVENTS, FAILED, START, TOO_OLD, SUCCESS_NO_EVENTS, EXCEPTION
    }
    
    
    /**
     * Information about an individual entry for a comet request.
     */
    public class RequestEntry {

        private long mTimestamp;
        private EntryType mResult;
        private long mDuration;
        private Class<?> mClass;
        
        /**
         * This should be the only entry point to store information, as it guarantees that
         * no more information can be stored until the Entry has been recycled.
         * 
         * @param result entry type
         * @param timeout set for longpolling request
         * @param exceptionClass class of exception thrown whilst processing request
         */
        public void setUp(EntryType result, long timeout, Class<?> exceptionClass) {
            
            mTimestamp = System.currentTimeMillis();
            mResult = result;
            // Duration holds the requested timeout, not a measured time, and is 0 for every type
            // except START.
            mDuration = timeout;
            mClass = exceptionClass;
        }
        
        
        @Override
        public String toString() {
            
            String classString = (mClass == null) ? "null" : mClass.getName();  
            return (mTimestamp + " " +
                    mResult + ", Duration=" + mDuration + ", Class=" + classString);
        }
    }
    
}
