/*
 * Probes a URL over HTTP and reports it reachable only on status 200, returning false on other
 * codes or I/O errors; also extracts the last path segment, so /files/lib.jar gives lib.jar.
 */
package com.ellelia.jtest.tiacmd.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

    public static boolean checkConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            if (responseCode == 200) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }

    }

    public static String getFileNameFromURL(URL url) {
        String urlPath = url.getPath();
        return urlPath.substring(urlPath.lastIndexOf('/') + 1);
    }
}
