/*
 * Stand-in for Google Play services' GoogleApiClient. The stand-in services need no remote
 * connection, so connect() reports onConnected on the main thread unless disconnect() comes first.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<ConnectionCallbacks> callbacks;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable connected = new Runnable() {
        @Override
        public void run() {
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };

    /**
     * Always reports success by posting onConnected(null) to every callback, whereas Play services
     * may fail and call the failure listener, which this stub never stores.
     */
    public void connect() {
        handler.post(connected);
    }

    /** Drops a connection still pending, so no callback reaches its owner after this. */
    public void disconnect() {
        handler.removeCallbacks(connected);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
