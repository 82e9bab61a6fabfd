package com.ellelia.xtest.reports.internal.importers.xml;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.reports.xml.RulesImportHandler;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IRulesImportHandler;
import com.ellelia.xtest.results.xapi.UResults;
import com.ellelia.xtest.results.xapi.xml.ExecutionViolationsReader;
import com.ellelia.xtest.results.xapi.xml.ILegacySupportResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationXmlStorage;
import com.ellelia.xtest.results.xapi.xml.IViolationsSAXReader;
import com.ellelia.xtest.results.xapi.xml.ResultLocationsReader;
import com.ellelia.xtest.results.xapi.xml.ResultXmlStoragesManager;
import com.ellelia.xtest.results.xapi.xml.RuleViolationsReader;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of an XML report. It reads the locations, the rules and the static analysis and
 * execution violations of the report; the sections are handed to their own readers.
 */
public final class XmlReportReader extends DefaultHandler {

  private final ResultLocationsReader _locationsReader;
  private final RulesImportHandler _rulesImportHandler = new RulesImportHandler();
  /**
   * Taken from _rulesImportHandler, which getRulesImportHandler exposes to callers.
   */
  private final ContentHandler _rulesReader = _rulesImportHandler.getRulesSAXReader();
  private final RuleViolationsReader _staticViolationsReader;
  private final ExecutionViolationsReader _execViolationsReader;

  private final List<IViolation> _importedViolations = new ArrayList<IViolation>();
  private final Set<ITestableInput> _testedInputs = new HashSet<ITestableInput>();

  /** Reader of the section being read, <code>null</code> outside the read sections. */
  private ContentHandler _currentReader = null;
  /**
   * Name of the open section. With _depth below, it counts open elements of that name, so a nested
   * element with the same name does not close the section early.
   */
  private String _sCurrentSection = null;
  private int _depth = 0;

  public XmlReportReader( IImportPreferences prefs,
                          IParasoftServiceContext context,
                          ITestableInputLocationMatcher locationFinder,
                          ITestIdentifierService.ITestIdentifierAdapter adapter ) {
    _locationsReader = new ResultLocationsReader( locationFinder );

    List<IViolationXmlStorage> storages = new ArrayList<IViolationXmlStorage>();
    // Only storages that can read violations take part; the others are skipped.
    for( IResultXmlStorage storage : new ResultXmlStoragesManager( context, UResults.getResultFactoriesManager() ).getAllStorages() ) {
      if( storage instanceof IViolationXmlStorage ) {
        storages.add( (IViolationXmlStorage)storage );
      }
    }
    IViolationXmlStorage[] aStorages = storages.toArray( new IViolationXmlStorage[storages.size()] );
    int[] aVersions = new int[aStorages.length];
    int[] aLegacyVersions = new int[aStorages.length];
    String[] asTags = new String[aStorages.length];
    for( int i = 0; i < aStorages.length; i++ ) {
      aVersions[i] = aStorages[i].getVersion();
      // A storage without legacy support uses its current version as the legacy one.
      aLegacyVersions[i] = (aStorages[i] instanceof ILegacySupportResultXmlStorage)
        ? ((ILegacySupportResultXmlStorage)aStorages[i]).getLegacyVersion() : aVersions[i];
      asTags[i] = aStorages[i].getTagName();
    }

    _staticViolationsReader = new RuleViolationsReader( aStorages, aVersions, aLegacyVersions, asTags, prefs, context );
    // Both violation readers share this one locations reader, so their references resolve against
    // what the Locations section has read.
    _staticViolationsReader.setLocations( _locationsReader );

    _execViolationsReader = new ExecutionViolationsReader( aStorages, aVersions, asTags, prefs, context );
    // A null adapter is replaced by the identity adapter.
    _execViolationsReader.setTestIdentifierAdapter( adapter != null ? adapter : ITestIdentifierService.IDENTITY_ADAPTER );
    _execViolationsReader.setLocations( _locationsReader );
  }

  /** @return the violations read from the report, in the order read */
  public List<IViolation> getImportedViolations() {
    // Returns the live list, not a copy.
    return _importedViolations;
  }

  /** @return the rules and categories read from the report */
  public IRulesImportHandler getRulesImportHandler() {
    return _rulesImportHandler;
  }

  /** @return the inputs of the locations of the report */
  public Set<ITestableInput> getTestedInputs() {
    return _testedInputs;
  }

  @Override
  public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
    // Outside a section, an element is ignored unless it opens one of the four known sections.
    if( _currentReader == null ) {
      _currentReader = getSectionReader( qName );
      if( _currentReader == null ) {
        return;
      }
      _sCurrentSection = qName;
      // The depth is reset for the new section. The check below then counts the opening tag
      // itself.
      _depth = 0;
    }
    // Only elements with the section's name are counted. For example, Rules inside Rules gives
    // depth 2, and the section ends when the depth returns to 0.
    if( qName.equals( _sCurrentSection ) ) {
      _depth++;
    }
    // The section's own start and end tags are passed to its reader as well.
    _currentReader.startElement( uri, localName, qName, attributes );
  }

  @Override
  public void endElement( String uri, String localName, String qName ) throws SAXException {
    if( _currentReader == null ) {
      return;
    }
    // Forwarded before the end check, so the reader also sees its closing tag.
    _currentReader.endElement( uri, localName, qName );
    if( qName.equals( _sCurrentSection ) && (--_depth == 0) ) {
      ContentHandler finished = _currentReader;
      // Cleared before collecting, so the next element can open a new section.
      _currentReader = null;
      _sCurrentSection = null;
      // Violations are collected as soon as each violation section closes. Rules need no step here
      // because their handler keeps them.
      if( finished instanceof IViolationsSAXReader ) {
        collectViolations( (IViolationsSAXReader)finished );
      } else if( finished == _locationsReader ) {
        collectTestedInputs();
      }
    }
  }

  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException {
    // Text outside the read sections is dropped.
    if( _currentReader != null ) {
      _currentReader.characters( ch, start, length );
    }
  }

  private ContentHandler getSectionReader( String qName ) {
    if( "Locations".equals( qName ) ) {
      return _locationsReader;
    }
    if( "Rules".equals( qName ) ) {
      return _rulesReader;
    }
    if( "StdViols".equals( qName ) ) {
      return _staticViolationsReader;
    }
    if( "ExecViols".equals( qName ) ) {
      return _execViolationsReader;
    }
    return null;
  }

  private void collectViolations( IViolationsSAXReader reader ) {
    IViolation violation = reader.getNextViolation();
    while( violation != null ) {
      _importedViolations.add( violation );
      violation = reader.getNextViolation();
    }
    for( String sMessage : reader.getMessages() ) {
      // Reader messages are logged as warnings rather than thrown.
      Logger.getLogger().warn( sMessage );
    }
  }

  private void collectTestedInputs() {
    for( String sLocRef : _locationsReader.getLocationRefs() ) {
      try {
        // A location that fails to resolve is logged and skipped; the remaining references are
        // still read.
        IResultLocation location = _locationsReader.getResultLocation( sLocRef, null, true );
        if( location != null ) {
          // Collected in a set, so an input reached through several references is added once.
          _testedInputs.add( location.getTestableInput() );
        }
      } catch( LocationsException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }
}
