// STAND-IN: replaces the keystore-ultimate library (not served by Maven Central); see README.
package com.github.leonardoxh.keystore;

/** Keeps string values under an alias. */
public interface CipherStorage {
    void encrypt(String alias, String value);

    String decrypt(String alias);

    void removeKey(String alias);
}
