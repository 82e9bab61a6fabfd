/*
 * Properties subclass that passes the result of each getProperty lookup, with its key and any
 * default, to the configuration provider's debug output, while storage and lookup otherwise behave
 * as in Properties.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;

import java.util.Properties;

public class VirtClientInfo extends Properties
{
    /**
     * Not checked for null here, so a null provider fails only at the first getProperty call.
     */
    private final IConfigurationProvider _provider;
    
    public VirtClientInfo(IConfigurationProvider provider)
    {
        _provider = provider; 
    }
    
    @Override
    public String getProperty(String key)
    {
        String result = super.getProperty(key);
        _provider.debug("Result: " + result, "getProperty", this, key);
        return result;
    }
    
    @Override
    public String getProperty(String key, String defVal)
    {
        // When the key is absent, the default is what gets logged, so the log alone cannot tell a
        // missing key from a stored one.
        String result = super.getProperty(key, defVal);
        _provider.debug("Result: " + result, "getProperty", this, key, defVal);
        return result;
    }
}
