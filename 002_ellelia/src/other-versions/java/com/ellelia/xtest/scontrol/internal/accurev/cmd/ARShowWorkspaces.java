package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARRepositoryCredentials;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A command for returning list of workspaces for user specified in AR credentials.
 * It works considering and not considering account of true user host name.
 */
public class ARShowWorkspaces extends ARAuthorizedAccessCommand {
  
  /**
   * The command structure.
   */
  private static final String WSPACES = "wspaces";
  private static final String SHOW = "show";

  /**
   * Constructs instance of this command.
   * 
   * @param desc object containing information about workspace the AR command is attached to
   * @param prefs source management preferences to be used by this command
   */
  public ARShowWorkspaces( RepositoryDescription desc, IScmPreferences prefs ) {
    super( desc, prefs );
  }
  
  /**
   * Gets a list of stored workspace info.
   * 
   * @param bLocal <code>true</code> to return only workspaces created on this local host, <code>false</code> for all
   * 
   * @return a list of workspace info
   * 
   * @throws SourceControlException
   */
  public List<ARWorkspaceInfo> getWorkspaces( boolean bLocal ) throws SourceControlException {
    int result = executeCommand();
    List<ARWorkspaceInfo> workspaces = parseOutput( getOutputBuffer(), getOutputBufferLength(), bLocal );
    // An empty list is reported as a setup problem only when the command exited with 0; after a
    // failed run an empty list is returned and nothing is reported.
    if( workspaces.isEmpty() && result == 0 ) {
      String sMsg = NLS.getFormatted( Messages.ARShowWorkspaces_NoWorkspaces, getUserName(), getProperties().getHost() );
      ExplainedSourceControlException e = new ExplainedSourceControlException( sMsg );
      SetupProblemsUtil.reportSourceControlProblem( e, getPreferences().getContext() );
    }
    
    return workspaces;
  }

  /**
   * Parses the XML output of the <code>accurev show wspaces</code> command. <br>
   * There can be more workspaces for one user (registered under different host names).
   * 
   * @param aOutputBuffer output buffer of process to be parsed
   * 
   * @return list of found workspaces
   */
  public List<ARWorkspaceInfo> parseOutput( byte[] aOutputBuffer, int bufferLenght, boolean bLocal ) {
    
    String sUser = getUserName();
    ShowWorkspacesHandler handler = new ShowWorkspacesHandler( sUser, bLocal );
    parseXML( new ByteArrayInputStream( aOutputBuffer, 0, bufferLenght ), handler );

    return handler.getWorkspaces();
  }
  
  private String getUserName() {
    // getting user name from AR credentials
    ARRepositoryCredentials creds = getCredentials();
    // With no credentials the user name is "", so the handler only matches elements whose
    // user_name is "". A missing attribute matches only if UString.equals treats null and "" as
    // equal.
    String sUser = creds != null ? creds.getUser() : "";
    return sUser;
  }

  @Override
  protected String[] getCommand() {
    return getFullCommand( new String[] { SHOW, "-fx", WSPACES } );
  }
  
  @Override
  protected String getId() {
    return "show_wspaces";
  }

  @Override
  protected String getCmdForProfiling( String[] asCommand ) {
    // The profiling label has the workspace keyword appended after the base label, so this run is
    // recorded separately from other show commands.
    StringBuffer sb = new StringBuffer( super.getCmdForProfiling( asCommand ) );
    sb.append(' ').append( WSPACES );
    return sb.toString();
  }

  /**
   * Stored information about workspace.
   */
  public static class ARWorkspaceInfo {
    
    private final String _sWorkspaceName;
    private final String _sUser;
    private final String _sLocalPath;
    private final String _sDepotName;
    private final int _type;
    private final int _id;

    /**
     * Workspace type with exclusive locking.
     */
    private static final int EXCLUSIVE_LOCKING = 9;
    /**
     * Workspace type with required anchoring.
     */
    private static final int ANCHOR_REQUIRED = 17;
    
    /**
     * Basis workspace type.
     */
    static final int STANDARD = 1;
    
    /**
     * Constructor
     */
    public ARWorkspaceInfo( String sWorkspaceName, String sUser, String sLocalPath, String sDepotName, int type, int id ) {
      _sWorkspaceName = sWorkspaceName;
      _sUser = sUser;
      _sLocalPath = sLocalPath;
      _sDepotName = sDepotName;
      _id = id;
      // Any type other than 1, 9 or 17 is stored as ANCHOR_REQUIRED, so isStandard and
      // isExclusiveLocking are false for it and isAnchorRequired is true.
      if( type != STANDARD && type != EXCLUSIVE_LOCKING && type != ANCHOR_REQUIRED ) {
        Logger.getLogger().warn( "Unknown workspace type: " + type );
        // fall back to the most strict type
        _type = ANCHOR_REQUIRED;
      } else {
        _type = type;
      }
    }
    
    /**
     * @return workspace name
     */
    public String getName() {
      return _sWorkspaceName;
    }
    
    /**
     * @return local file system path to workspace root
     */
    public String getLocalPath() {
      return _sLocalPath;
    }

    /**
     * @return depot name from which was workspace created of source
     */
    public String getDepotName() {
      return _sDepotName;
    }
    
    /**
     * @return <code>true</code> if workspace is standard type, else return <code>false</code>
     */
    public boolean isStandard() {
      return _type == STANDARD ? true : false;
    }

    /**
     * @return <code>true</code> if workspace has EXCLUSIVE_LOCKING type, else return <code>false</code>
     */
    public boolean isExclusiveLocking() {
      return _type == EXCLUSIVE_LOCKING ? true : false;
    }

    /**
     * @return <code>true</code> if workspace has ANCHOR_REQUIRED type, else return <code>false</code>
     */
    public boolean isAnchorRequired() {
      return _type == ANCHOR_REQUIRED ? true : false;
    }
    
    /**
     * @return user name who created workspace
     */
    public String getUser() {
      return _sUser;
    }
    
    /**
     * @return workspace id
     */
    public int getId() {
      return _id;
    }
  }
  
  /**
   * Collects workspaces associated with specified user.
   */
  private final static class ShowWorkspacesHandler extends DefaultHandler {
    
    private final List<ARWorkspaceInfo> _workspaces = new ArrayList<ARWorkspaceInfo>();
    private final String _sUserName;
    private final boolean _bLocal;
    private final String _sHostName;
    
    /**
     * XML format of wspaces file:
     * <pre>
     *  <AcResponse Command="show">
     *   <wspaces>
     *      <Element
     *        Name="workspace_name"
     *        user_name="user_name"
     *        Host="host_name"
     *        Storage="workspace_path"
     *      />
     *   </wspaces>
     * </pre>
     */
    private static final String HOST_ATTR = "Host";
    private static final String NAME_ATTR = "Name";
    private static final String USER_NAME_ATTR = "user_name";
    private static final String ELEMENT = "Element";
    private static final String STORAGE_ATTR = "Storage";
    private static final String TYPE = "Type";
    private static final String STREAM = "Stream";
    
     /**
     * Constructor.
     * @param sUserName this should be user name associated with this workspace
     * @param bLocal <code>true</code> to accept only workspaces of this local host
     */
    private ShowWorkspacesHandler( String sUserName, boolean bLocal ) {
      _sUserName = sUserName;
      _bLocal = bLocal;
      _sHostName = SystemInfoUtil.getHostName();
    }
    
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      // The user name must match exactly. The host is checked only in local mode, and the call
      // passes true to compareHostNames.
      if( ELEMENT.equals(qName)
        && UString.equals( _sUserName, attributes.getValue( USER_NAME_ATTR ) ) 
        && (!_bLocal || SourceControlUtil.compareHostNames(_sHostName, attributes.getValue( HOST_ATTR ), true)) ) {
        // A missing or non-numeric Type falls back to STANDARD (1); the NumberFormatException is
        // logged as a warning.
        int type = ARWorkspaceInfo.STANDARD;
        String sType = attributes.getValue( TYPE );
        try{
          type = Integer.parseInt( sType );
        } catch( NumberFormatException e ) {
          Logger.getLogger().warn( e );
        }
        
        // workspace id
        String sIdentifier = attributes.getValue( STREAM );
        // The workspace id comes from the Stream attribute. If it cannot be parsed, the id stays
        // 0, which cannot be told apart from a real id of 0.
        int id = 0;
        try{
          id = Integer.parseInt( sIdentifier );
        } catch( NumberFormatException e ) {
          Logger.getLogger().warn( e );
        }
        
        ARWorkspaceInfo info = new ARWorkspaceInfo( 
          attributes.getValue( NAME_ATTR ), 
          attributes.getValue( USER_NAME_ATTR ),
          attributes.getValue( STORAGE_ATTR ),
          attributes.getValue( "depot" ),
          type,
          id
        );
        _workspaces.add( info );
      }
    }
    
    private List<ARWorkspaceInfo> getWorkspaces() {
      return _workspaces;
    }
    
  }

}
