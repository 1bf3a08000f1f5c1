/*
 * An immutable value for a module's answer to a payload; BleListener.onFeedback delivers it, and
 * the tests read it through type and isSuccessful.
 */
package com.miviza.okdrksdk.helper;

/**
 * A module's answer to a payload: its type ("opened" or "closed") and whether the door opened.
 */
public class BluetoothResult {
    private final String type;
    private final boolean successful;

    public BluetoothResult(String type, boolean successful) {
        this.type = type;
        this.successful = successful;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
