/*
 * Calls a native filter on two ints after making sure the ltm library, or cpptestjava, is loaded
 * through a lazily created static loader. Unlike the demangler, a load failure is logged and then
 * rethrown to the caller. The synchronized filterData also guards the lazy loader creation.
 */
package com.ellelia.xtest.cpp.util.natives;

import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.Logger;

public class LTMDataFilter {

  public synchronized static String filterData(int x, int y) throws NativeCodeException {
    NativeLibraryLoader loader = getLibraryLoader();

    try {
      loader.ensureLibrariesLoaded();
    } catch (NativeCodeException e) {
      Logger.getLogger().errorTrace(e);
      throw e;
    }
    return filterData_native(x, y);
  }
  
  private static NativeLibraryLoader getLibraryLoader() {
    // Reached only from the synchronized filterData, so only one loader is created.
    if (_LIB_LOADER == null) {
      _LIB_LOADER = new LtmLibraryLoader();
    }
    return _LIB_LOADER;
  }
  
  private static class LtmLibraryLoader extends CpptestJavaLibraryAwareNativeLibraryLoader {
    public LtmLibraryLoader() {
      super(CppTestEnvironmentUtil.getCppTestSharedLibrariesDir(), new String[] { NativeLibraryLoader.LIB_LTM });
    }
  }
  
  private native static String filterData_native(int x, int y);

  private static NativeLibraryLoader _LIB_LOADER = null;

}
