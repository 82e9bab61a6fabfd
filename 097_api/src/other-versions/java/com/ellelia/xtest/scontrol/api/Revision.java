package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds revision information. 
 * Properties such as previous, next and branches can be changed from this package only,
 * e.g. by {@link HistoryTree}
 */
public class Revision implements Serializable {
  
  /**
   * @param sName revision name
   * @param lDate revision commit date
   * @param sAuthor revision commiting author
   * @param sComment revision commiting comment
   */
  public Revision(String sName, long lDate, String sAuthor, String sComment) {
    _sName = sName;
    _date = lDate;
    _sAuthor = sAuthor;
    _sComment = sComment;
  }
  
  /**
   * Copy constructor
   * @param rev revision to copy
   */
  public Revision(Revision rev) {
    this(rev.getName(), rev.getDate(), rev.getAuthor(), rev.getComment());
    setDeleted(rev.isDeleted());
    setRenamed(rev.isRenamed(), rev.getPrevPath());
  }


  /**
   * Gets this revision's author.
   */
  public String getAuthor() {
    return _sAuthor;
  }
  
  /**
   * Sets this revision's author.
   */
  public void setAuthor(String sAuthor) {
    this._sAuthor = sAuthor;
  }
  /**
   * Gets this revision's comment.
   */
  public String getComment() {
    return _sComment;
  }
  
  public void setComment(String sComment) {
    this._sComment = sComment;
  }
  
  /**
   * Gets this revision's commit date.
   */
  public long getDate() {
    return _date;
  }
  
  public void setDate(long date) {
    this._date = date;
  }
  
  /**
   * Gets this revision's name.
   */
  public String getName() {
    return _sName;
  }
  
  public void setName(String sName){
    _sName = sName;
  }
  
  /**
   * Get the successor of this revision.
   * @return <code>Revision</code> the next revision or null if there are none.
   */
  public Revision getNext() {
    return _next;
  }
  
  /**
   * Gets this revision's predecessor.
   * @return parent of this revision if any or <code>null</code> if there is no such revision, so
   * this revision is the main branch root.
   */
  public Revision getPrev() {
    return _prev;
  }
  
  /**
   * Gets the list of branches for this revision.
   * @return <code>List</code> of <code>Revision</code> objects or 
   * <code>null</code> if this revision has no branches.
   */
  public List<Revision> getBranches() {
    return _branches;
  }
  
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(new Date(_date));
    buffer.append(' ').append(_sName);
    buffer.append(' ').append(_sAuthor);
    if (_sComment != null && _sComment.trim().length() > 0) {
      buffer.append(" (").append(_sComment).append(')');
    }
    return buffer.toString();
  }
  
  /**
   * Returnes hash code of the name attribute.
   */
  @Override
  public int hashCode(){
    // Hash and equality use only the name, so renaming a revision held in a hash set or map key
    // breaks lookups; a null name throws NullPointerException.
    return _sName.hashCode();
  }
  
  /**
   * Compares two revisions for name equality.
   */
  @Override
  public boolean equals(Object object){
    if(!(object instanceof Revision)){
      return false;
    }
    return getName().equals(((Revision)object).getName());
  }
  
  /**
   * Tells if this revision is related with the deletion action.
   */
  public boolean isDeleted(){
    return _bDeleted;
  }
  
  /**
   * Tells if the path of the file changed between previous (older) and this revision.
   */
  public boolean isRenamed(){
    return _bRenamed;
  }
  
  /**
   * Returns path before rename.
   */
  public String getPrevPath(){
    return _sPrevPath;
  }
  
  public void setDeleted(boolean bDeleted){
    _bDeleted = bDeleted;
  }
  
  public void setRenamed(boolean bRenamed, String sPrevPath){
    _bRenamed = bRenamed;
    _sPrevPath = sPrevPath;
  }
  
  /**
   * Package visible setter. To avoid messing with the linked list "manually" it is recommended
   * to use {@link HistoryTree} object.
   */
  void setPrev(Revision prev){
    _prev = prev;
  }
  /**
   * Package visible setter. To avoid messing with the linked list "manually" it is recommended
   * to use {@link HistoryTree} object.
   */
  void setNext(Revision next){
    _next = next;
  }
  /**
   * To avoid messing with the linked list "manually" it is recommended
   * to use {@link HistoryTree} object.
   */
  synchronized void addBranch(Revision branch) {
    if (_branches == null) {
      _branches = new ArrayList<Revision>();
    }
    _branches.add(branch);
  }
  
  private String _sName;
  private long _date;
  private String _sAuthor;
  private String _sComment;
  
  private Revision _prev = null;
  private Revision _next = null;
  private List<Revision> _branches = null;
  
  private boolean _bDeleted = false;
  private boolean _bRenamed = false;
  /**
   * Must be taken into account only if {@link #_bRenamed} is true.
   */
  private String _sPrevPath = null;
  
  private static final long serialVersionUID = 1L;
}
