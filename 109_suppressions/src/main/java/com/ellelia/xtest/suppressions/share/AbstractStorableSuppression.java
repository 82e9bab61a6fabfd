package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Provides abstract implementation of  {@link IStorableSuppression} that is common implementation for all suppression
 * types contained in this package.
 */
public abstract class AbstractStorableSuppression implements IStorableSuppression {

  private String _sReason = null;
  private String _sUser = null;
  /**
   * -1 until initialized. loadXmlData replaces any negative date read from XML with the current
   * time, so a loaded suppression never keeps a negative date.
   */
  private long _lDate = -1;

  /**
   * Set once, by initialize or by a load that completes. It gates load and store and decides
   * whether equals and hashCode use field values or identity.
   */
  private boolean _bInitialized = false;

  private final IPathContext _context;

  private static final String _REASON_TAG = "Reason";
  private static final String _USER_TAG = "User";
  private static final String _DATE_TAG = "Date";

  /**
   * Leaves the suppression uninitialized. It has to be filled by load before store writes
   * anything.
   */
  protected AbstractStorableSuppression( IPathContext context ) {
    _context = context;
  }

  protected AbstractStorableSuppression( IPathContext context, String sReason, String sUser, long lDate ) {
    _context = context;
    initialize( sReason, sUser, lDate );
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  Implements IStorableSuppression
  ///////////////////////////////////////////////////////////////////////////////

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#getContext() */
  public IPathContext getContext() {
    return _context;
  }

  /** @see com.ellelia.xtest.results.api.suppressions.ISuppression#getReason() */
  public String getReason() {
    return _sReason;
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#setReason(java.lang.String) */
  public void setReason( String sReason ) {
    _sReason = sReason;
  }

  /** @see com.ellelia.xtest.results.api.suppressions.ISuppression#getUser() */
  public String getUser() {
    return _sUser;
  }

  /** @see com.ellelia.xtest.results.api.suppressions.ISuppression#getDate() */
  public long getDate() {
    return _lDate;
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  XML methods definitions
  ///////////////////////////////////////////////////////////////////////////////

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#load(javax.xml.stream.XMLEventReader) */
  public final void load( XMLEventReader eventReader ) {
    // A second load is ignored so that values already loaded or initialized are never overwritten.
    if( isInitialized() ) {
      Logger.getLogger().error( "Suppression already initialized." );
      return;
    }
    try {
      loadXmlData( eventReader );
      // Set only after loadXmlData returns. If reading throws, the flag stays false and load can
      // be called again, but fields read before the failure keep their values.
      _bInitialized = true;
    } catch( XMLStreamException exc ) {
      Logger.getLogger().warn( exc );
    }
  }

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#store(javax.xml.stream.XMLEventFactory, javax.xml.stream.XMLEventWriter) */
  public final void store( XMLEventFactory eventFactory, XMLEventWriter writer ) {
    // Nothing is written for an uninitialized suppression, not even the enclosing element.
    if( !isInitialized() ) {
      Logger.getLogger().error( "Suppression not initialized yet." );
      return;
    }
    try {
      final String xmlTagName = getXmlTagName();
      // The start element is written first so that the subclass data from appendXmlData becomes
      // its children. The same tag name closes it.
      SuppressionsXmlUtil.writeStartElement( eventFactory, writer, xmlTagName );
      appendXmlData( eventFactory, writer );
      SuppressionsXmlUtil.writeEndElement( eventFactory, writer, xmlTagName );
    } catch( XMLStreamException ex ) {
      Logger.getLogger().warn( ex );
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  Implements equals method of superclass
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Two initialized suppressions are equal if and only if they have equal date, context, reason and
   * user.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals( Object object ) {
    if( !( object instanceof AbstractStorableSuppression ) ) {
      return false;
    }
    // Uninitialized suppressions fall back to identity. hashCode does the same, so equal objects
    // still hash equally.
    if( !_bInitialized ) {
      Logger.getLogger().warn( "Comparing not initialized suppression." );
      return super.equals( object );
    }
    AbstractStorableSuppression suppression = (AbstractStorableSuppression)object;
    if( suppression.getDate() != getDate() ) {
      return false;
    }
    if( !suppression.getContext().equals( getContext() ) ) {
      return false;
    }
    if( !suppression.getReason().equals( getReason() ) ) {
      return false;
    }
    if( !suppression.getUser().equals( getUser() ) ) {
      return false;
    }
    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    if( !_bInitialized ) {
      Logger.getLogger().warn( "Hashcode for not initialized suppression requested." );
      return super.hashCode();
    }
    // Hashes the same four values that equals compares, so equal suppressions get equal hashes.
    // The leading "" makes the whole expression string concatenation. For example, date 1000, a
    // context printing "ctx", reason "r" and user "u" give "1000ctxru".
    String sHashCodeString = "" + getDate() + getContext() + getReason() + getUser();
    return sHashCodeString.hashCode();
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  Overrides toString method of superclass
  ///////////////////////////////////////////////////////////////////////////////

  public String toString() {
    // Produces "[class][context][reason][user][date]", e.g. "[...Suppression][ctx][r][u][1000]".
    final StringBuilder builder = new StringBuilder();
    builder.append( inBraces( getClass().getName() ) );
    builder.append( inBraces( getContext() ) );
    builder.append( inBraces( getReason() ) );
    builder.append( inBraces( getUser() ) );
    builder.append( inBraces( getDate() ) );
    return builder.toString();
  }

  private static String inBraces( Object object ) {
    return '[' + String.valueOf( object ) + ']';
  }

  /**
   * Chosen for getDate(). It prints the number in decimal, e.g. 1000 becomes "[1000]".
   */
  private static String inBraces( long number ) {
    return inBraces( String.valueOf( number ) );
  }

  ///////////////////////////////////////////////////////////////////////////////
  //  Protected methods definitions
  ///////////////////////////////////////////////////////////////////////////////

  /** @see com.ellelia.xtest.suppressions.share.IStorableSuppression#isInitialized() */
  public boolean isInitialized() {
    return _bInitialized;
  }

  /**
   * Returns string containing name tag for XML element describing particular suppression implemented
   * by this abstract class.
   * 
   * @return XML element tag basic for particular suppression XML element
   */
  protected abstract String getXmlTagName();

  /**
   * Initializes basic suppression values. These values can be set only once and next initialization
   * will be ignored.
   * 
   * @param sReason Suppression comment
   * @param sUser Suppression user
   * @param lDate Suppression timestamp
   */
  protected void initialize( String sReason, String sUser, long lDate ) {
    // Values can be set only once. Later calls only log a warning and change nothing.
    if( _bInitialized ) {
      Logger.getLogger().warn( "Suppression already initialized." );
      return;
    }
    _sReason = sReason;
    _sUser = sUser;
    _lDate = lDate;
    _bInitialized = true;
  }

  /**
   * Loads basic data common for all suppression types defined in this abstract class.
   * 
   * @param eventReader Event reader where <code>PRIMARY</code> suppression element was opened
   * @throws XMLStreamException in case of problem during reading from <code>eventReader</code>
   */
  protected void loadXmlData( XMLEventReader eventReader ) throws XMLStreamException {
    // Reads Reason, User and Date in the same order appendXmlData writes them.
    _sReason = SuppressionsXmlUtil.getNodeValue( eventReader, _REASON_TAG );
    _sUser = SuppressionsXmlUtil.getNodeValue( eventReader, _USER_TAG );
    _lDate = SuppressionsXmlUtil.getNodeLongValue( eventReader, _DATE_TAG );
    // A missing or negative date is replaced with the current time in milliseconds instead of
    // failing the load.
    if( _lDate < 0 ) {
      Logger.getLogger().warn( "Can not load suppresion attribute: " + _DATE_TAG );
      _lDate = System.currentTimeMillis();
    }
  }

  /**
   * Appends to writer (using <code>eventFactory</code>) data common for all suppression types
   * defined in this abstract class.
   * 
   * @param eventFactory Event factory used to help in xml elements creation
   * @param writer Event writer where base values should be appended
   * @throws XMLStreamException in case of problem during writing to <code>writer</code>
   */
  protected void appendXmlData( XMLEventFactory eventFactory, XMLEventWriter writer )
      throws XMLStreamException {
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _REASON_TAG, getReason() );
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _USER_TAG, getUser() );
    // The date is stored as decimal text, e.g. 1000 is written as "1000".
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _DATE_TAG, String.valueOf( getDate() ) );
  }

}
