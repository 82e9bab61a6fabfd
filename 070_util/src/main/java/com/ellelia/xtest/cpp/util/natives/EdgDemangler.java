/*
 * Demangles a name through a native routine. On first use it loads log4cplus, pscom and
 * edg_decode, or cpptestjava, through a lazily created loader kept in a static field. demangleName
 * is synchronized, which also guards that lazy creation. If loading fails, the error is logged and
 * the input name is returned unchanged.
 */
package com.ellelia.xtest.cpp.util.natives;

import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.Logger;

public class EdgDemangler {
  private EdgDemangler() {};

  public synchronized static String demangleName( String sMangledName ) {
    NativeLibraryLoader loader = getLibraryLoader();
    try {
      loader.ensureLibrariesLoaded();
    } catch (NativeCodeException e) {
      Logger.getLogger().errorTrace( e );
      return sMangledName;
    }
    
    // The name crosses into and out of native code as bytes, and both directions use the native
    // encoding so the round trip keeps the characters intact.
    byte[] aResult = demangleName_native( sMangledName.getBytes(EncodingUtil.getNativeEncoding()) );
    return new String( aResult, EncodingUtil.getNativeEncoding() );
  }

  /**
   * Not synchronized itself; it is called only from the synchronized demangleName, which keeps a
   * second loader from being created.
   */
  private static NativeLibraryLoader getLibraryLoader() {
    if( _LIB_LOADER == null ){

      _LIB_LOADER = new EdgLibraryLoader();
    }
    return _LIB_LOADER;
    
  }
  
  private static class EdgLibraryLoader extends CpptestJavaLibraryAwareNativeLibraryLoader{
    public EdgLibraryLoader(){
      super(CppTestEnvironmentUtil.getCppTestSharedLibrariesDir(),
            new String[] { NativeLibraryLoader.LIB_LOG4CPLUS, 
                           NativeLibraryLoader.LIB_PSCOM, 
                           NativeLibraryLoader.LIB_EDG_DECODE
                         });
    }
  }

  private native static byte[] demangleName_native( byte[] aMangledName );
  private static NativeLibraryLoader _LIB_LOADER = null;

}
