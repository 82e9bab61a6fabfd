package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a source control revision entry with attributes such as: author, comment and date.
 */
public class Revision implements Serializable
{
  private String _sName;
  private long   _date; 
  private String _sAuthor;
  private String _sComment;
  /**
   * The prev and next links and the branches are set only through package-private methods.
   */
  private Revision _prev = null;
  private Revision _next = null;
  private List<Revision> _branches = null;
  
  private boolean _bDeleted = false;
  private boolean _bRenamed = false;
  private String _sPrevPath = null;

  /**
   * Creates a <code>Revision</code> object.
   * @param sName revision name (revision ID).
   * @param lDate revision date (milliseconds).
   * @param sAuthor revision author name.
   * @param sComment revision comment.
   */
  public Revision( String sName, long lDate, String sAuthor, String sComment )
  {
    _sName    = sName;
    _date      = lDate;
    _sAuthor  = sAuthor;
    _sComment = sComment;
  }
  
  /**
   * Copies the name, date, author, comment and the deleted and renamed state. The prev and next
   * links and the branches are not copied.
   */
  public Revision(Revision rev)
  {
    this( rev.getName(), rev.getDate(), rev.getAuthor(), rev.getComment() );
    setDeleted( rev.isDeleted() );
    setRenamed( rev.isRenamed(), rev.getPrevPath() );
  }
  
  /**
   * Retrieves the revision author name.
   * @return revision author name.
   */
  public String getAuthor()
  {
    return _sAuthor;
  }
  
  /**
   * Sets the revision author name.
   * @param sAuthor revision author name to set.
   */
  public void setAuthor( String sAuthor )
  {
    _sAuthor = sAuthor;
  }

  /**
   * Retrieves the comment associated with the source control revision.
   * @return comment associated with the source control revision.
   */
  public String getComment()
  {
    return _sComment;
  }
  
  /**
   * Sets the comment associated with the source control revision.
   * @param sComment comment associated with the source control revision to set.
   */
  public void setComment( String sComment )
  {
    _sComment = sComment;
  }

  /** 
   * Retrieves date of source control revision.
   * @return revision date (milliseconds).
   */
  public long getDate()
  {
    return _date;
  }
  
  /** 
   * Sets date for source control revision.
   * @param date  date (milliseconds) of source control revision to set.
   */
  public void setDate( long date )
  {
    this._date = date;
  }
  
  /**
   * Retrieves the revision name
   * @return revision name.
   */
  public String getName()
  {
    return _sName;
  }
  
  /**
   * Sets the revision name to the given value.
   * 
   * @param sName revision name to set.
   */
  public void setName( String sName )
  {
    _sName = sName;
  }
  
  /**
   * Retrieves next revision in history.
   * @return next revision in history. May be null.
   */
  public Revision getNext()
  {
    return _next;
  }
  
  /**
   * Retrieves previous revision in history
   * @return previous revision in history. May be null.
   */
  public Revision getPrev()
  {
    return _prev;
  }
  
  /**
   * Retrieves all branch revisions added to this revision.
   * Can be null.
   */
  public List<Revision> getBranches()
  {
    return _branches;
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The date is read as milliseconds since the epoch and printed with the default time zone.
    buffer.append( new Date( _date ) );
    
    buffer.append(' ').append( _sName );
    buffer.append(' ').append( _sAuthor );
    // A comment that is null or only whitespace is left out.
    if( _sComment != null && _sComment.trim().length() > 0 ) {
      buffer.append( " (" ).append( _sComment ).append( ')' );
    }
    
    return buffer.toString();
  }
  
  @Override
  public int hashCode()
  {
    // Identity is the name alone, to match equals. A null name throws here and in equals.
    return _sName.hashCode();
  }
  
  @Override
  public boolean equals( Object object )
  { 
    // Two revisions with the same name are equal even if their dates, authors or history links
    // differ.
    if( !(object instanceof Revision)) return false;
    return getName().equals( ((Revision)object).getName() );
  }
  
  /**
   * Answers true if the file was deleted in this revision.
   */
  public boolean isDeleted()
  {
    return _bDeleted;
  }
  
  /**
   * Answers true if the file was renamed in this revision.
   */
  public boolean isRenamed()
  {
    return _bRenamed;
  }

  /**
   * If the file was renamed in this revision this corresponds to previous path.
   * @return path of the file, might be null.
   */
  public String getPrevPath()
  {
    return _sPrevPath;
  }

  @SuppressWarnings("javadoc")
  public void setDeleted( boolean bDeleted )
  {
    _bDeleted = bDeleted;
  }

  /**
   * The previous path is stored even when bRenamed is false.
   */
  public void setRenamed( boolean bRenamed, String sPrevPath )
  {
    _bRenamed = bRenamed;
    _sPrevPath = sPrevPath;
  }

  @SuppressWarnings("javadoc")
  void setPrev( Revision prev )
  {
    _prev = prev;
  }

  @SuppressWarnings("javadoc")
  void setNext( Revision next )
  {
    _next = next;
  }

  @SuppressWarnings("javadoc")
  synchronized void addBranch( Revision branch )
  {
    // lazy init
    if( _branches == null ) {
      _branches = new ArrayList<Revision>();
    }
    _branches.add( branch );
  }
  
  private static final long serialVersionUID = 6552604173566828062L;
}
