package com.ellelia.jtest.common.util;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Properties;

public class PreferencesWrapper {

    private final Properties _preferences;

    /**
     * Missing preferences are replaced by an empty set, so every getter falls back to its default.
     */
    public static PreferencesWrapper create(IParasoftServiceContext context) {
        Properties preferences = context.getPreferences();
        if (preferences == null) {
            preferences = new Properties();
        }
        return new PreferencesWrapper(preferences);
    }

    private PreferencesWrapper(Properties preferences) {
        _preferences = preferences;
    }

    /**
     * Return string value from preferences.
     *
     * @param sKey key to be found. cannot be null.
     * @param sDefault default value. cannot be null.
     **/
    public String getString(String sKey, String sDefault) {
        String sValue = _preferences.getProperty(sKey);
        if (sValue == null) {
            return sDefault;
        }
        return sValue;
    }

    /**
     * Return boolean value from preferences.
     *
     * @param sKey key to be found. cannot be null.
     * @param bDefault default value.
     **/
    public boolean getBoolean(String sKey, boolean bDefault) {
        String sValue = _preferences.getProperty(sKey);
        if (sValue == null) {
            return bDefault;
        }
        // Any value except "true", ignoring case, reads as false rather than the default.
        return Boolean.parseBoolean(sValue);
    }

    /**
     * Return int value from preferences.
     *
     * @param sKey key to be found. cannot be null.
     * @param iDefault default value.
     **/
    public int getInt(String sKey, int iDefault) {
        String sValue = _preferences.getProperty(sKey);
        if (sValue == null) {
            return iDefault;
        }
        // A value that is not an integer throws NumberFormatException instead of returning the
        // default.
        return Integer.parseInt(sValue);
    }

}
