/*
 * Runs the AccuRev stat command on one file, on a set of files in a workspace directory, or on a
 * repository path, and parses the XML output into a map from each reported location to its status.
 * getStatusMap runs the command, then an InfoHandler reads each element entry and builds a Status
 * with normalized real and virtual versions. Entries without a status or location are skipped.
 * getStatus is a shortcut that returns one entry of that map.
 */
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

public class ARStat extends ARMultiFileCommand{

  private static final String STAT = "stat"; //$NON-NLS-1$
  private static final String BACKING_FLAG = "-b"; //$NON-NLS-1$
  private static final String STAT_FORMAT_FLAG = "-fxa"; //$NON-NLS-1$

  /**
   * Every constructor overwrites this initial value, and the path-based constructor always turns
   * backing-stream status off.
   */
  private boolean _bBackingStreamStatus = true;


  public ARStat(ARSourceControl scontrol, File file, boolean bBackingStreamStatus) {
    super(scontrol, file);
    _bBackingStreamStatus = bBackingStreamStatus;
  }

  public ARStat(ARSourceControl scontrol, File[] aFiles, String sWspaceDir,
                boolean bBackingStreamStatus) throws IOException {
    super(scontrol, aFiles, sWspaceDir);
    _bBackingStreamStatus = bBackingStreamStatus;
  }

  public ARStat(ARSourceControl scontrol, ARPath path) {
    super(scontrol, path);
    _bBackingStreamStatus = false;
  }

  /**
   * Returns one value taken from the map's values, or null when no element was reported. Because
   * the map is a HashMap, which entry comes first is not fixed when several files are reported.
   */
  public Status getStatus() throws SourceControlException {
    Map<File, Status> statusMap = getStatusMap();
    if(!statusMap.isEmpty()){
      return UCollection.getFirstElement(statusMap.values());
    }
    return null;
  }

  public Map<File, Status> getStatusMap() throws SourceControlException{
    executeCommand();

    InfoHandler handler = new InfoHandler();
    parseXML(new ByteArrayInputStream(getOutputBuffer(), 0, getOutputBufferLength()), handler);
    return handler.getStatusMap();
  }

  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<>();
    cmd.add(STAT);
    // The -b flag is added only when backing-stream status was requested. A command with a
    // repository path uses -fx, and any other uses -fxa, so the output format depends on how the
    // command was constructed.
    if (_bBackingStreamStatus){
      cmd.add(BACKING_FLAG);
    }
    if (getRepositoryPath() != null) {
      cmd.add("-fx"); //$NON-NLS-1$
    } else {
      cmd.add(STAT_FORMAT_FLAG);
    }
    appendFilesArgument(cmd);
    return getFullCommand(cmd.toArray(new String[cmd.size()]));
  }

  @Override
  protected String getId(){
    return STAT;
  }


  /**
   * Serializable snapshot of one element's stat result. Versions have backslashes turned into
   * forward slashes, so 9530\dev is stored as 9530/dev.
   */
  public static final class Status implements Serializable{

   private static final long serialVersionUID = -7425646787464116064L;

   /**
    * Normalized real version.
    */
    private String _sRealVersion = null;
    /**
     * Normalized virtual version.
     */
    private String _sVirtualVersion = null;
    private String _sStatus = null;
    private int _elementId = -1;


    Status(String sRealVersion, String sVirtualVersion, String sStatus, int elementId) {
      if(sRealVersion != null){
        _sRealVersion = ARUtil.normalizeVersion(sRealVersion);
      }
      if(sVirtualVersion != null){
        _sVirtualVersion = ARUtil.normalizeVersion(sVirtualVersion);
      }
      _sStatus = sStatus;
      _elementId = elementId;
    }

    public String getRealVersion() {
      return _sRealVersion;
    }

    public String getVirtualVersion() {
      return _sVirtualVersion;
    }

    public String getStatus() {
      return _sStatus;
    }

    public int getElementId() {
      return _elementId;
    }

    /**
     * Matches by substring, so a status of (a)(b) satisfies hasStatus("(b)"). Every Status built
     * by the handler has a non-empty status string.
     */
    public boolean hasStatus(String sStatus){
      if(_sStatus.indexOf(sStatus) >= 0){
        return true;
      }
      return false;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("Real: ").append(_sRealVersion) //$NON-NLS-1$
                                .append(" Virtual: ").append(_sVirtualVersion) //$NON-NLS-1$
                                .append(" Status: ").append(_sStatus).toString(); //$NON-NLS-1$
    }
  }

  private static final class InfoHandler extends DefaultHandler implements IXMLConst {
    private final Map<File, Status> _statuses = new HashMap<>();

    private static final String REAL = "Real"; //$NON-NLS-1$
    private static final String VIRTUAL = "Virtual"; //$NON-NLS-1$

    InfoHandler(){
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Only element tags contribute, and the check is case-sensitive against the lowercase name
      // from IXMLConst.
      if(ELEMENT_TAG.equals(qName)) {

        String sStatus = attributes.getValue(STATUS_ATTR);
        String sRealVersion = attributes.getValue(REAL);
        String sVirtualVersion = attributes.getValue(VIRTUAL);
        String sLocation = attributes.getValue(LOCATION_ATTR);
        String sId = attributes.getValue(ID_ATTR);

        //if some of required fields is missing - do not add status to map
        if(UString.isEmpty(sStatus)){
          Logger.getLogger().warn("Missing status attribute."); //$NON-NLS-1$
          return;
        }
        if(UString.isEmpty(sLocation)){
          Logger.getLogger().warn("Missing location attribute."); //$NON-NLS-1$
          return;
        }

        // The id stays -1 when the attribute is absent or not an integer, so -1 means there is no
        // element id.
        int elementId = -1;
        if(UString.isNonEmpty(sId)){
          try{
            elementId = Integer.parseInt(sId);
          } catch (NumberFormatException e) {
            Logger.getLogger().warn(e);
          }
        }

        Status status = new Status(sRealVersion, sVirtualVersion, sStatus, elementId);
        // Keys are Files built from the location text, so a second element with the same location
        // replaces the earlier status.
        _statuses.put(new File(sLocation), status);
      }
    }

    Map<File, Status> getStatusMap(){
      return _statuses;
    }
  }
}
