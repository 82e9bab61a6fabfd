/*
 * Resolves plain ${NAME} references against the environment map from CppTestEnvironmentUtil. On
 * Windows names match regardless of case, and the class offers one lazily created shared instance.
 */
package com.ellelia.xtest.cpp.util.variable;

import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.UArch;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentVariableResolver extends AbstractVariableResolver {

   private final Map<String, String> _env;

   public EnvironmentVariableResolver() {
      super(null);
      // On Windows the keys are upper-cased once here, and lookups upper-case the name too, so
      // ${Path} finds PATH.
      if (UArch.isWindowsOS()) {
         _env = new HashMap<String, String>();
         for (Map.Entry<String, String> entry : CppTestEnvironmentUtil.getEnv().entrySet()) {
            _env.put(entry.getKey().toUpperCase(), entry.getValue());
         }
      } else {
         _env = CppTestEnvironmentUtil.getEnv();
      }
   }

   @Override
   public String resolveValue(String sVariableName) {
      return (UArch.isWindowsOS() ? _env.get(sVariableName.toUpperCase()) : _env.get(sVariableName));
   }

   /**
    * Synchronized so that concurrent first calls build only one instance; later calls reuse its
    * map.
    */
   public static synchronized EnvironmentVariableResolver defaultInstance() {
      if( null != _INSTANCE ) {
         return _INSTANCE;
      } else {
         return _INSTANCE = new EnvironmentVariableResolver();
      }
   }

   private static EnvironmentVariableResolver _INSTANCE = null;

}
