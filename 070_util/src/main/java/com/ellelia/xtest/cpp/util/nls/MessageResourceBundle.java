package com.ellelia.xtest.cpp.util.nls;

import com.ellelia.xtest.common.base.nls.IntlUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.logging.api.ParasoftLogger;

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

public class MessageResourceBundle {
  /**
   * Logger.
   */
  @SuppressWarnings("deprecation")
  protected static final ParasoftLogger LOGGER = ParasoftLogger.getLogger( MessageResourceBundle.class );
  /**
   * A marker put into the fields map in the place of already assigned translation message.
   */
  final static Object ASSIGNED = new Object();

  /** The severity level for messages about errors */
  final static int SEVERITY_ERROR = 4;

  /** The severity level for messages about warnings */
  final static int SEVERITY_WARNING = 2;

  private static String[] nlSuffixes = null;

  private static final String EXTENSION = ".properties";

  /**
   * Array of strings with locale identifiers for all languages supported by this bundle.
   */
  public static final String[] SUPPORTED_LOCALES = { "ja", "zh_CN" };

  /**
   * The set of public static non-final Strings, they shall be initialized with fields values.
   */
  private static class MessagesProperties extends Properties {

    private static final long serialVersionUID = 1L;
    private static final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;
    /**
     * Only public static fields that are not final qualify. Final or non-public fields match the
     * mask differently and are skipped.
     */
    private static final int MOD_MASK = MOD_EXPECTED | Modifier.PUBLIC | Modifier.FINAL;

    private final String _sBundleName;
    private final Map<Object, Object> _fields;
    private final boolean _bIsAccessible;

    /**
     * Creates instance of MessagesProperties.
     * 
     * @param fieldMap map of field names->values.
     * @param sBundleName name of the bundle.
     * @param bAccessible accessible flag of fields in the bundle.
     */
    public MessagesProperties( Map<Object, Object> fieldMap, String sBundleName, boolean bAccessible ) {
      _fields = fieldMap;
      _sBundleName = sBundleName;
      _bIsAccessible = bAccessible;
    }

    @Override
    public synchronized Object put( Object key, Object value ) {
      // The marker replaces the Field, so a later put of the same key returns here. The first
      // variant that supplies a key keeps its value.
      Object fieldObject = _fields.put( key, ASSIGNED );
      if( fieldObject == ASSIGNED ) {
        return null;
      }
      // The key names no field. It is still marked assigned, so later variants repeating it are
      // not reported again.
      if( fieldObject == null ) {
        String msg = "NLS unused message: " + key + " in: " + _sBundleName;
        LOGGER.debug( msg );
        log( SEVERITY_WARNING, msg, null );
        return null;
      }

      Field field = (Field)fieldObject;
      // The field is already marked assigned, so it is neither set here nor filled in as missing
      // later.
      if( (field.getModifiers() & MOD_MASK) != MOD_EXPECTED ) {
        return null;
      }
      try {
        if( !_bIsAccessible ) {
          makeAccessible( field );
        }
        field.set( null, value );
      } catch( Exception e ) {
        log( SEVERITY_ERROR, "Exception setting field value.", e );
      }
      return null;
    }
  }

  private static String[] buildVariants( String root ) {
    // Computed once from the locale at first use. Later changes to the default locale do not
    // affect the suffixes.
    if( nlSuffixes == null ) {
      nlSuffixes = IntlUtil.getIntlSuffixes( Locale.getDefault(), SUPPORTED_LOCALES, EXTENSION, true );
    }
    // This turns the bundle name into a resource path. For example, "a.b.Messages" becomes
    // "a/b/Messages" plus each suffix.
    root = root.replace( '.', '/' );
    String[] variants = new String[nlSuffixes.length];
    for( int i = 0; i < variants.length; i++ ) {
      variants[ i ] = root + nlSuffixes[ i ];
    }
    return variants;
  }

  static void makeAccessible( final Field field ) {
    // If security manager is not installed then the following is not needed
    if( System.getSecurityManager() == null ) {
      field.setAccessible( true );
    } else {
      AccessController.doPrivileged( new PrivilegedAction<Object>() {
        public Object run() {
          field.setAccessible( true );
          return null;
        }
      } );
    }
  }

  private static void computeMissingMessages( String sBundleName, Map<Object, Object> fieldMap, Field[] aFields,
      boolean isAccessible ) {
    final int modExpected = Modifier.PUBLIC | Modifier.STATIC;
    final int modMask = modExpected | Modifier.PUBLIC | Modifier.FINAL;

    int numFields = aFields.length;
    for( int i = 0; i < numFields; i++ ) {
      Field field = aFields[ i ];
      // Fields no variant supplied get a visible placeholder, so a message field is not left with
      // no value.
      if( ((field.getModifiers() & modMask) == modExpected) && fieldMap.get( field.getName() ) != ASSIGNED ) {
        // For not translated messages, substitute the String with the information for the developers
        try {
          String value = "NLS missing message: " + field.getName() + " in: " + sBundleName;
          LOGGER.debug( value );
          log( SEVERITY_WARNING, value, null );
          if( !isAccessible ) {
            makeAccessible( field );
          }
          field.set( null, value );
        } catch( Exception e ) {
          log( SEVERITY_ERROR, "Error setting the missing message value for: " + field.getName(), e );
        }
      }
    }
  }

  public static void load( final String sBundleName, final Class clazz ) {
    final String sTimerKey = "LoadMessageBundle: " + sBundleName;
    LOGGER.setTimer( sTimerKey );

    final Field[] aFields = clazz.getDeclaredFields();
    ClassLoader loader = clazz.getClassLoader();
    // Classes loaded by the bootstrap loader report a null loader.
    if( loader == null ) {
      loader = ClassLoader.getSystemClassLoader();
    }

    // Fields of a non-public class must be made accessible before they can be set.
    final boolean bIsAccessible = (clazz.getModifiers() & Modifier.PUBLIC) != 0;
    int len = aFields.length;
    final Map<Object, Object> fields = new HashMap<Object, Object>( len * 2 ); // double the size to reduce collision rate
    for( int i = 0; i < len; i++ ) {
      fields.put( aFields[ i ].getName(), aFields[ i ] );
    }

    InputStream input;
    String[] variants = buildVariants( sBundleName );
    for( int i = 0; i < variants.length; i++ ) {
      input = loader.getResourceAsStream( variants[ i ] );
      if( input != null ) {
        try {
          // Every instance shares the fields map, so assignments made from earlier variants
          // persist across later ones.
          MessagesProperties properties = new MessagesProperties( fields, sBundleName, bIsAccessible );
          properties.load( input );
        } catch( IOException e ) {
          log( SEVERITY_ERROR, "Error loading " + variants[ i ], e );
        } finally {
          IOUtil.close( input );
        }
      }
    }
    // This must follow all variant loads, because it relies on the marker to tell which fields
    // were filled.
    computeMissingMessages( sBundleName, fields, aFields, bIsAccessible );
    LOGGER.logTimer( sTimerKey );
  }

  public static void load( String sBundleName, Class clazz, Properties properties ) {
    String sTimerKey = "LoadMessageBundle: " + sBundleName;
    LOGGER.setTimer( sTimerKey );

    ClassLoader loader = clazz.getClassLoader();
    InputStream input;
    String[] variants = buildVariants( sBundleName );
    // The loop runs in reverse and Properties.load overwrites keys. The lowest-index variant
    // therefore wins, matching the forward order in the other load.
    for( int i = variants.length - 1; i >= 0; i-- ) {
      input = loader.getResourceAsStream( variants[ i ] );
      if( input != null ) {
        try {
          properties.load( input );
        } catch( IOException e ) {
          log( SEVERITY_ERROR, "Error loading " + variants[ i ], e );
        } finally {
          IOUtil.close( input );
        }
      }
    }
    LOGGER.logTimer( sTimerKey );
  }

  /**
   * Logs a message about the error encountered while loading the bundle's translation.
   * 
   * @param severity the severity, error or warning. Must be one of the SEVERITY_* constants.
   * @param msg the message.
   * @param exc exception to print stack trace.
   */
  static void log( int severity, String msg, Exception exc ) {
    // Any severity other than warning is logged as an error.
    if( severity == SEVERITY_WARNING ) {
      LOGGER.warn( msg, exc );
    } else {
      LOGGER.error( msg, exc );
    }
  }

}
