package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.io.IOUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * CPU parser for Darwin system based systems, which use "system_profiler" command for getting basic CPU information.
 * It parses output of the application and collect several data described by {@code AbstractCPUParser}.
 */
final class MacOSXCPUParser
  extends AbstractCPUParser
{
  private final int     _mProcessors;// total number of cores
  private final String  _mCpuInfo;

  /**
   * Creates CPU info parser.
   */
  MacOSXCPUParser()
  {
    // Fallbacks used when the command fails or its output cannot be parsed: one processor and an
    // empty description.
    int losNum = 1;
    String los = "";
    InputStream is = null;
    try {
      Runtime rt = Runtime.getRuntime();
      Process proc = rt.exec( "system_profiler" );
      is = proc.getInputStream();
      BufferedReader in = new BufferedReader( new InputStreamReader( is, EncodingUtil.getNativeEncoding() ) );

      Properties dict = new Properties();

      String line = null;
      while ( ( line = in.readLine() ) != null ) {
        // Each "Name: value" line becomes one property; a later line with the same name replaces
        // an earlier one, so the last section wins.
        String[] two = split( line, ":" );

        if( two.length > 1 ) {
          String name = two[0].trim();
          String val = two[1].trim();
          dict.setProperty( name, val );
        }
      }

      StringBuilder buf = new StringBuilder();
      buf.append( dict.getProperty( "Number Of Processors" ) );
      buf.append( ' ' );
      buf.append( dict.getProperty( "Processor Name" ) );
      buf.append( " at " );
      buf.append( dict.getProperty( "Processor Speed" ) );

      los = buf.toString();
      // Throws when the cores line is absent (null) or not a number; the catch then keeps losNum
      // at 1 and los at whatever was already built.
      losNum = Integer.parseInt( dict.getProperty( "Total Number Of Cores" ) );
    }
    catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
    finally {
      // Closes the process output stream whether parsing succeeded or failed.
      IOUtils.close( is );
    }
    _mProcessors = losNum;
    _mCpuInfo = los;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int numProcessors()
  {
    return _mProcessors;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String cpuInfo()
  {
    return _mCpuInfo;
  }

}
