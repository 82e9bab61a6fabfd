package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.language.api.IModelMethod;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Checks of methods recorded by an earlier analysis against the current model and graphs.
 */
public final class UModifiedMethods {

  private UModifiedMethods() {
  }

  /**
   * @return <code>true</code> when every method still exists in the model
   */
  public static boolean exist( IModelMethod[] methods ) {
    // A null list counts as not existing.
    if( methods == null ) {
      return false;
    }
    for( IModelMethod method : methods ) {
      // One null or missing method fails the whole check.
      if( method == null || !method.exists() ) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return version of the graphs of the method (the versions of all its graphs joined), or
   *         <code>null</code> when the method has no graph
   */
  public static byte[] getCfgVersion( IMethodInfoProvider methodInfoProvider, IModelMethod method ) {
    IMethodInfo info = methodInfoProvider.getMethodInfo( method );
    IMethodCfg[] cfgs = info == null ? null : info.getCfgs();
    // Returns null for no info or no graph. Arrays.equals(null, null) is true, so a method that
    // had no graph then and has none now counts as unmodified.
    if( cfgs == null || cfgs.length == 0 ) {
      return null;
    }
    // A single graph gives its version bytes as they are, with no separator.
    if( cfgs.length == 1 ) {
      return getVersion( cfgs[0] );
    }
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    for( IMethodCfg cfg : cfgs ) {
      byte[] version = getVersion( cfg );
      result.write( version, 0, version.length );
      // A zero byte follows each version to keep the boundaries apart. Versions "ab","c" give a b
      // 0 c 0, which differs from "a","bc", giving a 0 b c 0.
      result.write( 0 );
    }
    return result.toByteArray();
  }

  /**
   * @return <code>true</code> when the method has exactly one graph
   */
  public static boolean hasSingleCfg( IModelMethod method, IMethodInfoProvider methodInfoProvider ) {
    IMethodInfo info = methodInfoProvider.getMethodInfo( method );
    // True only when there is an info with exactly one graph identifier.
    return info != null && info.getCfgIdentifiers() != null && info.getCfgIdentifiers().length == 1;
  }

  /**
   * @return <code>true</code> when the version of the graphs of any method differs from the
   *         recorded one (index by index)
   */
  public static boolean areModified( IMethodInfoProvider methodInfoProvider, IModelMethod[] methods,
                                     byte[][] versions ) {
    // A missing record, or a record of another length, counts as modified; methods must not be
    // null.
    if( versions == null || versions.length != methods.length ) {
      return true;
    }
    for( int i = 0; i < methods.length; i++ ) {
      // Compared by index, so methods must be in the order the versions were recorded.
      if( !Arrays.equals( versions[i], getCfgVersion( methodInfoProvider, methods[i] ) ) ) {
        Logger.INSTANCE.debug( "Graph version changed for method: " + methods[i] ); //$NON-NLS-1$
        return true;
      }
    }
    return false;
  }

  private static byte[] getVersion( IMethodCfg cfg ) {
    String sVersion = cfg.getCfgVersion();
    // A missing version becomes empty bytes, so a null version and an empty version compare equal.
    return sVersion == null ? new byte[0] : sVersion.getBytes( StandardCharsets.UTF_8 );
  }
}
