package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Native code facade for managing environment data.
 */
public final class NativeEnvironment {

  /**
   * To get the value of the specified environment variable.
   * <p>
   * On some Unix systems setenv may also interpret contents of the $ sign.
   * @param sName name of the environment variable to get
   * @return
   *            <ul>
   *              <li>on success, value of the environment variable</li>
   *              <li><code>null</code> if the environment variable does not exist</li>
   *            </ul>
   */
  public static String getEnvironmentVariable( String sName ) throws NativeCodeException {
    NativeDLL.loadLibrary();

    try {
      // Name and value are converted with the platform native encoding in both directions, so
      // non-ASCII names round-trip through the C environment.
      byte[] aValue = getenv( sName.getBytes( EncodingUtil.getNativeEncoding() ) );
      if( aValue == null ) {
        return null;
      }
      return new String( aValue, EncodingUtil.getNativeEncoding() );
    } catch( Throwable thr ) {
      throw new NativeCodeException( thr );
    }
  }

  /**
   * Sets the environment variable.
   * @param sName environment variable name
   * @param sValue environment variable value
   * <ul>
   *<li> on Windows environment setting is performed,</li>
   *<li> on Unix
   *  <ul>
   *    <li> if environment variable already exist it will be overwritten by using unsetenv call,</li>
   *    <li> storing very long values in the environment could introduce performance degradation.</li>
   *  </ul>
   *</li>
   * <ul>
   */
  public static void setEnvironmentVariable( String sName, String sValue ) throws NativeCodeException {
    NativeDLL.loadLibrary();

    try {
      // A null name or value fails here with a NullPointerException, which is wrapped in
      // NativeCodeException.
      setenv( sName.getBytes( EncodingUtil.getNativeEncoding() ), sValue.getBytes( EncodingUtil.getNativeEncoding() ) );
    } catch( Throwable thr ) {
      throw new NativeCodeException( thr );
    }
  }

  /**
   * To get the array of environment entries.
   * @return list of environment entries or empty array.
   */
  public static String[] getEnvironment() throws NativeCodeException {
    NativeDLL.loadLibrary();

    try
    {
      final byte[][] aEnvironment = environment();
      if( aEnvironment == null ) {
        // A native failure yields an empty array, not an exception.
        return UString.NO_LINES;
      }

      final String[] asEnvironment = new String[aEnvironment.length];
      for( int i = 0; i < asEnvironment.length; i++ ) {
        asEnvironment[i] = new String( aEnvironment[i], EncodingUtil.getNativeEncoding() );
      }
      return asEnvironment;
    }
    catch( Throwable thr ) {
      throw new NativeCodeException( thr );
    }
  }

  /**
   * Expand environment variables.
   * @param sPath the value to expand (example: <code>"%MY_VAR%\tmp"</code>)
   * @return expanded value (example: <code>"C:\tmp"</code>)
   */
  public static String expandEnvironmentVariables( String sPath ) throws NativeCodeException {
    StringBuffer expanded = new StringBuffer( sPath.length() );
    // Separators are returned as tokens, so each path segment is expanded on its own and the
    // separators are copied through unchanged.
    StringTokenizer tokenizer = new StringTokenizer( sPath, "\\/", true );

    // On Unix the suffix is empty, so any segment starting with "$" is taken whole as a name, e.g.
    // "$HOME" gives name "HOME", while "$HOME.bak" looks up "HOME.bak".
    String sPrefix = SystemInfoUtil.isWindowsOS() ? "%" : "$";
    String sSuffix = SystemInfoUtil.isWindowsOS() ? "%" : "";
    while( tokenizer.hasMoreTokens() ) {
      String sElement = tokenizer.nextToken();
      if( sElement.length() == 1 && (sElement.charAt( 0 ) == '/' || sElement.charAt( 0 ) == '\\') ) {
        expanded.append( sElement );
      } else if( sElement.startsWith( sPrefix ) && sElement.endsWith( sSuffix ) ) {
        String sName = sElement.substring( sPrefix.length(), sElement.length() - sSuffix.length() );
        String sValue = getEnvironmentVariable( sName );
        // An unknown variable leaves the segment as written, e.g. "%NOPE%" stays "%NOPE%".
        expanded.append( (sValue != null) ? sValue : sElement );
      } else {
        expanded.append( sElement );
      }
    }
    return expanded.toString();
  }


  /**
   * Validate and adjust environment variables is case sensitive.
   * On Windows environment variables have the same name (differences in case make no difference). 
   * @param envVars list of environment variables definitions origin from user.
   * @return filtered list of environment variable definitions.
   */
  public static String[] filterOutEnvVarDuplicates( final String[] envVars ) {
    Map<String, String> map = new HashMap<String, String>();
    Set<String> uniqeNames = new HashSet<String>();
    String varName = null;
    for( String envVar : envVars ) {
      final String[] keyAndVal = parseEnvVarDefinition( envVar );
      // On Windows names are compared in lower case, so "Path" and "PATH" count as one name and
      // the first occurrence wins.
      varName = SystemInfoUtil.isWindowsOS() ? keyAndVal[0].toLowerCase( Locale.ENGLISH ) : keyAndVal[0];
      if( uniqeNames.add( varName ) ) {
        // The map is keyed by the original spelling; uniqueness is kept through the name set
        // instead.
        map.put( keyAndVal[0], keyAndVal[1] );
      }
    }
    // Output order follows HashMap iteration, not input order.
    return joinEnvVarDefinitions( map );
  }


  /**
   * Set environment variables to specific values.
   * @param asEnv array with elements like <code>var=val</code>, possibly
   * <code>{'EXECUTE_DEBUG=break_on_overflow=12', ...}</code>.
   */
  public static void forceEnvironment( final String[] asEnv ) throws NativeCodeException {
    if( asEnv != null ) {
      for( final String element : asEnv ) {
        // Only the first "=" splits, so "EXECUTE_DEBUG=break_on_overflow=12" sets EXECUTE_DEBUG to
        // "break_on_overflow=12".
        final String[] asEnvVarParts = parseEnvVarDefinition( element );
        // Variables are set one at a time; a failure stops the loop and leaves earlier ones
        // applied.
        setEnvironmentVariable( asEnvVarParts[0], asEnvVarParts[1] );
      }
    }
  }

  /**
   * Do {@link #forceEnvironment(String[])} and log any problem.
   */
  public static void forceEnvironmentSilently( final String[] asEnv ) {
    try {
      forceEnvironment( asEnv );
    } catch( NativeCodeException e ) {
      Logger.getLogger().error( "Problem setting environment: ", e );
    }
  }


  /**
   * Parse environment variable definition to name and value.
   * For a string <code>"name=value"</code> an array is returned: <code>{"name", "value"}</code>.
   * @param def the definition, like <code>"name=value"</code>.
   * @return the definition parts.
   */
  public static String[] parseEnvVarDefinition( final String def ) {
    // Without "=", the whole string is the name and the value is empty, e.g. "FOO" gives {"FOO",
    // ""}.
    final int index = def.indexOf( '=' );
    if( index == -1 ) {
      return new String[] {def, ""};
    }

    final String key = def.substring( 0, index );
    final String value = def.substring( index + 1 );
    return new String[] {key, value};
  }

  /**
   * Join environment variable definition.
   * @param name the definition, like <code>"name"</code>.
   * @param value the definition, like <code>"value"</code>.
   * @return joined definition <code>"name=value"</code>.
   */
  private static String joinEnvVarDefinition( final String name, final String value ) {
    return name + ENV_VAR_DEF_SEP + value;
  }
  
  /**
   * Join environment variables definitions.
   * Example of map <code>{"name1"="value1", "name2"="value2"}</code> joined result will be definition <code>{"name1=value1", "name2=value2"}</code>.
   * @param map of environment variables with values.
   * @return joined definitions.
   */
  private static String[] joinEnvVarDefinitions( final Map<String, String> map ) {
    final Collection<String> result = new ArrayList<String>();
    final Set<Map.Entry<String, String>> entries = map.entrySet();
    for( final Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext(); ) {
      final Map.Entry<String, String> entry = it.next();
      result.add( joinEnvVarDefinition( entry.getKey(), entry.getValue() ) );
    }
    return result.toArray( new String[result.size()] );
  }


  /////////////
  //
  // JNI GLUE
  //

  /**
   * Native method implementation. Returns the value of the specified environment variable.
   * @param acName
   *          Name of the environment variable to get.
   * @return Value of the environment variable or <code>null</code>
   *         if the environment variable does not exist.
   */
  private static native byte[] getenv( byte[] acName );

  /**
   * Native method implementation. Sets the environment variable.
   * @param acName
   *          Name of the environment variable to set.
   * @param acValue
   *          Value of the environment variable.
   */
  private static native void setenv( byte[] acName, byte[] acValue );

  /**
   * Native method implementation. Returns the environment entries.
   * @return First dimension represents environment variables,
   *         second one - their definitions. <code>null</code> in case of error.
   */
  private static native byte[][] environment();

  /** Prevent from instantiation. */
  private NativeEnvironment() {
  }

  /**
   * Separator for environment variable name and value in the native interface. 
   */
  private static final char ENV_VAR_DEF_SEP = '=';
}
