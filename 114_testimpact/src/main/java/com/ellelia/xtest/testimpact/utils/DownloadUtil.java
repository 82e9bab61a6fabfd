/*
 * Static URL helpers: an HTTP reachability probe and extraction of the last path segment as a file
 * name.
 */
package com.ellelia.xtest.testimpact.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

  public static boolean checkConnection(URL url) {
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      int               responseCode = connection.getResponseCode();
      
      connection.disconnect();

      // Only status 200 counts; every other code and any IOException give false.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (IOException ioe) {
      return false;
    }
  }

  public static String getFileNameFromURL(URL url) {
    String urlPath = url.getPath();

    // Example: the path /dl/tool.zip gives tool.zip, and a path ending in a slash gives an empty
    // string.
    return urlPath.substring(urlPath.lastIndexOf('/') + 1);
  }

}
