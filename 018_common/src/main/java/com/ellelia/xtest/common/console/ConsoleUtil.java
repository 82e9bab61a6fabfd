/*
 * Writes a console message or sets a progress detail at most once per service context and key,
 * recording each shown key as Boolean.TRUE in the context's local data so later calls with the
 * same key return early.
 */
package com.ellelia.xtest.common.console;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public final class ConsoleUtil
{
  private ConsoleUtil()
  {}

  /**
   * Shorthand that writes at NORMAL severity.
   */
  public static void writeMessageOnce( IParasoftServiceContext context, String sMessage, String sMsgKey )
  {
    writeMessageOnce( context, sMessage, MessageSeverity.NORMAL, sMsgKey );
  }

  public static void writeMessageOnce( IParasoftServiceContext context, String sMessage, MessageSeverity severity,
    String sMsgKey )
  {
    if( isAlreadyShown( sMsgKey, context ) ) {
      return;
    }
    IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
    console.writeln( sMessage, severity );
    // The key is marked only after writeln returns, so if writing throws, a later call with the
    // same key tries again.
    ServiceContextLocalData.addContextData( context, sMsgKey, Boolean.TRUE );
  }

  public static void setCurrentDetailOnce( IParasoftServiceContext context, IProgressMonitor progressMonitor,
    String sMessage, MessageSeverity severity, String sMsgKey )
  {
    if( isAlreadyShown( sMsgKey, context ) ) {
      return;
    }
    progressMonitor.currentDetail( sMessage, severity );
    ServiceContextLocalData.addContextData( context, sMsgKey, Boolean.TRUE );
  }

  private static boolean isAlreadyShown( String sMsgKey, IParasoftServiceContext context )
  {
    // Whatever is stored under the key is cast to Boolean; a null or FALSE entry counts as not yet
    // shown.
    Boolean bAlreadyShown = (Boolean)ServiceContextLocalData.getContextData( context, sMsgKey );
    if( bAlreadyShown != null && bAlreadyShown.booleanValue() ) {
      return true;
    }
    return false;
  }
}
