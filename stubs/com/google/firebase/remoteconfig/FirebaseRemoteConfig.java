// Stand-in for Firebase Remote Config (a Google service that cannot be reached here): fetch()
// really fetches the key/values from the stand-in server named by the system property
// "businfo.stub.server"; fetched values are seen only after activateFetched().
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Fetches key/values over HTTP on a new thread from the server named by the businfo.stub.server
 * property, on every call, ignoring cacheExpirationSeconds, which the real SDK honors as a cache
 * expiry.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;
    private Properties fetched, active = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {}

    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try (InputStream in = new URL(System.getProperty("businfo.stub.server") + "/remoteconfig").openStream()) {
                Properties values = new Properties();
                values.load(new java.io.InputStreamReader(in, "UTF-8"));
                synchronized (this) {
                    fetched = values;
                }
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return active.getProperty(key, "");
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
