package com.ellelia.xtest.cpp.coverage;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Various collected utility methods.
 * 
 * 
 */
public class CoverageUtil {
  // Encoding of native encoding.
  private static Charset _NATIVE_ENCODING = null;
  
  static {
    // Any failure while resolving the charset, including an unsupported name, falls back to the
    // JVM default so the class still loads.
    try {
      // Initialize native encoding:
      String sEncoding = System.getProperty("native.encoding");
      // The property is only set on newer JVMs, so on older ones the JVM default is used.
      if (sEncoding != null) {
        _NATIVE_ENCODING = Charset.forName(sEncoding);
      } else {
        _NATIVE_ENCODING = Charset.defaultCharset();
      }
    } catch(Throwable t) {
      // Something went wrong. Use default encoding instead:
      _NATIVE_ENCODING = Charset.defaultCharset();
      Logger.getLogger().error("Failed to get native charset. Use default charset " + _NATIVE_ENCODING.name(), t);
    }       
  }
  
  private static Map<Integer, Integer> _cache = new HashMap<Integer, Integer>();

  /**
   * Returns native encoding.
   * 
   * @return native encoding
   */
  public static Charset getNativeEncoding() {
    return _NATIVE_ENCODING;
  }
  
  /**
   * Returns a shared Integer instance for the given value, taken from an internal pool.
   * 
   * @param iVal value of int we want Integer to store
   * @return pooled Integer holding the value
   */
  public static Integer getIntegerFromPool(int iVal) {
    // Integer.valueOf is called first so the boxed value can serve as both key and value in the
    // map.
    Integer integerVal = Integer.valueOf(iVal);
    // The map is a plain HashMap with no locking, so calls from several threads at once are not
    // guarded.
    Integer fromCache = _cache.get(integerVal);
    if (fromCache == null) {
      // The first Integer stored for a value is the one every later call returns, and entries are
      // never removed.
      _cache.put(integerVal,  integerVal);
      fromCache = integerVal;
    }

    return fromCache;
  }
  
  /**
   * Creates function id as hexHashOfLocation_functionMangledName
   * but on Windows case of Location is ignored
   * 
   * @param sLocation Function location
   * @param sFunctionMangledName function mangled name
   * 
   * @return functionId
   */
  public static String createFunctionId(String sLocation, String sFunctionMangledName) {
    // On Windows the location is lowercased first, so paths that differ only in case hash to the
    // same id.
    if(archIsWindows()) {
      sLocation = sLocation.toLowerCase();  
    }
    
    // hashCode can be negative, and toHexString then gives eight hex digits, e.g. -1 becomes
    // "ffffffff".
    return Integer.toHexString(sLocation.hashCode()) + ICoverageConsts.CHAR_UNDERSCORE + sFunctionMangledName;
  }
  
  /**
   * Returns true if system architecture is windows
   * 
   * @return true if arch is windows, false otherwise
   */
  public static boolean archIsWindows() {
    // This only tells Windows from other systems by the path list separator, which is ';' on
    // Windows.
    return File.pathSeparatorChar == ';';
  }
  
  /**
   * Returns function mangled name join from function id
   * 
   * Function id looks like:
   * hex(functionLocationHash)_mangledName
   *
   *
   * @param sFunctionId function id
   * @return functionMangledName, or null if the function id is invalid
   */
  public static String extractMangledFunctionName(String sFunctionId) {
    // Only the first underscore counts, so a mangled name that holds underscores is kept whole.
    int idx = sFunctionId.indexOf(ICoverageConsts.CHAR_UNDERSCORE);
    // No underscore, or an underscore as the last character, leaves no name to return.
    if(idx < 0 || idx == (sFunctionId.length() - 1)) {
      Logger.getLogger().warn("Invalid functionId:"  + sFunctionId );
      return null;
    }
    
    return sFunctionId.substring(idx + 1);
  }
}
