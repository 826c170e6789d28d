package com.cysadex.vm.io;

import org.apache.http.conn.scheme.SocketFactory;

/**
 * NotingDelegatedSocketFactory for standard socket implementations like
 * plain or SSL.
 * 
 * @see NotingDelegatedSocketFactory
 */
public class StandardNotingDelegatedSocketFactory extends NotingDelegatedSocketFactory<SocketFactory> {

    /**
     * Adds socket tracking to a plain or SSL factory that does not support layering.
     */
    public StandardNotingDelegatedSocketFactory(SocketFactory delegated) {
        super(delegated);
    }

}
