/*
 * Models one entry of Git history: name, date, author, comment, child revisions and a per-file
 * status map, plus flags for main-branch, merge and extra-merge revisions. Children are held in an
 * array that addChild grows by copying, and the file map is created on the first addFile. A
 * potential merge conflict is recorded in the same map by storing POTENTIAL_MERGE_CONFLICT_MARKER
 * as the file's status, which isPotentialMergeConflict then reads back.
 */
package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.scontrol.api.Revision;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
 * Revision data of a Git history entry.
 * Extra Attributes:
 *  1. _isMainBranch
 *  2. _isMergeRevision
 *  3. _isExtraMergeRevision
 */

public class GitRevision {

  private String _sName;
  /**
   * Milliseconds since the epoch, since toString passes this value to java.util.Date; it is 0 when
   * the revision is created from a name only.
   */
  private long _date;
  private String _sAuthor;
  /**
   * Package-visible and null until children are set or added; setChildren stores the given array
   * itself.
   */
  GitRevision[] _children;
  private String _sComment;
  /**
   * Created lazily by addFile, so getFiles returns null until then unless setFiles has supplied a
   * map.
   */
  private Map<String, String> _files = null; //key is file name, value is file status
  private boolean _isMainBranch = false;
  private boolean _isMergeRevision = false;
  private boolean _isExtraMergeRevision = false;
  public static final String POTENTIAL_MERGE_CONFLICT_MARKER = "MM";

  public GitRevision( String sName ) {
    this( sName, 0, null, null, null );
  }

  public GitRevision( String sName, long lDate, String sAuthor, GitRevision[] children, String sComment ) {
    _sName = sName;
    _date = lDate;
    _sAuthor = sAuthor;
    _children = children;
    _sComment = sComment;
  }

  @SuppressWarnings("deprecation")
  public GitRevision( Revision revision ) {
    // Children are not carried over from the Revision; they start as null.
    this( revision.getName(), revision.getDate(), revision.getAuthor(), null, revision.getComment() );
  }

  public String getName() {
    return _sName;
  }

  public void setName( String sName ) {
    _sName = sName;
  }

  public long getDate() {
    return _date;
  }

  public void setDate( long date ) {
    _date = date;
  }

  public String getAuthor() {
    return _sAuthor;
  }

  public void setAuthor( String sAuthor ) {
    _sAuthor = sAuthor;
  }

  public GitRevision[] getChildren() {
    return _children;
  }

  public void setChildren( GitRevision[] children ) {
    _children = children;
  }

  /**
   * Allocates an array one longer than the current one and copies the existing entries into it.
   * For example, with two children the new child lands at index 2.
   */
  public void addChild( GitRevision child ) {
    if( _children != null ) {
      GitRevision[] newChildren = new GitRevision[ _children.length + 1 ];
      for( int idx = 0; idx < _children.length; idx++ ) {
        newChildren[ idx ] = _children[ idx ];
      }
      newChildren[ _children.length ] = child;
      _children = newChildren;
    }
    else {
      _children = new GitRevision[ 1 ];
      _children[0] = child;
    }
  }

  public String getComment() {
    return _sComment;
  }

  public void setComment( String sComment ) {
    _sComment = sComment;
  }

  public void addFile(String file, String status) {
    if(_files == null){
      _files = new HashMap<String, String>(); 
    }
    // A second call for the same file replaces that file's previous status.
    _files.put( file, status );
  }
  public Map<String, String> getFiles(){
    return _files;
  }
  
  public void setFiles(Map<String, String> files){
    _files = files;
  }
  
  public boolean isMainBranch() {
    return _isMainBranch;
  }

  public void setIsMainBranch( boolean value ) {
    this._isMainBranch = value;
  }

  public boolean isMergeRevision() {
    return _isMergeRevision;
  }

  public void setIsMergeRevision( boolean value ) {
    this._isMergeRevision = value;
  }

  public boolean isExtraMergeRevision() {
    return _isExtraMergeRevision;
  }

  public void setIsExtraMergeRevision( boolean value ) {
    this._isExtraMergeRevision = value;
  }

  /**
   * Note: no dummy files is needed for git, because POTENTIAL_MERGE_CONFLICT_MARKER implies the existence of a file.
   * <p>
   * fileName -> POTENTIAL_MERGE_CONFLICT_MARKER
   * @param fileName
   */
  public void markAsPotentialMergeConflict( String fileName ) {
    // Overwrites any status already stored for the file, and also makes containsFile return true
    // for it.
    addFile( fileName, POTENTIAL_MERGE_CONFLICT_MARKER );
  }
  
  public boolean isPotentialMergeConflict( String fileName ) {
    // False when no file map exists or when the file's status is anything other than the marker.
    if(_files!= null && POTENTIAL_MERGE_CONFLICT_MARKER.equals( _files.get( fileName )) ) {
      return true;
    }
    return false;
  }
   

  public boolean containsFile(String fileName) {
    if(_files!=null && _files.containsKey( fileName ))
      return true;
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes by name alone, so a null name makes this throw a NullPointerException.
    return _sName.hashCode();
  }

  @Override
  public String toString() {
    // Produces the date, name and author, then each child's name, then "(comment)" when the
    // comment is non-blank, all separated by spaces.
    StringBuffer buffer = new StringBuffer();
    buffer.append(new Date(_date));
    buffer.append( ' ' ).append( _sName );
    buffer.append(' ').append(_sAuthor);

    if( _children != null ) {
      for( GitRevision child : _children ) {
        buffer.append(' ').append(child.getName());
      }
    }
    if( _sComment != null && _sComment.trim().length() > 0 ) {
      buffer.append( " (" ).append( _sComment ).append( ')' );
    }

    return buffer.toString();
  }
}
