package com.ellelia.xtest.common.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Progress monitor presenting output to standard console using <code>PrintStream</code> paradigm.
 */
public class StdoutProgressMonitor extends AbstractConsoleProgressMonitor
{

  /**
   * Constructor: create new standard out progress monitor.
   */
  public StdoutProgressMonitor()
  {
    addOutputReceiver( new StdoutReceiver() );
  }
  

  /**
   * Progress monitor callback receiving progress <code>System.out</code> while carrying parent monitor events.
   */
  private final static class StdoutReceiver extends AbstractConsoleReceiver
  {
    @Override
    protected void print( ProgressEvent event, String sLine )
    {
      String sSeverity = matchSeverityPrefix( event );
      // Events without a matching severity are not printed at all.
      if( sSeverity != null ) {
        System.out.println( sSeverity + ' ' + sLine  );
      }
    }
    
    private String matchSeverityPrefix( ProgressEvent event )
    {
      MessageSeverity severity = matchSeverity( event );
      if( severity == null ) {
        return null;
      }
      
      switch( severity ) {
        case LOW  : return "[LOW] ";
        case HIGH : return "[HIGH] ";
        // Any severity other than LOW or HIGH is printed as medium.
        default   : return "[MED] ";
      }
    }
  }
}
