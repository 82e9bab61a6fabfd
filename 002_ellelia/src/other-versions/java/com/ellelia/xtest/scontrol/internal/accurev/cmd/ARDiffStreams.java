package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.Change;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A command for performing an diff stream2 versus stream1.
 */
public class ARDiffStreams extends ARAuthorizedAccessCommand {

  /**
   * Basis stream for diff command.
   */
  private final String _sStream1;
  
  /**
   * Target stream for diff command.
   */
  private final String _sStream2;
  
  /**
   * Cache for detecting changed elements between the same streams.
   */
  private static final Map<Pair<String,String>, List<ARDiffChange>> _CACHE = new ConcurrentHashMap<Pair<String,String>, List<ARDiffChange>>();
  
  /**
   * Constructor. <br>
   * Both streams must be in the same workspace (or higher in the hierarchy) for correct results.
   * 
   * @param scontrol  source control
   * @param sStream1  basis stream
   * @param sStream2  target stream
   */
  public ARDiffStreams( ARSourceControl scontrol, String sStream1, String sStream2 ) {
    super( scontrol );
    _sStream1 = sStream1;
    _sStream2 = sStream2;
  }

  /**
   * Clear the cache.
   */
  public static void resetCache() {
    _CACHE.clear();
  }
  
  /**
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ASourceControlCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmd = new ArrayList<String>();
    cmd.add( "diff" );
    cmd.add("-fx");
    // Show changes on stream.
    cmd.add( "-i" );
    // Compute differences against the revision history.
    cmd.add( "-a" );
    // Compare files with the same path. (do not change order of arguments -v and -V)
    cmd.add("-v");
    // The basis stream has to follow -v and the target stream has to follow -V, because the
    // handler maps Stream1 to the "before" side and Stream2 to the "after" side.
    cmd.add( _sStream1 );
    cmd.add("-V");
    cmd.add( _sStream2 );
    String[] asCmd = cmd.toArray( new String[cmd.size()] );
    return getFullCommand( asCmd );
  }
  
  /**
   * Exit code 1 of diff is not treated as an error.
   * @see com.ellelia.xtest.scontrol.internal.accurev.cmd.ARCommand#isErrorCode(int)
   */
  @Override
  protected boolean isErrorCode(int exitCode) {
    // Exit code 1 is accepted as a normal diff result; only codes 2 and above count as failures,
    // and negative codes are also treated as success.
    if( exitCode > 1 ) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns changes at target stream.
   * 
   * @return a list of changes
   * 
   * @throws SourceControlException
   */
  public List<ARDiffChange> getChanges() throws SourceControlException {
    // The cache key is the ordered stream pair, so (A, B) and (B, A) are cached separately; the
    // map is static and shared by all instances until resetCache is called.
    Pair<String,String> key = new Pair<String, String>(_sStream1, _sStream2);
    List<ARDiffChange> result = _CACHE.get(key);
    // Two threads that miss at the same time both run the command, and the later put replaces the
    // earlier list; results are equal, so only the work is duplicated.
    if( result == null ) {
      executeCommand();
      result = parseChanges( getOutputBuffer(), getOutputBufferLength() );
      // The cached list is the handler's own list, not a copy, so any caller that changes it
      // changes what later callers get for the same stream pair.
      _CACHE.put( key, result );
    }
    
    return result;
  }

  /**
   * Parses command output and returns parsed data.
   * 
   * @return parsed changes
   */
  public List<ARDiffChange> parseChanges( byte[] buffer, int length ) {
    ARDiffHandler handler = new ARDiffHandler();
    parseXML( new ByteArrayInputStream( buffer, 0, length ), handler );
    return handler.getChanges();
  }

  @Override
  protected String getId() {
    return "diff";
  }
  

  /**
   * Handler for changes in ARDifference command.
   */
  private final class ARDiffHandler extends DefaultHandler {
    
    private ARDiffChange _current = null;
    private final List<ARDiffChange> _changes = new ArrayList<ARDiffChange>();
    
    /**
     * Structure of diff command:
     * <pre>
     * <AcResponse Command="diff">
     *   <Change What="version">
     *     <Stream1 Name="element_name" eid="10" Version="element_version" />
     *     <Stream2 Name="element_name" eid="10" Version="element_version" />
     *   </Change>
     * </AcResponse>
     * </pre>
     */
    private static final String STREAM1 = "Stream1";
    private static final String STREAM2 = "Stream2";
    private static final String CHANGE = "Change";
    private static final String WHAT = "What";
    private static final String NAME = "Name";
    private static final String EID = "eid";
    private static final String VERSION = "Version";
    private static final String ISDIR = "IsDir";
    
    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      // Each Change element starts a new change record; Stream1 and Stream2 elements that come
      // after it fill in that record until the matching end tag.
      if( CHANGE.equals( qName ) ) {
        String sWhat = attributes.getValue( WHAT );
        _current = new ARDiffChange();
        _current.changeType = getChangeType( sWhat );
        return;
      }
      
      boolean bBefore = STREAM1.equals(qName);
      boolean bAfter = STREAM2.equals(qName);
      if( !bBefore && !bAfter ) {
        return;
      }
      
      // A missing IsDir attribute counts as a directory, so an element is only used when it is
      // explicitly marked "no".
      boolean bIsDir = !"no".equals( attributes.getValue( ISDIR ) );
      if( bIsDir ) {
        return; // do not care about it
      }
      
      String sPath = attributes.getValue(NAME);
      String eid = attributes.getValue(EID);
      String sVersion = attributes.getValue(VERSION);
      // A Stream1 or Stream2 element that appears outside a Change element finds _current null
      // here and throws a NullPointerException.
      if( bBefore ) {
        _current.pathBefore = getPath( _sStream1, sPath, eid );
        _current.versionBefore = sVersion;
      } else {
        _current.pathAfter = getPath( _sStream2, sPath, eid );
        _current.versionAfter = sVersion;
      }
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {
      if( CHANGE.equals( qName ) ) {
        // Changes of unknown type, and changes whose paths were all directories, are dropped here.
        if( _current != null
            && _current.changeType != Change.ChangeType.None
            && (_current.pathBefore != null || _current.pathAfter != null) ) {
          // complete change object (eid of stream2 can not be returned)
          if( _current.pathAfter == null ) {
            // When only the before side was reported, as with "not found", the after path is made
            // from the target stream with the before path and element id.
            _current.pathAfter = new ARPath( _sStream2, _current.pathBefore.getDepotRelativePath(), _current.pathBefore.getElementId() );
          }
          _changes.add( _current );
        }
        
        // clean up
        reset();
      }
    }
    
    /**
     * @return all changes
     */
    List<ARDiffChange> getChanges() {
      return _changes;
    }
    
    /**
     * Reset after <code>&lt;Change</code> element. 
     */
    private void reset() {
      _current = null;
    }
    
    private Change.ChangeType getChangeType( String sWhat ) {
      if( "version".equals(sWhat) ) {
        return Change.ChangeType.Version;
      } else if( "created".equals(sWhat) ) {
        return Change.ChangeType.Added;
      } else if( "not found".equals(sWhat) ) {
        // "not found" means the element exists in stream1 but not in stream2, which is why it is
        // recorded as Deleted.
        return Change.ChangeType.Deleted; // this change is created stream1 -> stream2
      } else {
        Logger.getLogger().info( "Skipping Change with 'What' attribute: " + sWhat );
        return Change.ChangeType.None;
      }
    }
    
    private ARPath getPath( String sStream, String path, String eid ) {
      // When the id is missing or not a number, -1 is kept as the element id and only a warning is
      // logged.
      int elementId = -1;
      try { elementId = Integer.parseInt(eid); }
      catch (NumberFormatException e) {
        Logger.getLogger().warn( "Expected integer. Got: " + eid );
      }
      return new ARPath( sStream, path, elementId );
    }
  }

  /**
   * Information about one change at target stream.
   */
  public static class ARDiffChange {
    
    ARPath pathBefore = null;
    ARPath pathAfter = null;
    String versionBefore = null;
    String versionAfter = null;
    Change.ChangeType changeType = null;
    
    /**
     * @return workspace relative path to element before change 
     */
    public ARPath getPathBefore() {
      return pathBefore;
    }

    /**
     * @return workspace relative path to element after change 
     */
    public ARPath getPathAfter() {
      return pathAfter;
    }

    /**
     * @return version of element before change
     */
    public String getVersionBefore() {
      return versionBefore;
    }

    /**
     * @return version of element after change
     */
    public String getVersionAfter() {
      return versionAfter;
    }

    /**
     * @return type of change
     */
    public Change.ChangeType getChangeType() {
      return changeType;
    }
  }
}
