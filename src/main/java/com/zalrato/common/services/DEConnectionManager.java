package com.zalrato.common.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP connections to the backend. Every address keeps its path and query, while its scheme and
 * host are replaced by the configured backend, read from the system property "zalrato.backend".
 */
public class DEConnectionManager {

    /** Error code of a call that got no reply. */
    static final String NO_INTERNET_ERROR = "Internal.Error.NoInternet";

    private static final String BACKEND_PROPERTY = "zalrato.backend";
    private static final String DEFAULT_BACKEND = "http://127.0.0.1:8765";
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * The address with its scheme and host:port replaced by the configured backend, e.g.
     * "https://backend.example/services/a.php?x=1" gives "http://127.0.0.1:8765/services/a.php?x=1".
     */
    public static String getURL(String address) {
        String backend = System.getProperty(BACKEND_PROPERTY, DEFAULT_BACKEND);
        if (backend.endsWith("/")) {
            backend = backend.substring(0, backend.length() - 1);
        }
        int schemeEnd = address.indexOf("://");
        if (schemeEnd < 0) {
            return backend + (address.startsWith("/") ? "" : "/") + address;
        }
        int pathStart = address.indexOf('/', schemeEnd + 3);
        return backend + (pathStart < 0 ? "" : address.substring(pathStart));
    }

    /**
     * Opens a connection to the backend for the address.
     */
    static HttpURLConnection openConnection(String address, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getURL(address)).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /**
     * POSTs a JSON body to the address and returns the reply body.
     */
    static String postJSON(String address, String body) throws IOException {
        HttpURLConnection connection = openConnection(address, "POST");
        try {
            byte[] bytes = body.getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            readReply(connection, reply, null);
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the reply body to out. A status other than 2xx is an IOException. When an observer is
     * given it hears the download percentage as the body arrives, and 100 at the end.
     */
    static void readReply(HttpURLConnection connection, OutputStream out, DEConnectionProgressObserver observer)
            throws IOException {
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            throw new IOException("HTTP " + status + " " + connection.getURL());
        }
        long length = connection.getContentLength();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int lastPercentage = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (observer != null && length > 0) {
                    int percentage = (int) (total * 100 / length);
                    if (percentage != lastPercentage && percentage < 100) {
                        observer.onDownloadProgress(percentage);
                        lastPercentage = percentage;
                    }
                }
            }
        } finally {
            in.close();
        }
        if (observer != null) {
            observer.onDownloadProgress(100);
        }
    }
}
