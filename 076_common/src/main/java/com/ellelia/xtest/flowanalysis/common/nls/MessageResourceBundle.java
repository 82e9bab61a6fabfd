/*
 * Fills message strings from .properties files, either into the public static non-final fields of
 * a class found by reflection or into an existing Properties object. Both paths go through
 * load(File, Properties), which reads each existing locale variant of the file and lets a
 * Properties subclass intercept every put that Properties.load makes. For classes, a shared
 * name-to-field map records which names were set. computeMissingMessages then gives each eligible
 * field still unset a placeholder message.
 */
package com.ellelia.xtest.flowanalysis.common.nls;

import com.ellelia.xtest.common.UIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Load the properties for translated Strings.
 */
public final class MessageResourceBundle
{
  private MessageResourceBundle()
  {
    // do nothing
  }

  /**
   * Sentinel that replaces a Field in the field map once its key has been set; it is compared by
   * identity.
   */
  private static final Object ASSIGNED = new Object();
  private static String[] _nlSuffixes;

  private static final int SEVERITY_ERROR = 4;
  private static final int SEVERITY_WARNING = 2;
  private static final String EXTENSION = ".properties";  //$NON-NLS-1$
  
  /**
   * Field.set on a field of a non-public class needs setAccessible first; that call runs inside
   * doPrivileged when a security manager is installed.
   */
  static void makeAccessible(final Field field)
  {
    if (System.getSecurityManager() == null) {
      field.setAccessible(true);
    } else {
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          field.setAccessible(true);
          return null;
        }
      });
    }
  }
  
  private static void computeMissingMessages(
    String bundleName,
    Map<String, Field> fieldMap,
    Field[] fields,
    boolean isAccessible)
  {
    final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;
    // Only fields whose masked bits equal public|static qualify, i.e. public static non-final; a
    // public static final field keeps its FINAL bit and is skipped.
    final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;
    for (int i = 0, max = fields.length; i < max; i++) {
      Field field = fields[i];
      if ((field.getModifiers() & MOD_MASK) != MOD_EXPECTED)
        continue;
      Object value = fieldMap.get(field.getName());
      // Fields already filled from a loaded file keep their value.
      if (value == ASSIGNED)
        continue;
      try {
        value = "NLS missing message: " + field.getName() + " in: " + bundleName;
        Logger.getLogger().debug( (String)value );
        log(SEVERITY_WARNING, value.toString(), null);
        if (!isAccessible)
          makeAccessible(field);
        // The target is null because the field is static; a non-String field type makes set throw,
        // which is logged below.
        field.set(null, value);
      } catch (Exception exc) {
        log(SEVERITY_ERROR, "Error setting the missing message value for: " + field.getName(), exc);
      }
    }
  }
  
  public static void load(File file, Class clazz) {
    Field[] fields = clazz.getDeclaredFields();
    // For a non-public class, each field is made accessible before it is written.
    boolean isAccessible = (clazz.getModifiers() & Modifier.PUBLIC) != 0;
    int len = fields.length;
    Map<String, Field> fieldMap = new HashMap<String, Field>(len * 2);
    for (int i = 0; i < len; i++)
      fieldMap.put(fields[i].getName(), fields[i]);
    // MessagesProperties writes fields from put and marks names in this same map, which the
    // missing-message pass reads afterwards.
    Properties properties = new MessagesProperties(fieldMap, clazz.getName(), isAccessible);
    load(file, properties);
    // Must run after loading, since it relies on the ASSIGNED marks left by put.
    computeMissingMessages(clazz.getName(), fieldMap, fields, isAccessible);
  }
  
  public static void load(File file, Properties properties) {
    Properties messages = null;
    // Any other Properties is wrapped so only keys already present in it are taken.
    if (properties instanceof MessagesProperties)
      messages = properties;
    else
      messages = new WrappedProperties(properties, file.toString());
    
    // With default locale de_CH and messages.properties this gives messages_de_CH.properties,
    // messages_de.properties, messages.properties, in that order.
    File[] variants = IntlUtil.buildVariants( file );
    if( variants.length == 0 ) { 
      Logger.getLogger().error(  "Cannot get any messages file! Looking in: " + file.getAbsolutePath() );
    } 
    // Every existing variant is loaded, not just the first; both put overrides keep the earlier
    // value, so the most specific locale wins.
    for (int i=0; i< variants.length; i++) { 
      if( variants[i].isFile() ) {
        FileInputStream fis = null;
        try {
          fis = new FileInputStream( variants[i] );
          messages.load( fis );
        } catch (IOException e) {
          // A failing variant is logged and the loop goes on with the next one.
          log(SEVERITY_ERROR, "Error loading " + variants[i], e);
        } finally {
          UIO.close( fis );
        }
      }
    }

  }
  
  static void log(int severity, String msg, Exception exc) {
    // Only SEVERITY_WARNING goes to warn; every other severity goes to error.
    boolean logDebug = severity == SEVERITY_WARNING;
    if( logDebug ) {
      Logger.getLogger().warn( msg, exc );
    } else {
      Logger.getLogger().error( msg, exc );
    }
  }

  private static class MessagesProperties extends Properties
  {
    private static final long serialVersionUID = 1L;

    private static final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;
    private static final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;
    private final String _sBundleName;
    private final Map _fields;
    private final boolean _bIsAccessible;

    public MessagesProperties(Map fieldMap, String bundleName, boolean isAccessible)
    {
      _fields = fieldMap;
      _sBundleName = bundleName;
      _bIsAccessible = isAccessible;
    }
    
    /**
     * Properties.load calls put for each entry; this override always returns null and never stores
     * into the Properties table itself.
     */
    public synchronized Object put(Object key, Object value) {
        Object newValue = value;
        // The key is marked before any check, so a repeat from a later, less specific variant
        // returns silently.
        Object oldValue = _fields.put(key, ASSIGNED);
        if (oldValue == ASSIGNED)
            return null;
        // A null previous entry means the class declares no field of that name.
        if (oldValue == null) {
            value = "NLS unused message: " + key + " in: " + _sBundleName; //$NON-NLS-1$ //$NON-NLS-2$
            Logger.getLogger().debug( (String)value );
            log(SEVERITY_WARNING, value.toString(), null);
            return null;
        }
        Field field = (Field) oldValue;
        // Final, non-public or non-static fields are marked but not written.
        if ((field.getModifiers() & MOD_MASK) != MOD_EXPECTED)
            return null;
        try {
            if (!_bIsAccessible)
                makeAccessible(field);
            field.set(null, newValue);
        } catch (Exception e) {
            log(SEVERITY_ERROR, "Exception setting field value.", e);
        }
        return null;
    }

  }
  private static class WrappedProperties extends Properties
  {
    private static final long serialVersionUID = 1L;

    private final Properties _destProps;
    private final String _sBundleName;

    public WrappedProperties(Properties destProps, String bundleName)
    {
      _destProps = destProps;
      _sBundleName = bundleName;
    }

    public synchronized Object put(Object key, Object value)
    {
      // Keys the target does not already contain are logged as unused and dropped.
      if (!_destProps.containsKey(key) )  {
        String fieldText = "NLS unused message: " + key + " in: " + _sBundleName; //$NON-NLS-1$ //$NON-NLS-2$
            Logger.getLogger().debug( fieldText );
            log(SEVERITY_WARNING, fieldText, null);
        return null;
      }
      Object oldValue = _destProps.get(key);
      // Only an existing empty-string value is replaced, so a value already in the target, or one
      // set from an earlier variant, stays.
      if ("".equals(oldValue) ) {
        _destProps.put(key, value);
      }
      return null;
    }
  }
}
