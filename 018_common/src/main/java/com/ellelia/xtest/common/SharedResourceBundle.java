package com.ellelia.xtest.common;

import com.ellelia.xtest.common.math.NumberUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wraps one ResourceBundle resolved for ULocale.getLocale(). If loading fails, _rb stays null and
 * getString returns a "Missing key" text instead of throwing.
 */
public class SharedResourceBundle {

  private ResourceBundle _rb;

  /**
   * Construct an instance of SharedResourceBundle.
   */
  public SharedResourceBundle(Class class_caller, String sRootFilename) {
    try {
      if (class_caller == null) {
        _rb = ResourceBundle.getBundle(sRootFilename, ULocale.getLocale());
      }
      else {
        _rb = ResourceBundle.getBundle(sRootFilename, ULocale.getLocale(), class_caller.getClassLoader());
      }
    }
    catch (NullPointerException npe) {
      Logger.getLogger().error(npe);
      _rb = null;
    }
    catch(MissingResourceException mre) {
      Logger.getLogger().error(mre);
      _rb = null;
    }
  }

  /**
   * Return whether resource bundle is successfully loaded.
   * @return <b>true</b> if resource bundle is loaded and <b>false</b> otherwise.
   */
  public boolean isLoaded(){
    if (_rb != null){
      return true;

    }else return false;
  }

  /**
    * Return the localized string for the given key, or a "Missing key" message.
    * @return the Localized String.
   */
  public String getString(String s_key) {

    // A null key is not caught here: either the bundle lookup or the indexOf below throws
    // NullPointerException.
    try {
      if ( isLoaded() ) {
        return _rb.getString( s_key );
      }
    } catch (MissingResourceException mre) {
      Logger.getLogger().error(mre);
    }

    //if there is no key in resource bundle
    StringBuffer sb = new StringBuffer();

    // Placeholders are appended so that format() still shows its arguments, e.g. key "a.b{1}"
    // gives "Missing key: [a.b{1}] {0}{2}{3}".
    sb.append("Missing key: [").append(s_key).append("] ");

    char[] sub_sequence = {'{','0','}'};
    //appends the placeholders {0}..{3} which the key does not already contain
    for (int i=0; i < 4; i++){
      // 48 is the character code of '0', so i gives the digits '0' to '3'.
      sub_sequence[1] = NumberUtil.trunc(i + 48);
      if ( s_key.indexOf( new String(sub_sequence) ) == -1 ) {
        sb.append(sub_sequence);
      }
    }

    return sb.toString();

  } //end String getString(String s_key)

  /**
    * Return the localized string for the given key.
    * @return the Localized String, or null if the resource bundle is not loaded.
   */
  public String getStringExists(String s_key) {

    // Unlike getString, a missing key throws MissingResourceException here.
    if (!isLoaded()) return null;

    return _rb.getString( s_key );

  } //end String getStringExists(String s_key)


  /**
    * Return the first character of the localized string for the given key.
    * Return the 'x' if any error occurs.
    * @return the first character of the Localized String.
   */
  public char getChar(String s_key) {

    char c_ret = 'x';

    try {
      String s = getString( s_key );

      // An empty localized string throws here and yields 'x'.
      c_ret = s.charAt(0);

    } catch (IndexOutOfBoundsException iobe) {
      Logger.getLogger().error(iobe);
    }

    return c_ret;
  }

  /**
   * Get localized string by class name and key<br/>
   * E.g. config is config.xxxx so get class name is 'config'.
   */
  public String getClassString(Class class_caller, String s_key){
    // Uses the fully qualified name, so class Foo in package a.b with key "title" looks up
    // "a.b.Foo.title".
    return getClassString( class_caller.getName(), s_key );
  }

  /**
   * Get localized string by class name and key<br/>
   * E.g. config is config.xxxx so get class name is 'config'.
   */
  public String getClassString(String s_class_name, String s_key){
    return getString(s_class_name + '.' + s_key);
  }

  /**
    * Return the localized string for the given key, formatted according to
    * java.text.MessageFormat.
    * @param s_key The key for a String in the localized bundle.
    * @param a_o_args The Objects that will replace '{0}', '{1}', etc. in the
    * String stored at s_key.
    * @return The localized String for s_key, formatted according to
    * java.text.MessageFormat.
    */
  public String format(String s_key, Object[] a_o_args) {

    String s_msg = getString(s_key);

    // MessageFormat leaves placeholders without a matching argument as "{n}" in the output.
    return MessageFormat.format( s_msg, a_o_args );

  } //end String format(String s_key, Object[] a_o_args)

  /**
   * Returns the loaded resource bundle.
   * @return the resource bundle that was loaded for the resource file.
   */
  public ResourceBundle getResourceBundle() {
    return _rb;
  }
}
