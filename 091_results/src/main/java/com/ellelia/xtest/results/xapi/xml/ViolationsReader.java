package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader of a list of violation elements. Each element whose name is one of the violation tags
 * is read by a reader of the corresponding storage; the violations accepted by the import
 * preferences are queued and taken with {@link #getNextViolation()}.
 */
public class ViolationsReader extends DefaultHandler implements IViolationsSAXReader {

  private final IViolationXmlStorage[] _aStorages;
  private final int[] _aVersions;
  private final String[] _asViolationTags;
  private final IImportPreferences _importPreferences;
  private final IParasoftServiceContext _context;

  private final LinkedList<IViolation> _readViolations = new LinkedList<IViolation>();
  private final Set<String> _missingLocations = new LinkedHashSet<String>();
  private final List<String> _messages = new LinkedList<String>();

  private IResultLocationsReader _locationsReader = null;
  private IParentViolationsReader _parentReader = null;
  private boolean _bCheckResources = false;

  private IViolationSAXReader _currentReader = null;
  private String _sCurrentTag = null;
  private int _depth = 0;

  public ViolationsReader( IViolationXmlStorage storage, int version, String sViolationTag,
    IImportPreferences importPreferences, IParasoftServiceContext context ) {
    this( new IViolationXmlStorage[] { storage }, new int[] { version }, new String[] { sViolationTag },
      importPreferences, context );
  }

  /**
   * The three arrays are parallel: the storage, version and tag at the same index describe one
   * violation tag.
   */
  public ViolationsReader( IViolationXmlStorage[] aStorages, int[] aVersions, String[] asViolationTags,
    IImportPreferences importPreferences, IParasoftServiceContext context ) {
    _aStorages = aStorages;
    _aVersions = aVersions;
    _asViolationTags = asViolationTags;
    _importPreferences = importPreferences;
    _context = context;
  }

  @Override
  public IViolation getNextViolation() {
    // Returns null when nothing is queued; violations come out in document order.
    return _readViolations.poll();
  }

  @Override
  public String[] getMissingLocations() {
    return _missingLocations.toArray( new String[_missingLocations.size()] );
  }

  @Override
  public void setResourceHashVerifification( boolean bCheckResource ) {
    _bCheckResources = bCheckResource;
  }

  @Override
  public void setLocations( IResultLocationsReader reader ) {
    _locationsReader = reader;
  }

  @Override
  public String[] getMessages() {
    return _messages.toArray( new String[_messages.size()] );
  }

  @Override
  public void setParentReader( IParentViolationsReader parentReader ) {
    _parentReader = parentReader;
  }

  /**
   * @return the service context of the reading
   */
  protected IParasoftServiceContext getContext() {
    return _context;
  }

  /**
   * @return <code>true</code> when the resources of the read violations are to be verified
   */
  protected boolean isResourceHashVerification() {
    return _bCheckResources;
  }

  /**
   * Prepares the reader of one violation before its element is read.
   */
  protected void initializeCurrentReader( IViolationSAXReader currentReader ) {
    currentReader.setLocations( _locationsReader );
  }

  /**
   * Creates the reader of the violation element of the storage with the given index.
   */
  protected IViolationSAXReader createReader( IViolationXmlStorage storage, int index ) {
    return storage.getViolationReader( _aVersions[index] );
  }

  @Override
  public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
    throws SAXException {
    // Outside an open violation only an element named by a violation tag starts one; any other
    // element, and its end tag, is ignored.
    if( _currentReader == null ) {
      int index = getTagIndex( sQName );
      if( index < 0 ) {
        return;
      }
      IViolationSAXReader reader = createReader( _aStorages[index], index );
      if( reader == null ) {
        throw new SAXException( "Null reader from result storage : " + _aStorages[index].getResultId() ); //$NON-NLS-1$
      }
      initializeCurrentReader( reader );
      _currentReader = reader;
      _sCurrentTag = sQName;
      _depth = 0;
    }
    // Depth counts nested elements with the same tag as the open violation, so only the matching
    // end tag closes it. For example, "v" inside "v" gives depth 2, and the first "</v>" only
    // brings it back to 1.
    if( sQName.equals( _sCurrentTag ) ) {
      _depth++;
    }
    // Every element inside the open violation, its own start included, is forwarded to its reader.
    _currentReader.startElement( sUri, sLocalName, sQName, attributes );
  }

  @Override
  public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {
    if( _currentReader == null ) {
      return;
    }
    // The reader gets its end tag before the violation is taken, so getReadViolation sees the
    // completed element.
    _currentReader.endElement( sUri, sLocalName, sQName );
    if( sQName.equals( _sCurrentTag ) && (--_depth == 0) ) {
      IViolationSAXReader reader = _currentReader;
      // Cleared before collecting, so the next violation tag opens a new reader.
      _currentReader = null;
      _sCurrentTag = null;
      // Missing location references build up across all violations; the set keeps first-seen order
      // and drops duplicates.
      for( String sLocRef : reader.getMissingLocations() ) {
        _missingLocations.add( sLocRef );
      }
      IViolation violation = reader.getReadViolation();
      // A null violation is only reported as a message. Invalid, filtered-out and accepted
      // violations all count as read for the parent reader.
      if( violation == null ) {
        _messages.add( "Skipped invalid " + sQName + " element." ); //$NON-NLS-1$ //$NON-NLS-2$
      } else if( isAccepted( violation ) ) {
        _readViolations.add( violation );
      }
      if( _parentReader != null ) {
        _parentReader.itemRead();
      }
    }
  }

  private int getTagIndex( String sQName ) {
    for( int i = 0; i < _asViolationTags.length; i++ ) {
      if( sQName.equals( _asViolationTags[i] ) ) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Accepts the violations of the severities and author the import preferences ask for.
   */
  private boolean isAccepted( IViolation violation ) {
    // Without preferences every violation passes. A null or empty severity list, or a null or
    // empty author, turns that filter off.
    if( _importPreferences == null ) {
      return true;
    }
    int[] aSeverities = _importPreferences.getSeverities();
    if( (aSeverities != null) && (aSeverities.length > 0) ) {
      int severity = ViolationRuleUtil.getSeverity( violation );
      boolean bAccepted = false;
      for( int accepted : aSeverities ) {
        bAccepted |= (accepted == severity);
      }
      if( !bAccepted ) {
        return false;
      }
    }
    String sAuthor = _importPreferences.getAuthor();
    if( (sAuthor != null) && (sAuthor.length() > 0) ) {
      // With an author set, only violations whose "auth" attribute equals it exactly pass.
      return sAuthor.equals( violation.getAttribute( "auth" ) ); //$NON-NLS-1$
    }
    return true;
  }

}
