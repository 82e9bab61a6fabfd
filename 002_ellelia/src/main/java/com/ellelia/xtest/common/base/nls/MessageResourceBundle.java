package com.ellelia.xtest.common.base.nls;

import com.ellelia.xtest.common.base.nls.loaders.IntlResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Handles loading messages.properties file content into static fields of the 
 * <code>Messages</code> class.
 */
public final class MessageResourceBundle {
  
  // Prevents this static only helper class from being instantiated
  private MessageResourceBundle(){
  }

  /**
   * Returns the default NL bundle's base name for the specified class. 
   * @param clazz class for which the bundle name should be returned
   * @return the default NL bundle name
   */
  public static String getDefaultBundleName(Class<?> clazz){
    // Yields the class's package followed by "res.messages"; for a class named a.b.Messages that
    // is "a.b.res.messages".
    return getResourceBase(clazz) + "res." + "messages";
  }

  /**
   * Loads the specified NL property files deployed on classpath for the specified class.
   * @param sBundleName NL properties resources base name
   * @param clazz class from which the <code>Messages</code> class is derived
   */
  public static void load(String sBundleName, Class<?> clazz) {
    String[] suffixes = getSupportedSuffixes();
    IntlResourceProvider loader = IntlResourceProvider.forClasspathResources(suffixes, clazz);
    load(sBundleName, loader, clazz);
  }
  
  /**
   * Loads the specified NL property files deployed on local filesystem for the specified class.
   * @param sBundleName NL properties resources base name
   * @param clazz class from which the <code>Messages</code> class is derived
   * @param resourcesRootDir root directory containing the resources
   */
  public static void load(String sBundleName, Class<?> clazz, File resourcesRootDir) {
    String[] suffixes = getSupportedSuffixes();
    IntlResourceProvider loader =
      IntlResourceProvider.forFilesystemResources(suffixes, resourcesRootDir, clazz);
    load(sBundleName, loader, clazz);
  }
  
  /**
   * Loads the specified NL property files deployed using the specified provider for the specified class.
   * @param sBundleName NL properties resources base name
   * @param loader provider for the NLS messages propertyfiles
   * @param clazz class from which the <code>Messages</code> class is derived
   */
  private static void load(
    String sBundleName,
    IntlResourceProvider loader,
    Class<?> clazz){
    // Only fields declared directly on the class are considered; inherited fields never receive
    // messages.
    Field[] aFields = clazz.getDeclaredFields();
    
    // When the class itself is not public, each field must be made accessible before it can be set
    // reflectively.
    boolean bIsAccessible = (clazz.getModifiers() & Modifier.PUBLIC) != 0;
    
    int len = aFields.length;
    // The map is presized to twice the field count to avoid rehashing while it is filled.
    Map<String, Field> fields = new HashMap<String, Field>(len * 2);
    for (int i=0; i<len; i++){
      fields.put(aFields[i].getName(), aFields[i]);
    }
    MessageBundleProperties properties =
      new MessagesProperties(fields, sBundleName, bIsAccessible);
    
    // Order matters: every loaded key marks its field ASSIGNED, and only then can the
    // missing-message pass tell which fields stayed unset.
    loadImpl(sBundleName, loader, properties);
    computeMissingMessages(sBundleName, fields, aFields, bIsAccessible);
  }
  
  /**
   * Loads the specified NL property files deployed on classpath for the specified class.
   * @param sBundleName NL properties resources base name
   * @param clazz class containing resource property fields
   * @param properties properties object to store values in
   */
  public static void load(String sBundleName, Class<?> clazz, MessageBundleProperties properties) {
    String[] suffixes = getSupportedSuffixes();
    IntlResourceProvider loader = IntlResourceProvider.forClasspathResources(suffixes, clazz);
    loadImpl(sBundleName, loader, properties);
  }
  
  /**
   * Loads the specified NL property files deployed on filesystem for the specified class.
   * @param sBundleName NL properties resources base name
   * @param clazz class containing resource property fields
   * @param resourcesRootDir root directory containing the resources
   * @param properties properties object to store values in
   */
  public static void load(String sBundleName, Class<?> clazz, File resourcesRootDir,
      MessageBundleProperties properties) {
    String[] suffixes = getSupportedSuffixes();
    IntlResourceProvider loader =
      IntlResourceProvider.forFilesystemResources(suffixes, resourcesRootDir, clazz);
    loadImpl(sBundleName, loader, properties);
  }
  
  /**
   * Loads the specified NL property files deployed on filesystem for the specified class.
   * @param sBundleName NL properties resources base name
   * @param clazz class containing resource property fields
   * @param resourcesRootDir root directory containing the resources
   * @param properties properties object to store values in
   */
  public static void load(String sBundleName, Class<?> clazz, File resourcesRootDir,
                          Properties properties) {
    MessageBundleProperties mbp = new MessageBundleProperties();
    load(sBundleName, clazz, resourcesRootDir, mbp);
    // Values are gathered first into a first-value-wins container and only then copied, so the
    // caller's properties receive the resolved set without that container's rule applying to their
    // existing entries.
    properties.putAll(mbp);
  }
  
  /**
   * Loads the specified file and all its variants into the specified properties object.
   * @param messagesFile base messages file to load
   * @param properties properties container in which to load
   */
  public static void load(File messagesFile, MessageBundleProperties properties) {
    File[] aFiles = IntlUtil.buildVariants(messagesFile);
    for (File file : aFiles){
      // Variants that do not exist, or are directories, are skipped silently rather than logged.
      if (!file.isFile()) {
        continue;
      }
      
      InputStream is = null;
      try {
        is = new FileInputStream(file);
        properties.load(is);
      } catch (IOException e){
        // A failure in one variant is logged and the remaining variants are still loaded.
        Logger.getLogger().error("Error loading " + file, e);
      } finally {
        IntlUtil.close(is);
      }
    }
  }

  /**
   * Common load implementation for name based and file location based inputs.
   * @param sBundleName NLS files base name
   * @param loader NLS files provider
   * @param messageProperties properties object used to store and load the property values.
   */
  private static void loadImpl(
    String sBundleName,
    IntlResourceProvider loader,
    MessageBundleProperties messageProperties){
        
    // Because MessageBundleProperties keeps the first value per key, the provider's resource order
    // decides which variant takes precedence.
    for (InputStream is : loader.getResources(sBundleName)){
      try {
        messageProperties.load(is);
      } catch (IOException e){
        Logger.getLogger().error("Error loading " + is, e);
      } finally {
        // Each stream is closed here, whether or not loading succeeded.
        IntlUtil.close(is);
      }
    }
  }
  
  //===========================================================================
  // Internals
  //===========================================================================
  
  /**
   * Properties implementation which gets the values from messages properties 
   * file and stores them in corresponding fields of the <code>Message</code> 
   * class.
   */
  private static class MessagesProperties extends MessageBundleProperties {

    private static final long serialVersionUID = 1L;
    
    /**
     * Only public static non-final fields are filled; a final field has bits outside this value
     * under MOD_MASK and is skipped.
     */
    private static final int MOD_EXPECTED =
      Modifier.PUBLIC | Modifier.STATIC;
    private static final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;

    private final String _sBundleName;
    private final Map    _fields;
    private final boolean _bIsAccessible;

    public MessagesProperties(Map fieldMap, String sBundleName, boolean bIsAccessible) {
      _fields = fieldMap;
      _sBundleName = sBundleName;
      _bIsAccessible = bIsAccessible;
    }

    public synchronized Object put(Object key, Object value) {
      // The field map is overwritten with the ASSIGNED marker, so a key repeated in a later file
      // is ignored, which keeps the first value.
      Object fieldObject = _fields.put(key, ASSIGNED);
      if (fieldObject == ASSIGNED){
        return null;
      }
      // A key with no matching field is reported and dropped.
      if (fieldObject == null){
        String msg = "NLS unused message: " + key + " in: " + _sBundleName;
        Logger.getLogger().warn(msg);
        return null;
      }      
      Field field = (Field) fieldObject;
      // Fields with the wrong modifiers stay marked ASSIGNED, so the missing-message pass will not
      // touch them either.
      if ((field.getModifiers() & MOD_MASK) != MOD_EXPECTED){
        return null;
      }
      try {
        if (!_bIsAccessible){
          makeAccessible(field);
        }
        field.set(null, value);
      } catch (Exception e) {
        Logger.getLogger().error("Exception setting field value.", e);
      }
      
      // Always returns null, so callers of put never see a previous value.
      return null;
    }
    
  }
  
  /**
   * Helper method invoked in order to make inaccessible field accessible
   * @param field field to be made accessible
   */
  private static void makeAccessible(final Field field){
    // Without a security manager the privileged block is unnecessary.
    if (System.getSecurityManager() == null){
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

  /** This method loops over all public static non-final fields and, for any left unassigned, sets their values to a "NLS missing message" text. */
  private static void computeMissingMessages(String sBundleName, Map<String, Field> fieldMap, Field[] aFields, boolean bIsAccessible){
        
    int numFields = aFields.length;
    for (int i = 0; i < numFields; i++){
      Field field = aFields[i];
      
      // Uses the same public static non-final rule as MessagesProperties so both passes agree on
      // which fields are messages.
      if ((field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) != (Modifier.PUBLIC | Modifier.STATIC))//$NON-NLS-1$
        continue;

      // throw a warning if the message is not present:
      Object fieldObject = fieldMap.get(field.getName());
      // A field left unset, whether its key was absent or never read, gets a visible placeholder
      // instead of staying null.
      if (fieldObject != ASSIGNED){
        try {
          String value = "NLS missing message: " + field.getName() + " in: " + sBundleName; //$NON-NLS-1$
          Logger.getLogger().warn(value);
          if (!bIsAccessible){
            makeAccessible(field);
          }
          field.set(null, value);
        }
        catch (Exception exc) {
          Logger.getLogger().error("Error setting the missing message value for: " + field.getName(), exc);
        }
      }
    }    
  }
  
  /**
   * Identity marker stored in the field map; compared with == so no real Field can be mistaken for
   * it.
   */
  private static final Object ASSIGNED = new Object();
  
  /** Gets the list of all NL suffixes that the plugin supports. */
  private static String[] getSupportedSuffixes(){
    // Computed once from the default locale at first use; a later locale change does not affect
    // it, and the check is not synchronized.
    if (_nlSuffixes == null){
      _nlSuffixes = IntlUtil.getIntlSuffixes(Locale.getDefault(), IntlUtil.SUPPORTED_LOCALES, ".properties", true);      
    }
    return _nlSuffixes;
  }
  
  private static String[] _nlSuffixes = null;

  /** Gets the resource base for the provided class. */
  private static String getResourceBase(Class<?> forClass){
    String sBase = null;
    String sName = forClass.getName();
    int idx = sName.lastIndexOf('.');
    // A class in the default package has no dot, so the base becomes empty and only a warning is
    // logged.
    if (idx > 0){
      sBase = sName.substring(0, idx + 1);
    } else {
      Logger.getLogger().warn("Cannot extract base for class: " + forClass.getName());
    }
    return sBase == null ? "" : sBase;
  }
  
  /**
   * Extension of Properties which keeps the first value set for each key. 
   */
  public static class MessageBundleProperties extends Properties {
    
    /**
     * No-arg constructor.
     */
    public MessageBundleProperties(){
    }
    
    /**
     * Copy constructor.
     * @param properties properties initial content
     */
    public MessageBundleProperties(Properties properties){
      putAll(properties);
    }

    public synchronized Object put(Object key, Object value) {
      // The first value stored for a key wins; later puts for the same key are ignored and null is
      // returned.
      if (!containsKey(key)){
        super.put(key, value);
      }
      return null;
    }
  }

}
