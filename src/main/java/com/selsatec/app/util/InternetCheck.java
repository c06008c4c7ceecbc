package com.selsatec.app.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks for a working internet connection by opening a TCP connection to the Places web service
 * host. It starts itself when created and hands the answer to the consumer on the main thread;
 * a cancelled check never answers. The JVM properties internetcheck.host and internetcheck.port
 * point it at another server (a local one in tests).
 */
public class InternetCheck extends AsyncTask<Void, Void, Boolean> {

    static final int TIMEOUT_MS = 1500;

    public interface Consumer {
        void accept(Boolean internet);
    }

    private Consumer consumer;

    public InternetCheck(Consumer consumer) {
        this.consumer = consumer;
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String host = System.getProperty("internetcheck.host", "maps.googleapis.com");
        int port = Integer.getInteger("internetcheck.port", 443);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean internet) {
        consumer.accept(internet);
    }
}
