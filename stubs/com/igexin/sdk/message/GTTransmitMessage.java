// Stand-in for the Getui push SDK, which no registry here serves: only what the app calls.
package com.igexin.sdk.message;

/**
 * A pass-through message: the bytes that the sender pushed.
 */
public class GTTransmitMessage {

    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
