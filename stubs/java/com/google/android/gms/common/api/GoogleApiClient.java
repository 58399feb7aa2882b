/*
 * Stand-in for Google Play services' GoogleApiClient, written for this project. connect() is
 * asynchronous like the real one: the client is "connecting" until onConnected, which is posted to the
 * MAIN looper (callers may block their own worker thread while they wait). disconnect() cancels a pending
 * connection and drops the location listeners registered through this client (see FusedLocationApi).
 * It never fails and never suspends.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            // The API is ignored, and build() accepts a client with none added; the library's
            // build() throws when no API was added.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The stand-in never fails to connect, so the listener is never called.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Things to undo on disconnect (listener registrations made through this client). */
    private final List<Runnable> onDisconnect = new ArrayList<Runnable>();
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        List<Runnable> undo;
        synchronized (this) {
            mainHandler.removeCallbacksAndMessages(null);
            connecting = false;
            connected = false;
            undo = new ArrayList<Runnable>(onDisconnect);
            onDisconnect.clear();
        }
        for (Runnable r : undo) {
            r.run();
        }
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** Used by the stand-in location API: runs {@code undo} when this client disconnects. */
    public synchronized void addOnDisconnect(Runnable undo) {
        onDisconnect.add(undo);
    }

    /** Used by the stand-in location API: forgets an undo step that has already been done. */
    public synchronized void removeOnDisconnect(Runnable undo) {
        onDisconnect.remove(undo);
    }
}
