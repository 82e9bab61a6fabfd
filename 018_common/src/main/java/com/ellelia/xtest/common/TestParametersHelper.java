package com.ellelia.xtest.common;

import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Helper class for test parameters usage.
 */
public final class TestParametersHelper
{

  private TestParametersHelper()
  {
    super();
  }

  /**
   * Sets default test parameters only if test parameters are not already set.
   * @param preferences Preferences that will hold command line.
   */
  public static void setDefaultTestParameters( Properties preferences )
  {
    // An existing command line is never overwritten, even an empty one.
    if( preferences.containsKey( "runtime.command_line" ) ) {
      return;
    }

    // get list of all the parameter strings passed in.
    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    // The copy is needed because the bean's list cannot be changed. Only JVM options are listed;
    // the main class and program arguments are not.
    List<String> arguments = new ArrayList<String>( runtimeMxBean.getInputArguments() );
    // The "java" prefix makes the list non-empty, so a string is always stored.
    arguments.add( 0, "java" );

    // get test parameters as single string
    String sTestParameters = getTestParametersString( arguments );
    preferences.setProperty( "runtime.command_line", sTestParameters );
  }

  /** Get test parameters as a single string. */
  public static String getTestParametersString( IParasoftServiceContext context )
  {
    if( context == null ) {
      return null;
    }

    Properties preferences = context.getPreferences();
    return preferences.getProperty( "runtime.command_line" );
  }

  /** Changes test parameters to a string of type p1 p2 p3 */
  private static String getTestParametersString( List<String> parametersList )
  {
    // Null or empty input yields null, not "".
    if( parametersList == null || parametersList.size() == 0 ) {
      return null;
    }

    // create the parameter string for reporting.
    StringBuffer sb = new StringBuffer();
    Iterator<String> iParams = parametersList.iterator();
    while( iParams.hasNext() ) {
      String parameter = iParams.next();
      // Every item is followed by a space, so the result ends with a trailing space;
      // ["java","-Xmx1g"] becomes "java -Xmx1g ".
      sb.append( parameter ).append( ' ' );
    }
    String sTestParameters = sb.toString();

    return sTestParameters;
  }
}
