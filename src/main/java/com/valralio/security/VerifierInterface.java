/*
 * Lets callers decide, by the calling process's uid, whether to trust a peer.
 */
package com.valralio.security;

public interface VerifierInterface {

    /**
     * Tells whether the process with this uid may be trusted.
     */
    boolean isValid(int uid);
}
