/*
 * Maps one local settings key onto two preference store entries: a boolean switch and a value.
 * Building a patch from local settings sets the switch to true and copies the value across.
 * Reversing the patch gives back the local settings key only while the switch is on. If the key is
 * missing, or the switch is off, null is returned and neither entry is produced.
 */
package com.ellelia.xtest.preference.api.localsettings;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.util.Properties;

/**
 * Handles key pairs in preference store connected together by boolean, such as:<br>
 * <code>
 * key = enabled<i>Keys</i><br>
 * value = enabled<i>Values</i>
 * </code>
 */
public class LocalsettingsKeyPair extends LocalSettingsKey {
    public LocalsettingsKeyPair( String sUseKey, String sValueKey, String sLocalsettingsKey)
    {
        // The value key and a NORMAL type go to the parent, together with the patcher that handles
        // the pair.
        super( sValueKey, ILocalSettingsTypes.KeyType.NORMAL, new EnabledKeyPatcher( sUseKey, sValueKey, sLocalsettingsKey));
    }

    private static class EnabledKeyPatcher implements IKeyPatcher {
        private final String _sUseKey;
        private final String _sValueKey;
        private final String _sLocalsettingsKey;

        public EnabledKeyPatcher( String sUseKey, String sValueKey, String sLocalsettingsKey) {
            _sUseKey = sUseKey;
            _sValueKey = sValueKey;
            _sLocalsettingsKey = sLocalsettingsKey;
        }

        /** {@inheritDoc} */
        public boolean isLocalsettingsKeyRecognized( String sLocalsettingsKey) {
            if( _sLocalsettingsKey.equals( sLocalsettingsKey) ) {
                return true;
            } else {
                return false;
            }
        }

        /** {@inheritDoc} */
        public boolean isStoreKeyRecognized( String sStoreKey) {
            // Either store key of the pair is recognized here; the local settings key itself is
            // not.
            if( _sUseKey.equals( sStoreKey) ) {
                return true;
            } else if( _sValueKey.equals( sStoreKey) ) {
                return true;
            } else {
                return false;
            }
        }

        /** {@inheritDoc} */
        public Properties createPatchValue(Properties properties) {
            if(properties.containsKey( _sLocalsettingsKey)) {
                Properties result = new Properties();
                // Example: with local settings key k set to 5, the result holds the use key set to
                // true and the value key set to 5.
                result.setProperty( _sUseKey, String.valueOf( Boolean.TRUE));
                result.setProperty( _sValueKey, properties.getProperty( _sLocalsettingsKey));
                return result;
            } else {
                return null; // not enabled. use default values
            }
        }

        /** {@inheritDoc} */
        public Properties reversePatchValue( IParasoftPreferenceStore store) {
            if( store.getBoolean( _sUseKey)) { // enabled
                return createProperties( _sLocalsettingsKey, store.getString( _sValueKey));
            }
            return null;
        }
    }
}
