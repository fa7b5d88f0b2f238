/*
 * Loads a Properties file once in the constructor and answers lookups from it. Paths starting
 * "/assets/" are read as classpath resources, and all others from the file system. On any load
 * failure the error is logged and the set stays empty, so every getProperty returns "".
 */
package com.pelnemex.common;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Util for load properties file
 */

public class PropertyLoader {

    private Properties properties = new Properties();
    private String tag = "Configuration";
    private InputStream stream;

    public PropertyLoader() {

    }

    public PropertyLoader(String path) {
        try {
            if(path.startsWith("/assets/")){
                // A missing resource gives a null stream. load then throws, and the general catch
                // handles it.
                stream = PropertyLoader.class.getResourceAsStream(path);
            }else {
                stream = new FileInputStream(path);
            }
            properties.load(stream);
        } catch (FileNotFoundException e) {
            Log.e(tag, "load properties fail:" + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(tag, "load properties fail:" + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Closed whether load succeeds or throws.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getProperty(String key) {
        // A missing key returns "" instead of null.
        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        }
        return "";
    }
}
