// STAND-IN: replaces the keystore-ultimate library (not served by Maven Central); see README.
// It does not encrypt: each value is kept under its alias in the app's private preferences.
package com.github.leonardoxh.keystore;

import android.content.Context;
import android.content.SharedPreferences;

public final class CipherStorageFactory {
    private CipherStorageFactory() {
    }

    public static CipherStorage newInstance(Context context) {
        final SharedPreferences preferences =
                context.getSharedPreferences("cipher_storage", Context.MODE_PRIVATE);
        return new CipherStorage() {
            @Override
            public void encrypt(String alias, String value) {
                preferences.edit().putString(alias, value).apply();
            }

            @Override
            public String decrypt(String alias) {
                return preferences.getString(alias, null);
            }

            @Override
            public void removeKey(String alias) {
                preferences.edit().remove(alias).apply();
            }
        };
    }
}
