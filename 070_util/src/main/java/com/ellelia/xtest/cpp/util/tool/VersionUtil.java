/*
 * Looks up the version of the bundle that holds the given class through the services provider.
 * When there is no provider, no bundle info, or the version is empty by UString.isEmptyString, it
 * logs a warning and returns the internal tool version constant instead.
 */
package com.ellelia.xtest.cpp.util.tool;

import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ServiceUtil;

public class VersionUtil {
   
   /**
    * Return bundle version
    */
   public static <T> String getBundleVersion(Class<T> bundleClazz) {
      String sVersion = null;
      IServicesProvider provider = ServiceUtil.getServicesProvider();
      if (null != provider) {
         IBundleInfo bundleInfo = provider.getBundleInfo(bundleClazz);
         if (null != bundleInfo) {
            sVersion = bundleInfo.getVersion();
         }
      }
      if (UString.isEmptyString(sVersion)) {  // fall back if needed
         Logger.getLogger().warn("Could not get bundle version from ServiceProvider - using CPPTEST_TOOL_VERSION_INTERNAL instead.");
         sVersion = ICppTestToolConstants.CPPTEST_TOOL_VERSION_INTERNAL;
      }
      return sVersion;
   }
}
