/*
 * Copies a set of properties, renaming each key that starts with a listed old prefix to the
 * matching new prefix, so license settings given as cpptest.license.* are read as
 * c++test.license.*. If the renamed key is already present with a different value, the clash is
 * reported on the console and the run stops with a BreakExecutionException. Other failures are
 * logged, and the original properties are returned untouched.
 */
package com.ellelia.xtest.cpp.flowexecutor.properties;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.cpp.flowexecutor.Logger;
import com.ellelia.xtest.cpp.flowexecutor.Messages;
import com.ellelia.xtest.cpp.util.BreakExecutionException;
import com.ellelia.xtest.cpp.util.console.Console;

import java.util.Properties;

public class PrefixUpdatePreferencesService implements IPreferencesService {

    /**
     * Parallel arrays: the prefix at index i is replaced by the one at the same index in the
     * second array, so both must keep the same length. The static constants they use are set
     * before any instance exists.
     */
    private final String[] _changeThesePrefixes = new String[] {_LICENSE_PROPERTY_CHANGE_THIS_PREFIX} ;
    private final String[] _withThoseOnes = new String[] {_LICENSE_PROPERTY_WITH_THIS_ONE } ;
    private static final String _LICENSE_PROPERTY_CHANGE_THIS_PREFIX = "cpptest.license."; //$NON-NLS-1$
    private static final String _LICENSE_PROPERTY_WITH_THIS_ONE = "c++test.license."; //$NON-NLS-1$

    @Override
    public Properties processPreferences(Properties defaultProperties, IConsole console) {
        try {
            Properties result = new Properties();

            for(String key : defaultProperties.stringPropertyNames() ){
                String val = defaultProperties.getProperty(key);

                for( int i = 0; i<_changeThesePrefixes.length; i++){
                    if(key.startsWith(_changeThesePrefixes[i])){
                        Logger.getLogger().info("Converting property: " + key + " ...");
                        String keyBeforeConversion = key;
                        // Keeps the part after the old prefix, so cpptest.license.server becomes
                        // c++test.license.server.
                        key = _withThoseOnes[i].concat(key.substring(_changeThesePrefixes[i].length()));

                        Logger.getLogger().info("Property converted: " + key);
                        // Looks in the input rather than in the result, so a clash is found
                        // whichever of the two keys is visited first.
                        String alreadySpecifiedValueOfSameAsConvertedKey = defaultProperties.getProperty(key);

                        if(alreadySpecifiedValueOfSameAsConvertedKey != null){
                            Logger.getLogger().warn("Converting problem: There is already a key in settings same like converted! " + key + " with value: " + alreadySpecifiedValueOfSameAsConvertedKey + ". The value of converted key is: " + val);
                            // Equal values only produce a warning, because both keys put the same
                            // value under the converted key.
                            if(!alreadySpecifiedValueOfSameAsConvertedKey.equals(val)){
                                Logger.getLogger().warn("Converting problem: The original value and value of converted key are different!");
                                Console.getInstance().separator(MessageSeverity.HIGH);

                                String message = Messages.getFormatted(Messages.DefaultFlowExecutor_CONVERTING_PROPERTY_FAILED, keyBeforeConversion, key);
                                Console.getInstance().writeln(message, MessageSeverity.HIGH);
                                throw new BreakExecutionException(message, null, 140);
                            }
                        }
                        // Only the first matching prefix is applied to a key.
                        break;
                    }//if(key...)
                }//for(int i...)
                result.setProperty(key, val);
            }//for key
            return result;
        } catch (BreakExecutionException e) {
            throw e;
        } catch (Exception e) {
            Logger.getLogger().warn("Cannot update preferences prefixes", e);
        }
        // Reached only after an exception other than BreakExecutionException; any partial result
        // is dropped.
        return defaultProperties;
    }
}
