package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARPath;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A command for performing an accurev stat. <code>accurev stat -b (file|dir)</code>
 */
public class ARStat extends ARMultiFileCommand {

  private boolean _bBackingStreamStatus = true;

  /**
   * Command structure
   */
  private static final String STAT = "stat";
  private static final String BACKING_FLAG = "-b";
  private static final String STAT_FORMAT_FLAG = "-fxa";
  
  /**
   * Constructs stat command.
   * 
   * @param scontrol A reference to the source control client used to execute this AR command.
   * @param file Requested file
   * @param bBackingStreamStatus - <code>true</code> to re-base source control status, <code>false</code> returns status as reported by AR server
   */
  public ARStat( ARSourceControl scontrol, File file, boolean bBackingStreamStatus ) {
    super( scontrol, file );
    _bBackingStreamStatus = bBackingStreamStatus;
  }

  /**
   * Constructs multi-file stat command.
   * 
   * @param scontrol A reference to the source control client used to execute this AR command.
   * @param aFiles Requested array of files
   * @param bBackingStreamStatus - <code>true</code> to re-base source control status, <code>false</code> returns status as reported by AR server
   * @param sWspaceDir workspace directory
   * @throws IOException 
   */
  public ARStat( ARSourceControl scontrol, File[] aFiles, String sWspaceDir, boolean bBackingStreamStatus ) throws IOException {
    super( scontrol, aFiles, sWspaceDir );
    _bBackingStreamStatus = bBackingStreamStatus;
  }

  /**
   * Constructs single-file stat command for specified repository path.
   * 
   * @param scontrol A reference to the source control client used to execute this AR command.
   * @param path Repository path
   */
  public ARStat( ARSourceControl scontrol, ARPath path ) {
    super( scontrol, path );
    // A repository path has no local workspace file, so the stat is never rebased on the backing
    // stream for this constructor.
    _bBackingStreamStatus = false; // status cannot be re-computed
  }
  
  /**
   * Return AR status for file specified in the constructor. <br>
   * Use this method only if you are sure that status of one file was computed!
   * 
   * @return requested status or <code>null</code> if no status is available
   * 
   * @throws SourceControlException
   */
  public Status getStatus() throws SourceControlException {
    Map<File, Status> statusMap = getStatusMap();
    // The first value of a HashMap has no defined order, so this is only meaningful when exactly
    // one file was queried.
    if( !statusMap.isEmpty() ) {
      return UCollection.getFirstElement( statusMap.values() );
    }
    // no simple status available (e.g. load error)
    return null;
  }

  /**
   * Returns status of all processed files.
   * @return requested status map
   * 
   * @throws SourceControlException
   */
  public Map<File, Status> getStatusMap() throws SourceControlException {
    // Each call runs the stat command again and builds a new map; results are not cached.
    executeCommand();

    InfoHandler handler = new InfoHandler();
    parseXML( new ByteArrayInputStream( getOutputBuffer(), 0, getOutputBufferLength() ), handler );

    return handler.getStatusMap();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<String>();
    cmd.add( STAT );
    if( _bBackingStreamStatus ) {
      // add "base backing stream" flag
      cmd.add( BACKING_FLAG );
    }
    
    // When a repository path is set, the short XML format is used; local files use -fxa, which
    // returns the full XML structure.
    if( getRepositoryPath() != null ) {
      // short XML is enough for repository folder
      cmd.add( "-fx" );
    } else {
      // add full XML with whole structure
      cmd.add( STAT_FORMAT_FLAG );
    }
    
    // add files argument
    appendFilesArgument( cmd );
    
    return getFullCommand( cmd.toArray( new String[cmd.size()] ) );
  }
  
  @Override
  protected String getId() {
    return STAT;
  }
  
  /**
   * Provides status info.
   */
  public final static class Status implements Serializable {
    
    private String _sRealVersion=null;
    private String _sVirtualVersion=null;
    private String _sStatus=null;
    private int _elementId=-1;
    
    private static final long serialVersionUID = 1L;
    
    Status( String sRealVersion, String sVirtualVersion, String sStatus, int elementId ) {
      // A null version is stored as null without normalizing; only non-null versions pass through
      // ARUtil.normalizeVersion.
      if( sRealVersion!=null ) {
        _sRealVersion = ARUtil.normalizeVersion( sRealVersion );
      }
      if( sVirtualVersion!=null ) {
        _sVirtualVersion = ARUtil.normalizeVersion( sVirtualVersion );
      }
      _sStatus = sStatus;
      _elementId = elementId;
    }
    
    public String getRealVersion(){        
      return _sRealVersion;
    }
    
    public String getVirtualVersion(){ 
      return _sVirtualVersion;
    }
    
    public String getStatus(){
      return _sStatus;
    }
    
    /**
     * @return ID of element from repository.
     */
    public int getElementId() {
      return _elementId;
    }
    
    /**
     * Returns <code>true</code> if this object has requested status. <br>
     * If its status is e.g. "out-of-sync", it will returns <code>true</code> also for status "(member defunct) (out-of-sync)" .
     * 
     * @param sStatus status to be tested
     * @return <code>true</code> if status was found
     */
    public boolean hasStatus( String sStatus ) {
      // This is a substring match, so a status such as "(member defunct) (out-of-sync)" also
      // matches "out-of-sync". It throws if the status was null, but the handler never creates a
      // Status with an empty status.
      if( _sStatus.indexOf( sStatus ) >=0) {
        return true;
      } else {
        return false;
      }
    }
    
    @Override
    public String toString() {
      return new StringBuilder()
        .append( "Real: "    ).append( _sRealVersion )
        .append( " Virtual: ").append( _sVirtualVersion )
        .append( " Status: " ).append( _sStatus )
        .toString();
    }
    
  }

  /**
   * XML handler for processing status in XML format.
   * Instance of this class is not a expensive object, it is created multiply.
   */
  private static final class InfoHandler extends DefaultHandler {
    
    private final Map<File, Status> _statuses = new HashMap<File, Status>();

    /**
     * Attributes of stat command response:
     * <pre>
     * Real - last committed version
     * Virtual - last known element version in AR
     * Location - physical location of checked-out file
     * Status - virtual_not_member, virtual_not_found, member_ext_dir, member_out_of_sync, 
     *          member_out_of_ver, member_is_kept, member_is_locked, out-of-date
     * code - file encoding, e.g. utf-8
     * trigger - revert
     * remote_reverted - yes
     * </pre>
     */
    private static final String REAL = "Real";
    private static final String VIRTUAL = "Virtual";
    
    InfoHandler() {}
    
    /**
     * Attributes of stat command response:
     * <pre>
     * &lt;AcResponse Command=&quot;stat&quot; TaskID=&quot;23&quot;&gt;
     *    &lt;element status=&quot;virtual_not_member&quot; Real=&quot;3&quot; Virtual=&quot;3&quot; location=&quot;A:\compare\master\a.prt&quot; code=&quot;utf-8&quot; /&gt;
     * &lt;/AcResponse&gt;
     * </pre>
     */
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      
      if( "element".equals( qName ) ) {
        String sStatus = attributes.getValue( "status" );
        String sRealVersion = attributes.getValue( REAL );
        String sVirtualVersion = attributes.getValue( VIRTUAL );
        String sLocation = attributes.getValue( "location" );
        String sId = attributes.getValue( "id" );

        // Elements without a status or without a location are skipped entirely, so those files are
        // absent from the map rather than mapped to null.
        if( UString.isEmpty( sStatus )) {
          Logger.getLogger().warn( "Missing status attribute." );
          return; // do nothing
        }

        if( UString.isEmpty( sLocation )) {
          Logger.getLogger().warn( "Missing location attribute." );
          return; // do nothing
        }

        // A missing or non-numeric id leaves the element id at -1.
        int elementId = -1;
        if( UString.isNonEmpty( sId ) ) {
          try {
            elementId = Integer.parseInt( sId );
          } catch( NumberFormatException e ) {
            Logger.getLogger().warn( e );
          }
        }
        
        // add requested status value
        Status status = new Status( sRealVersion, sVirtualVersion, sStatus, elementId );
        // The key is built from the location string exactly as the server reported it. Callers
        // must look up a File whose path is equal to it, since File equality compares paths and
        // does not resolve them. If a location repeats, the later element replaces the earlier
        // one.
        _statuses.put( new File( sLocation ), status );
      }
    }

    Map<File, Status> getStatusMap() {
      return _statuses;
    }
    
  }

}
