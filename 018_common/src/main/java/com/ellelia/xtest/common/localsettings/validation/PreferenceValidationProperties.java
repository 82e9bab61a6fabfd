/*
 * Properties sink handed to MessageResourceBundle.load that writes each loaded message into a
 * destination Properties instead of keeping it. Only keys already present in the destination with
 * an empty value are filled, so the first supplied message wins. Keys without a rule are logged as
 * unused.
 */
package com.ellelia.xtest.common.localsettings.validation;

import com.ellelia.xtest.common.base.nls.MessageResourceBundle;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.util.Properties;

public class PreferenceValidationProperties extends MessageResourceBundle.MessageBundleProperties  {

  private final Properties _destProps;

  private final String _sBundleName;

  private static final long serialVersionUID = 1L;

  public PreferenceValidationProperties(Properties destProps, String sBundleName) {
    _destProps = destProps;
    _sBundleName = sBundleName;
  }

  @Override
  public synchronized Object put(Object key, Object value) {
    if (!_destProps.containsKey(key)) {
      String msg = "NLS unused message: " + key + " in: " + _sBundleName;
      Logger.getLogger().warn(msg);
      return null;
    }

    Object message = _destProps.get(key);
    // A non-empty value means this key was already filled, so later entries leave it alone.
    if (!"".equals(message)) {
      return null;
    }
    _destProps.put(key, value);
    return null;
  }

  /**
   * @throws IOException always - object cannot be deserialized
   */
  private void readObject(ObjectInputStream in) throws IOException {
    // Deserialization is refused outright.
    throw new NotSerializableException(getClass().getName());
  }

}
