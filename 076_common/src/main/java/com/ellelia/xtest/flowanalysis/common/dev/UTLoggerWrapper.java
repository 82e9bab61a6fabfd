/*
 * Static helpers that forward an object to the given logger's error, warn, debug or info method
 * unless UTesting reports unit-testing mode, in which case nothing is logged and the logger is not
 * touched.
 */
package com.ellelia.xtest.flowanalysis.common.dev;

import com.ellelia.xtest.logging.api.ParasoftLogger;

public class UTLoggerWrapper {

   public static void error(ParasoftLogger logger, Object object) {
      if (!UTesting.isUnitTesting()) {
         logger.error(object);
      }
   }

   public static void warn(ParasoftLogger logger, Object object) {
      if (!UTesting.isUnitTesting()) {
         logger.warn(object);
      }
   }

   public static void debug(ParasoftLogger logger, Object object) {
      if (!UTesting.isUnitTesting()) {
         logger.debug(object);
      }
   }

   public static void info(ParasoftLogger logger, Object object) {
      if (!UTesting.isUnitTesting()) {
         logger.info(object);
      }
   }

}
