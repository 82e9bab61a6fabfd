/*
 * Fetches a JSON document from a URL once, during construction, and exposes the "connection"
 * object inside its first top-level entry as a flat map of strings. init does the network read and
 * the parsing. On any caught failure it leaves config null, and getConfiguration then returns an
 * empty map. readConfiguration combines both steps in one call.
 */
package com.ellelia.virtualize.config.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON file from a given URL and deserializes the connection configuration it contains.
 * 
 */
public class VirtualizeJSONConfigurationReader
{

    private static Logger LOGGER = Logger.getLogger(VirtualizeJSONConfigurationReader.class.getName());
    

    private String virtualizeUrl;

    /**
     * The parsed "connection" object. It stays null when init fails, and getConfiguration treats
     * that as no configuration.
     */
    private JSONObject config;

    /**
     * Performs the network read right away, so an unreachable or slow URL blocks construction;
     * caught failures are logged rather than thrown.
     */
    public VirtualizeJSONConfigurationReader(String virtualizeUrl)
    {
        this.virtualizeUrl = virtualizeUrl;
        init();
    }

    public void init()
    {
        BufferedReader reader = null;
        try
        {
            StringBuilder buffer = new StringBuilder();
            URL url = new URL(virtualizeUrl);
            URLConnection connection = url.openConnection();
            // Only HTTP connections get an explicit GET; other URL schemes are read with their
            // default connection behaviour.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setRequestMethod("GET");
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            // Lines are joined without their line breaks, which JSON parsing tolerates because
            // whitespace between tokens carries no meaning.
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
            }
            String result = buffer.toString();
            JSONObject json = new JSONObject(result);
            // The document must be an outer object whose value under the first name returned by
            // names() holds a "connection" member. Example: {"ds":{"connection":{"port":5}}} makes
            // config {"port":5}.
            JSONArray names = json.names();
            json = json.getJSONObject(names.get(0).toString());
            config = json.getJSONObject("connection");

        }
        catch (MalformedURLException e)
        {
            LOGGER.log(Level.SEVERE, "Unable to read configuration", e);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Unable to read configuration", e);
        }
        catch (JSONException e)
        {
            LOGGER.log(Level.SEVERE, "Unable to read configuration", e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each value is converted with toString, so numbers and nested objects come back as their JSON
     * text; in the example above, port maps to "5". A key whose lookup fails is logged and left
     * out of the map.
     */
    public Map<String, String> getConfiguration()
    {
        if (config != null)
        {
            Map<String, String> result = new HashMap<String, String>(config.length());

            Iterator<String> keys = config.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                try
                {
                    result.put(key, config.get(key).toString());
                }
                catch (JSONException e)
                {
                    LOGGER.log(Level.WARNING, "Unable to read configuration for key: " + key, e);
                }
            }

            return result;
        }
        else
        {
            // Collections.emptyMap is immutable, so callers must not add entries to the result in
            // this case.
            return Collections.emptyMap();
        }

    }

    public static Map<String, String> readConfiguration(String dsPath)
    {
        final VirtualizeJSONConfigurationReader config = new VirtualizeJSONConfigurationReader(dsPath);
        return config.getConfiguration();
    }
}
