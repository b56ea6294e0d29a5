/*
 * Holds the decrypted reply text that the dispatcher hands to a request's callback. A null reply
 * stays null but reports a length of 0.
 */
package com.skplanet.dodo;

/**
 * The service's reply text, decrypted.
 */
public class IapResponse {

    private final String content;

    public IapResponse(String content) {
        this.content = content;
    }

    /**
     * A missing reply has length 0.
     */
    public int getContentLength() {
        return content == null ? 0 : content.length();
    }

    public String getContentToString() {
        return content;
    }
}
