/*
 * Pairs the peripheral in use with its nonce. The nonce stays null until it is set, and it is the
 * only part that can change after construction.
 */
package com.miviza.okdrksdk.helper;

import com.miviza.okdrksdk.blessed.BluetoothPeripheral;

/**
 * The module BleHandler is connected to, with the nonce from its first notification.
 */
public class ConnectedPeripheral {
    private final BluetoothPeripheral peripheral;
    private String nonce;

    public ConnectedPeripheral(BluetoothPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    public BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
