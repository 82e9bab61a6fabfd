package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.suppressions.SuppressionAttributes;
import com.ellelia.xtest.results.suppressions.SuppressionsUtil;
import com.ellelia.xtest.results.violations.ILocationAdjustableViolation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX reader of one violation element written by a violation storage. It reads the shared
 * attributes (analyzer, language, location, severity, suppression and the attributed info) and lets
 * the subclass create the violation from the element's attributes.
 */
public abstract class AbstractViolationReader extends DefaultHandler implements IViolationSAXReader {

  /** Violation attributes restored under the same name they are stored with. */
  private static final String[] COPIED_ATTRIBUTES = { "auth", "lnHash", "ruleHash", "goals", "config", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    "rule.header", "rule.subcategory" }; //$NON-NLS-1$ //$NON-NLS-2$

  /** Violation attributes stored under a short name: stored name, attribute name. */
  private static final String[][] RENAMED_ATTRIBUTES = { { "due", "dueDate" }, { "risk", "classification" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    { "prio", "priority" }, { "act", "action" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  /**
   * Passed to the locations reader for every violation that is read.
   */
  private final boolean _bAcceptModified;

  /**
   * Stays null until setLocations is called. Without it, no violation gets a location.
   */
  private IResultLocationsReader _locationsReader = null;
  private SuppressionAttributesReader _suppressionsReader = null;
  /**
   * Attributes of the violation element being read. The map is replaced, not cleared, at each
   * start tag.
   */
  private Map<String, String> _attributes = new HashMap<String, String>();
  /**
   * Reset at the start tag, so a rejected element leaves null rather than the previous violation.
   */
  private IViolation _readViolation = null;
  /**
   * Grows for the life of the reader, with one entry per reference that could not be resolved,
   * duplicates included.
   */
  private final List<String> _missingLocations = new ArrayList<String>();

  /**
   * @param bAcceptModified <code>true</code> when locations of modified files are accepted
   */
  protected AbstractViolationReader( boolean bAcceptModified ) {
    _bAcceptModified = bAcceptModified;
  }

  /**
   * @return the name of the violation element read by this reader
   */
  public abstract String getElementTagQName();

  /**
   * Creates the violation from the attributes of its element.
   * 
   * @return the violation, <code>null</code> when the element does not describe a valid one
   */
  protected abstract IViolation createViolation( Map<String, String> attributesMap, String sAnalyzerId,
    String sLanguageId, IResultLocation location );

  @Override
  public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes )
    throws SAXException {
    // Only the violation element itself is handled. Nested elements leave the attributes alone.
    if( getElementTagQName().equals( sQName ) ) {
      _attributes = new HashMap<String, String>();
      XMLUtil.processAttributesToMap( attributes, _attributes );
      _readViolation = null;
    }
  }

  @Override
  public void endElement( String sUri, String sLocalName, String sQName ) throws SAXException {
    if( getElementTagQName().equals( sQName ) ) {
      // Built at the end tag. Until then getReadViolation returns null for this element.
      _readViolation = readViolation();
    }
  }

  @Override
  public IResult getReadResult() {
    return getReadViolation();
  }

  @Override
  public IViolation getReadViolation() {
    return _readViolation;
  }

  /**
   * Returns the read violation moved to the source range of the modification info.
   */
  @Override
  public IViolation getReadViolation( IViolationModificationInfo modification ) {
    IViolation violation = getReadViolation();
    // Relocates only when the violation supports it and both it and the modification have a
    // location. Otherwise the read violation is returned unchanged.
    if( (violation instanceof ILocationAdjustableViolation) && (modification != null)
      && (modification.getSourceRange() != null) && (violation.getResultLocation() != null) ) {
      IResultLocation location =
        new ResultLocation( violation.getResultLocation().getTestableInput(), modification.getSourceRange() );
      return ((ILocationAdjustableViolation)violation).relocate( location );
    }
    return violation;
  }

  @Override
  public void setOwningResultsReader( ResultsReader reader ) {
    // the violation is read from its own element only
  }

  @Override
  public boolean isUrgent() {
    // A missing attribute parses as false.
    return Boolean.parseBoolean( _attributes.get( "urgent" ) ); //$NON-NLS-1$
  }

  @Override
  public String getAnalyzerId() {
    return _attributes.get( "analyzer" ); //$NON-NLS-1$
  }

  @Override
  public int[] getUrgentLevels() {
    // Levels may be separated by commas, semicolons or spaces, e.g. "1, 3;5" gives {1, 3, 5}. Bad
    // tokens are skipped with a warning that shows the whole string.
    String sLevels = _attributes.get( "goals" ); //$NON-NLS-1$
    if( sLevels == null ) {
      // A missing attribute gives an empty array, never null.
      return new int[0];
    }
    StringTokenizer tokenizer = new StringTokenizer( sLevels, ",; " ); //$NON-NLS-1$
    List<Integer> levels = new ArrayList<Integer>();
    while( tokenizer.hasMoreTokens() ) {
      try {
        levels.add( Integer.valueOf( tokenizer.nextToken() ) );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Illegal urgent level: " + sLevels ); //$NON-NLS-1$
      }
    }
    int[] aLevels = new int[levels.size()];
    for( int i = 0; i < aLevels.length; i++ ) {
      aLevels[i] = levels.get( i ).intValue();
    }
    return aLevels;
  }

  @Override
  public void setLocations( IResultLocationsReader reader ) {
    _locationsReader = reader;
  }

  @Override
  public void setSuppressions( SuppressionAttributesReader reader ) {
    _suppressionsReader = reader;
  }

  @Override
  public String[] getMissingLocations() {
    // Returns a copy, so callers cannot change the recorded list.
    return _missingLocations.toArray( new String[_missingLocations.size()] );
  }

  @Override
  public String getOriginalAuthor() {
    return _attributes.get( "auth" ); //$NON-NLS-1$
  }

  /**
   * @return the locations reader set for this reader, may be <code>null</code>
   */
  protected IResultLocationsReader getLocationsReader() {
    return _locationsReader;
  }

  /**
   * @return the value of the attribute of the violation element
   */
  protected String getString( String sName ) {
    return _attributes.get( sName );
  }

  protected boolean getBoolean( String sName ) {
    // A missing attribute gives false.
    return Boolean.parseBoolean( _attributes.get( sName ) );
  }

  /**
   * Reads the source range of the violation; <code>locPrefix</code> names the prefixed (legacy) form.
   */
  protected ISourceRange getSourceRange( Map<String, String> attributesMap, String locPrefix ) {
    // A null prefix reads the unprefixed range attributes.
    if( locPrefix == null ) {
      return XMLUtil.restoreSourceRange( attributesMap );
    }
    return XMLUtil.restorePrefixedSourceRange( attributesMap, locPrefix );
  }

  private IViolation readViolation() {
    // The location is read first and may be null, so createViolation must accept a null location.
    IResultLocation location = readLocation();
    IViolation violation = createViolation( _attributes, getAnalyzerId(), _attributes.get( "lang" ), location ); //$NON-NLS-1$
    if( violation == null ) {
      // The subclass rejected the element, so no severity, attributes or suppression are applied.
      return null;
    }
    String sSeverity = _attributes.get( "sev" ); //$NON-NLS-1$
    // A non-numeric severity is logged and ignored. The violation keeps the severity
    // createViolation gave it.
    if( sSeverity != null ) {
      try {
        ViolationRuleUtil.setSeverity( violation, Integer.parseInt( sSeverity ) );
      } catch( NumberFormatException e ) {
        Logger.getLogger().warn( "Illegal severity: " + sSeverity ); //$NON-NLS-1$
      }
    }
    // Only attributes present on the element are added; missing ones are never added as null.
    for( String sName : COPIED_ATTRIBUTES ) {
      String sValue = _attributes.get( sName );
      if( sValue != null ) {
        violation.addAttribute( sName, sValue );
      }
    }
    // Short stored names are mapped back, e.g. "prio" becomes "priority".
    for( String[] asNames : RENAMED_ATTRIBUTES ) {
      String sValue = _attributes.get( asNames[0] );
      if( sValue != null ) {
        violation.addAttribute( asNames[1], sValue );
      }
    }
    String sSuppRef = _attributes.get( IResultsXmlTags.SUPP_REF_ATTR );
    // Applied only when both the reference and a suppressions reader exist. An unknown id is
    // ignored.
    if( (sSuppRef != null) && (_suppressionsReader != null) ) {
      SuppressionAttributes suppression = _suppressionsReader.getAttributesForId( sSuppRef );
      if( suppression != null ) {
        SuppressionsUtil.setAttributes( violation, suppression );
      }
    }
    return violation;
  }

  private IResultLocation readLocation() {
    String sLocRef = _attributes.get( "locRef" ); //$NON-NLS-1$
    // A missing reference or reader gives no location and is not recorded as missing.
    if( (sLocRef == null) || (_locationsReader == null) ) {
      return null;
    }
    try {
      IResultLocation location =
        _locationsReader.getResultLocation( sLocRef, getSourceRange( _attributes, null ), _bAcceptModified );
      // A reference the reader does not know is recorded as missing.
      if( location == null ) {
        _missingLocations.add( sLocRef );
      }
      return location;
    } catch( LocationsException e ) {
      Logger.getLogger().warn( e );
      _missingLocations.add( sLocRef );
      return null;
    }
  }

}
