/*
 * Runs the AccuRev show -fx wspaces command and turns its XML output into a list of workspace
 * records for the current user. getWorkspaces runs the command through the inherited command
 * machinery. parseOutput then feeds the captured output bytes to a SAX handler. The handler keeps
 * only Element entries owned by the credential user, and, when a local listing is asked for, only
 * those whose host matches this machine. Each kept entry becomes an ARWorkspaceInfo with its type
 * and stream number parsed from attributes.
 */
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

public class ARShowWorkspaces extends ARAuthorizedAccessCommand{

  private static final String WSPACES = "wspaces"; //$NON-NLS-1$
  private static final String SHOW = "show"; //$NON-NLS-1$


  public ARShowWorkspaces(RepositoryDescription desc, IScmPreferences prefs) {
    super(desc, prefs);
  }

  /**
   * Runs the command before parsing, since parseOutput reads the output buffer that the run fills.
   * If a run that returned 0 yields no workspaces, this is reported as a setup problem naming the
   * user and host, but the empty list is still returned rather than thrown.
   */
  public List<ARWorkspaceInfo> getWorkspaces(boolean bLocal) throws SourceControlException {
    int result = executeCommand();

    List<ARWorkspaceInfo> workspaces = parseOutput(getOutputBuffer(), getOutputBufferLength(), bLocal);
    if (workspaces.isEmpty() && result == 0) { //result == 0 indicates that command been executed
      String sMsg = NLS.getFormatted(Messages.ARShowWorkspaces_NoWorkspaces, new Object[]{getUserName(),
                                                                                           getProperties().getHost()});
      ExplainedSourceControlException e = new ExplainedSourceControlException(sMsg);
      SetupProblemsUtil.reportSourceControlProblem(e, getPreferences().getContext());
    }

    return workspaces;
  }

  /**
   * Parses only the first bufferLenght bytes of aOutputBuffer, so trailing bytes in a larger
   * buffer are ignored. The filter uses the user from the current credentials, and bLocal further
   * limits results to workspaces on this host.
   */
  public List<ARWorkspaceInfo> parseOutput(byte[] aOutputBuffer, int bufferLenght, boolean bLocal) {
    String sUser = getUserName();
    ShowWorkspacesHandler handler = new ShowWorkspacesHandler(sUser, bLocal);

    parseXML(new ByteArrayInputStream(aOutputBuffer, 0, bufferLenght), handler);
    return handler.getWorkspaces();
  }


  private String getUserName() {
    ARRepositoryCredentials creds = getCredentials();
    // Falls back to an empty user name when no credentials are set. This name serves both as the
    // ownership filter and as part of the no-workspaces message.
    String sUser = creds != null ? creds.getUser() : ""; //$NON-NLS-1$
    return sUser;
  }

  @Override
  protected String[] getCommand() {
    // Builds the arguments show -fx wspaces and lets getFullCommand wrap them into the complete
    // command line.
    return getFullCommand(new String[]{SHOW, "-fx", WSPACES}); //$NON-NLS-1$
  }

  @Override
  protected String getId() {
    return "show_wspaces";
  }

  @Override
  protected String getCmdForProfiling(String[] asCommand) {
    StringBuffer sb = new StringBuffer(super.getCmdForProfiling(asCommand));
    sb.append(' ').append(WSPACES);
    return sb.toString();
  }


  /**
   * Immutable record of one workspace entry. The type is held as one of three known codes and is
   * exposed only through the three is-methods.
   */
  public static class ARWorkspaceInfo{
    private final String _sWorkspaceName;
    private final String _sUser;
    private final String _sLocalPath;
    private final String _sDepotName;
    private final int _type;
    private final int _id;


    static final int STANDARD = 1;

    private static final int EXCLUSIVE_LOCKING = 9;
    private static final int ANCHOR_REQUIRED = 17;


    /**
     * Any type outside the three known codes is logged and stored as ANCHOR_REQUIRED. For example,
     * type 5 gives isStandard false and isAnchorRequired true.
     */
    public ARWorkspaceInfo(String sWorkspaceName, String sUser, String sLocalPath, String sDepotName, int type, int id) {
      _sWorkspaceName = sWorkspaceName;
      _sUser = sUser;
      _sLocalPath = sLocalPath;
      _sDepotName = sDepotName;
      _id = id;

      if(type != STANDARD && type != EXCLUSIVE_LOCKING && type != ANCHOR_REQUIRED){
        Logger.getLogger().warn("Unknown workspace type: " + type); //$NON-NLS-1$
        _type = ANCHOR_REQUIRED;
      } else{
        _type = type;
      }
    }

    public String getName() {
      return _sWorkspaceName;
    }

    public String getLocalPath() {
      return _sLocalPath;
    }

    public String getDepotName() {
      return _sDepotName;
    }

    public boolean isStandard() {
      if (_type == STANDARD) {
        return true;
      }

      return false;
    }

    public boolean isExclusiveLocking() {
      if (_type == EXCLUSIVE_LOCKING) {
        return true;
      }

      return false;
    }

    public boolean isAnchorRequired() {
      if (_type == ANCHOR_REQUIRED) {
        return true;
      }

      return false;
    }

    public String getUser() {
      return _sUser;
    }

    public int getId() {
      return _id;
    }
  }


  /**
   * SAX handler that adds matching workspaces to a list as elements stream past. Apart from that
   * list, it keeps no state between elements.
   */
  private static final class ShowWorkspacesHandler extends DefaultHandler{
    private final List<ARWorkspaceInfo> _workspaces = new ArrayList<>();
    private final String _sUserName;
    private final boolean _bLocal;
    private final String _sHostName;

    private static final String HOST_ATTR = "Host";
    private static final String NAME_ATTR = "Name";
    private static final String USER_NAME_ATTR = "user_name";
    private static final String ELEMENT = "Element";
    private static final String STORAGE_ATTR = "Storage";

    private static final String TYPE = "Type";
    private static final String STREAM = "Stream";


    private ShowWorkspacesHandler(String sUserName, boolean bLocal) {
      _sUserName = sUserName;
      _bLocal = bLocal;
      // Resolves the local host name once per handler, so every element checked with bLocal set is
      // compared against the same value.
      _sHostName = SystemInfoUtil.getHostName();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Keeps an element only if its tag is exactly Element, its user_name equals the handler's
      // user, and, when bLocal is set, its Host matches the local host name. With bLocal false,
      // the host is not checked.
      if (ELEMENT.equals(qName) &&
          UString.equals(_sUserName, attributes.getValue(USER_NAME_ATTR)) &&
          (!_bLocal || SourceControlUtil.compareHostNames(_sHostName, attributes.getValue(HOST_ATTR), true))) {

        // A missing or non-numeric Type falls back to STANDARD, since Integer.parseInt throws
        // NumberFormatException for null as well as for bad text.
        int type = ARWorkspaceInfo.STANDARD;
        String sType = attributes.getValue(TYPE);
        try{
          type = Integer.parseInt(sType);
        } catch(NumberFormatException e){
          Logger.getLogger().warn(e);
        }

        // The Stream attribute supplies the id; if it is missing or not a number, the id stays 0.
        String sIdentifier = attributes.getValue(STREAM);
        int id = 0;
        try{
          id = Integer.parseInt(sIdentifier);
        } catch(NumberFormatException e){
          Logger.getLogger().warn(e);
        }

        ARWorkspaceInfo info = new ARWorkspaceInfo(attributes.getValue(NAME_ATTR),
                                                   attributes.getValue(USER_NAME_ATTR),
                                                   attributes.getValue(STORAGE_ATTR),
                                                   attributes.getValue("depot"), //$NON-NLS-1$
                                                   type,
                                                   id);
        _workspaces.add(info);
      }
    }

    private List<ARWorkspaceInfo> getWorkspaces() {
      return _workspaces;
    }
  }
}
