/*
 * Lists the objects of one or more Synergy tasks with ccm task -show objects and groups them by
 * repository path, collecting every revision seen for each path. getTaskObjects checks the session
 * and sets the environment before executing; the command line itself comes from the overridden
 * getCommand. Each output line is split into four tokens. Checked-out objects and non-file objects
 * are skipped, and entries with the same external path are merged into one TaskObject.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyObjectSpec;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyPath;
import com.ellelia.xtest.scontrol.internal.synergy.SynergySourceControl;
import com.ellelia.xtest.scontrol.internal.synergy.SynergyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCMTaskObjects extends CCMCommand {

  /**
   * Equality and hash code depend only on the path, so two objects with different revisions are
   * equal.
   */
  public static class TaskObject {

    private final SynergyPath _path;
    private final List<String> _revisions = new ArrayList<String>();

    TaskObject( SynergyPath path ) {
      _path = path;
    }

    public IRepositoryPath getPath() {
      return _path;
    }

    public Collection<String> getRevisions() {
      return Collections.unmodifiableCollection( _revisions );
    }

    @Override
    public int hashCode() {
      return _path.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
      if( obj instanceof TaskObject ) {
        return _path.equals( ((TaskObject)obj)._path );
      }
      return false;
    }

    /**
     * Every revision is followed by ", ", so revisions 1 and 2 print as "path [1, 2, ]".
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append( _path.toExternalForm() );
      sb.append( " [" );
      for( String rev : _revisions ) {
        sb.append( rev );
        sb.append( ", " );
      }
      sb.append( ']' );
      return sb.toString();
    }

    void addRevision( String sRevision ) {
      _revisions.add( sRevision );
    }

    void addAll( Collection<String> revisions ) {
      _revisions.addAll( revisions );
    }
  }

  /**
   * The leading empty entry still occupies token 0, so parseLine reads the object name from token
   * 1, status from 2 and project from 3, and requires exactly four tokens.
   */
  private static final String[] PROPERTIES  = new String[] {
    //   task number /  object name /  status /  project                             /
    "", "%objectname", "%status",         "%project" };

  private static final String TASK = "task";

  private final String[] _asTaskIds;
  private final String _sDelim;
  private final SynergySourceControl _scontrol;

  public CCMTaskObjects( SynergySourceControl scontrol, String[] asTaskIds ) {
    super( scontrol.getPreferences() );
    _asTaskIds = asTaskIds;
    _sDelim = scontrol.getDelimiter();
    _scontrol = scontrol;
  }

  public Collection<TaskObject> getTaskObjects() throws SourceControlException {
    Map<String, TaskObject> result = new HashMap<String, TaskObject>();

    // The session check and environment setup come before executeCommand, so the command runs
    // against the current session.
    _scontrol.checkSession();
    _scontrol.setEnvironment( this );

    executeCommand();

    String sOutput = getStdOut();

    List<String> lines = getLines( sOutput );
    for( String sLine : lines ) {
      TaskObject object = parseLine( sLine );
      if( object != null ) {
        // Key is the external path form; a repeated path adds its revisions to the first
        // TaskObject and the newer one is discarded.
        TaskObject existing = result.get( object.getPath().toExternalForm() );
        if( existing != null ) {
          existing.addAll( object.getRevisions() );
        } else {
          result.put( object.getPath().toExternalForm(), object );
        }
      }
    }

    // Values of a HashMap, so the order of the returned objects is not defined.
    return result.values();
  }

  ///////////////////////////////////////////////////
  // implementation of CCMCommand's methods

  @Override
  protected String[] getCommand() {
    List<String> cmd = new ArrayList<String>();

    cmd.add( getCCMExe( _scontrol.getPreferences() ) );
    cmd.add( TASK );
    cmd.add( "-f" );
    cmd.add( getFormatParam( PROPERTIES ) );
    cmd.add( "-show" );
    cmd.add( "objects" );
    // Task ids are joined into one argument, for example {"10", "11"} becomes "10,11".
    cmd.add( UString.concatenate( _asTaskIds, "," ) );

    return cmd.toArray( new String[ cmd.size() ] );
  }

  @Override
  protected String getId() {
    return TASK;
  }

  @Override
  protected boolean isValidErrorCode( int code, String sErr ) {
    // Only an empty stderr counts as success, the exit code is not checked
    return UString.isEmptyTrimmed( sErr );
  }

  //////////////////////////////////////////////////
  // private helper methods

  private TaskObject parseLine( String sLine ) {
    String[] tokens = splitFormattedLine( sLine );
    if( tokens.length != PROPERTIES.length ) {
      return null;
    }

    String sObjSpec = tokens[ 1 ].trim();
    if( UString.isEmpty( sObjSpec ) ) {
      return null;
    }

    // Unlike the object name, status and project are used untrimmed.
    String sStatus = tokens[ 2 ];
    String sProject = tokens[ 3 ];

    // if object is checked out then created revision does not exist yet
    if( SynergyUtil.isCheckedOut( sStatus ) ) {
      return null;
    }

    SynergyObjectSpec spec = SynergyObjectSpec.create( sObjSpec, _sDelim );

    // omit directories
    if( !spec.isFile() ) {
      return null;
    }

    // Project "P" and name "a.c" give "P/./a.c".
    String sFullPath = sProject + "/./" + spec.getName();
    SynergyPath path = new SynergyPath( sFullPath, spec, _sDelim );
    String sRevision = spec.getVersion();

    TaskObject object = new TaskObject( path );
    object.addRevision( sRevision );

    return object;
  }

}
