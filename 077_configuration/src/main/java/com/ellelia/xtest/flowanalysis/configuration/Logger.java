/*
 * Package-private holder of one shared logger, used by DepthConfigurationsManager for warnings.
 */
package com.ellelia.xtest.flowanalysis.configuration;

import com.ellelia.xtest.logging.api.ParasoftLogger;

final class Logger
{
  private Logger() {}

  public static final ParasoftLogger INSTANCE = ParasoftLogger.getLogger( Logger.class );
}
