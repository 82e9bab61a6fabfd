package com.ellelia.xtest.common.process;

/**
 * Streams proxy, as a contents provider for IParasoftStreamsProxy 
 */
public class ProcessRunnerStreamsProxy
  extends AbstractStreamsProxy
{

  //------------------------------------------------------------------------------------
  // initialization 

  ProcessRunnerStreamsProxy( boolean bCollectContents )
  {
    super( bCollectContents );
  }

  //------------------------------------------------------------------------------------
  // overriden methods

  /**
   * Returns stream monitor with a specific identifier.
   * @param sStreamMonitorId Identifier of stream monitor ot return.
   * @return Stream monitor with a given identifier.
   * @see #getStreamIds
   */
  @Override
  public IParasoftStreamMonitor getStreamMonitor( String sStreamMonitorId )
  {
    // Only the four ids in _MONITOR_IDS are accepted. Any other id is logged and yields null,
    // which callers such as notifyMonitors check for.
    if (!"RUNNER".equals(sStreamMonitorId) && 
        !"STDIN".equals(sStreamMonitorId) && 
        !"STDOUT".equals(sStreamMonitorId) && 
        !"STDERR".equals(sStreamMonitorId)) {
      Logger.getLogger().warn( "Unknown stream monitor id: " + sStreamMonitorId );
      return null;
    }
    return super.getStreamMonitor( sStreamMonitorId );
  } // getMonitor()


  //------------------------------------------------------------------------------------
  /**
   * Returns an array of identifiers of streams this object holds, used as keys to
   * retrieve the stream monitor by the {@link #getStreamMonitor(String)} method.
   * @return IDs of present streams.
   * @see #getStreamMonitor
   */
  @Override
  public String [] getStreamIds()
  {
    return _MONITOR_IDS;
  } // getStreamIDs()


  //------------------------------------------------------------------------------------
  // data members
  private final static String [] _MONITOR_IDS =  {
    "RUNNER", 
    "STDIN", 
    "STDOUT", 
    "STDERR" 
  };

} // class ProcessRunnerStreamsProxy
