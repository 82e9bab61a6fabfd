/*
 * Base for suppressions that carry a path context plus reason, user and date, and that are read
 * from and written to XML as StAX events. An instance becomes initialized in one of two ways:
 * through the full constructor or initialize, or through one successful load. Load and store
 * refuse to run on the wrong side of that flag and only log. Subclasses supply the element name
 * and extend loadXmlData and appendXmlData, calling the base versions so that reason, user and
 * date come first. Once initialized, equals and hashCode use date, context, reason and user.
 */
package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.suppressions.SuppressionsXmlUtil;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public abstract class AbstractStorableSuppression implements IStorableSuppression{

  /**
   * Creates a new <code>AbstractStorableSuppression</code> object not initialized yet.
   * 
   * @param context current context
   */
  protected AbstractStorableSuppression( final IPathContext context ){
    _context = context;
  }

  /**
   * Constructs a new <code>AbstractStorableSuppression</code> object.
   * 
   * @param context
   *          current context
   * @param sReason
   *          - reason of suppression
   * @param sUser
   *          - user suppressing violation
   * @param lDate
   *          - date of the suppression
   */
  protected AbstractStorableSuppression( final IPathContext context, final String sReason,
                                         final String sUser, final long lDate )
  {
    _context = context;
    initialize( sReason, sUser, lDate );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IPathContext getContext(){
    return _context;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getReason(){
    return _sReason;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setReason( final String sReason ){
    _sReason = sReason;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUser(){
    return _sUser;
  }

  /**
   * Returns date when suppressing has happened.
   * 
   * @return - date as arbitrary long value, used for comparison purposes
   */
  @Override
  public long getDate(){
    return _lDate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void load( final XMLEventReader eventReader ){
    // A second load is refused and logged as an error, so the values from the first load stay.
    if( isInitialized() ){
      Logger.getLogger().error( "Suppression already initialized." );
    }else{
      try{
        loadXmlData( eventReader );
        // The flag is set only when loadXmlData completes. On XMLStreamException the exception is
        // logged as a warning and the instance stays uninitialized, although fields read before
        // the failure keep their values.
        _bInitialized = true;
      }catch( final XMLStreamException exc ){
        Logger.getLogger().warn( exc );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void store( final XMLEventFactory eventFactory, final XMLEventWriter writer ){
    // Nothing is written for an uninitialized suppression; an error is logged and the output
    // simply lacks this element.
    if( !isInitialized() ){
      Logger.getLogger().error( "Suppression not initialized yet." );
    }else{
      try{
        final String xmlTagName = getXmlTagName();
        // The element wraps the base fields followed by any subclass fields, and the same tag name
        // is used for the start and the end so they match.
        SuppressionsXmlUtil.writeStartElement( eventFactory, writer, xmlTagName );
        appendXmlData( eventFactory, writer );
        SuppressionsXmlUtil.writeEndElement( eventFactory, writer, xmlTagName );
      }catch( final XMLStreamException exc ){
        Logger.getLogger().warn( exc );
      }
    }
  }

  @Override
  public boolean equals( final Object object ){
    if( !(object instanceof AbstractStorableSuppression) ){
      return false;
    }

    // Before initialization the comparison falls back to Object.equals, that is, identity.
    if( !_bInitialized ){
      Logger.getLogger().warn( "Comparing not initialized suppression." );
      return super.equals( object );
    }

    final AbstractStorableSuppression suppression = (AbstractStorableSuppression)object;
    // The date is compared first as a primitive, then context, reason and user through their
    // equals methods.
    if( suppression.getDate() != getDate() ){
      return false;
    }
    if( !suppression.getContext().equals( getContext() ) ){
      return false;
    }
    if( !suppression.getReason().equals( getReason() ) ){
      return false;
    }
    if( !suppression.getUser().equals( getUser() ) ){
      return false;
    }
    return true;
  }

  @Override
  public int hashCode(){
    // Follows equals: uninitialized instances use the identity hash. Initialized ones hash the
    // concatenated text; e.g. date 5, a context printing "ctx", reason "r" and user "u" hash the
    // string "5ctxru".
    if( !_bInitialized ){
      Logger.getLogger().warn( "Hashcode for not initialized suppression requested." );
      return super.hashCode();
    }
    final String sHashCodeString = new StringBuilder().append( getDate() ).append( getContext() )
                                                      .append( getReason() ).append( getUser() )
                                                      .toString();
    return sHashCodeString.hashCode();
  }

  @Override
  public String toString(){
    // Each field is wrapped as "[value]"; a null context, reason or user prints as "[null]".
    return new StringBuilder().append( inBraces( getClass().getName() ) )
                              .append( inBraces( getContext() ) ).append( inBraces( getReason() ) )
                              .append( inBraces( getUser() ) ).append( inBraces( getDate() ) )
                              .toString();
  }

  /**
   * Returns <code>true</code> if suppression data is loaded or <code>false</code> otherwise.
   * 
   * @return initialization status
   */
  public boolean isInitialized(){
    return _bInitialized;
  }

  /**
   * Returns XML tag name.
   * 
   * @return tag name
   */
  protected abstract String getXmlTagName();

  /**
   * Initializes a new <code>AbstractStorableSuppression</code> object.
   * 
   * @param sReason
   *          - reason of suppression
   * @param sUser
   *          - user suppressing violation
   * @param lDate
   *          - date of the suppression
   */
  protected void initialize( final String sReason, final String sUser, final long lDate ){
    // A repeated initialize is ignored with a warning, so values set by the constructor or by load
    // are not overwritten here.
    if( _bInitialized ){
      Logger.getLogger().warn( "Suppression already initialized." );
    }else{
      _sReason = sReason;
      _sUser = sUser;
      _lDate = lDate;
      _bInitialized = true;
    }
  }

  protected void loadXmlData( final XMLEventReader eventReader ) throws XMLStreamException{
    // Reads reason, user and date in the same order in which appendXmlData writes them.
    _sReason = SuppressionsXmlUtil.getNodeValue( eventReader, _REASON_TAG );
    _sUser = SuppressionsXmlUtil.getNodeValue( eventReader, _USER_TAG );
    _lDate = SuppressionsXmlUtil.getNodeLongValue( eventReader, _DATE_TAG );
    // A negative date is treated as unreadable: it is logged and replaced by the current time, so
    // e.g. -1 becomes the moment of loading.
    if( _lDate < 0 ){
      Logger.getLogger().warn( "Can not load suppresion attribute: " + _DATE_TAG );
      _lDate = System.currentTimeMillis();
    }
  }

  protected void appendXmlData( final XMLEventFactory eventFactory, final XMLEventWriter writer )
    throws XMLStreamException
  {
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _REASON_TAG, getReason() );
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _USER_TAG, getUser() );
    // The date is written as its decimal text, e.g. 1000 becomes "1000", which loadXmlData reads
    // back as a long.
    SuppressionsXmlUtil.writeNode( eventFactory, writer, _DATE_TAG, String.valueOf( getDate() ) );
  }

  private static String inBraces( final Object object ){
    return new StringBuilder().append( '[' ).append( String.valueOf( object ) ).append( ']' ).toString();
  }

  /**
   * A long overload, so that dates print as digits inside brackets, e.g. 42 becomes "[42]".
   */
  private static String inBraces( final long number ){
    return inBraces( String.valueOf( number ) );
  }

  /**
   * The context is fixed by both constructors; reason, user and date keep null, null and -1 until
   * initialize or load fills them.
   */
  private final IPathContext _context;
  private String _sReason = null;
  private String _sUser = null;
  private long _lDate = -1;
  private boolean _bInitialized = false;

  /**
   * Sub-tag names for the three base fields; they hold the same strings as REASON_TAG, USER_TAG
   * and DATE_TAG in ISuppressionsConsts.
   */
  private static final String _REASON_TAG = "Reason";
  private static final String _USER_TAG = "User";
  private static final String _DATE_TAG = "Date";
}
