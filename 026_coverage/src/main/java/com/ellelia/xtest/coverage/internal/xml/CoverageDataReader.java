/*
 * Reads a coverage XML document through SAX in two phases. First, nested Item elements inside
 * Stats are built into a tree of coverable items keyed by id, with optional hashes. Then each
 * Static or Dynamic section is handed to a per-type reader obtained from the matching storage.
 * While that reader is active, every start and end element is forwarded to it, and a depth counter
 * finds the closing section tag. On that tag the read infos are collected and stamped with
 * location attributes. Stats must come before any Item or Static, or a SAXException is thrown.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Reads the read part of the coverage database.
 */
public abstract class CoverageDataReader
   extends DefaultHandler
   implements ContentHandler {

  private final String _cvgTypeVersion;
  private final ReadLocation _locationData;
  private final ICoverageInfoXmlStorage<IStaticCoverageInfo> _staticInfoStorage;
  private final ICoverageInfoXmlStorage<IDynamicCoverageInfo> _dynamicInfoStorage;

  /**
   * Delegate reader for the open Static or Dynamic section, or null. The depth counts elements
   * opened inside the section and not yet closed.
   */
  private ICoverageInfoSAXReader<? extends ICoverageInfo> _currentReader = null;
  private int _currentReaderDepth = 0;

  /**
   * Innermost Item still open. New items take it as their parent, and each closing Item pops it
   * back to its parent.
   */
  private CoverableItem _parentItem = null;
  /**
   * Both maps are created together at each Stats start. Until then they are null, which the format
   * checks rely on.
   */
  private Map<String, CoverableItem> _items = null;
  private Map<String, String> _itemHashes = null;

  private List<IStaticCoverageInfo> _staticInfos = null;
  private List<IDynamicCoverageInfo> _dynamicInfos = null;

  /**
   * Passed only to Dynamic section readers. Static readers get null here and the item map instead.
   */
  private final Map<String, TestCaseIdentifier> _testsReferences;

  private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;

  /**
   *  Creates a new instance of the reader.
   */
  public CoverageDataReader( String sCvgTypeVersion,
                             ReadLocation locationData,
                             ICoverageInfoXmlStorage<IStaticCoverageInfo> staticInfoStorage,
                             ICoverageInfoXmlStorage<IDynamicCoverageInfo> dynamicInfoStorage,
                             Map<String, TestCaseIdentifier> testReferences,
                             ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    _cvgTypeVersion = sCvgTypeVersion;
    _locationData = locationData;
    _staticInfoStorage = staticInfoStorage;
    _dynamicInfoStorage = dynamicInfoStorage;
    _testsReferences = testReferences;
    _testIdentifierAdapter = testIdentifierAdapter;
  }

  /**
   *  Returns read static info
   *
   * @return List of static info
   */
  public List<IStaticCoverageInfo> getStaticInfos() {
    return _staticInfos;
  }

  /**
   *  Returns read dynamic info
   *
   * @return List of dynamic info
   */
  public List<IDynamicCoverageInfo> getDynamicInfos() {
    return _dynamicInfos;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement( String sUri, String sLocalName, String sQName, Attributes attributes ) throws SAXException {
    // Any element inside a section goes to the delegate, even one named Item or Stats, so this
    // handler's own branches never see it.
    if( _currentReader != null ) {
      _currentReader.startElement(sUri, sLocalName, sQName, attributes);
      _currentReaderDepth++;
    }
    else if( "Item".equals(sQName) ) { //$NON-NLS-1$
      processCoverableAttributes( attributes );
    }
    else if( "Stats".equals(sQName) ) { //$NON-NLS-1$
      // A second Stats start discards the items and hashes read so far.
      _items = new HashMap<String, CoverableItem>();
      _itemHashes = new HashMap<String, String>();
    }
    else if( "Static".equals(sQName) ) { //$NON-NLS-1$
      // The static reader resolves coverable items from the map, so Static before Stats is
      // rejected.
      if( _items == null ) {
        throw new SAXException("Wrong format of coverage xml document.");
      }
      _currentReader = getCoverageInfoReader(
        _staticInfoStorage, _cvgTypeVersion, _locationData.getTestableInput(), null, _items );
      _currentReaderDepth = 0;
    }
    else if( "Dynamic".equals(sQName) ) { //$NON-NLS-1$
      // Dynamic sections need no item map, so a Dynamic section may appear without Stats.
      _currentReader = getCoverageInfoReader(
        _dynamicInfoStorage, _cvgTypeVersion, _locationData.getTestableInput(), _testsReferences, null );
      _currentReaderDepth = 0;

      // The identifier adapter reaches only readers of this concrete class. Other dynamic readers
      // never get it.
      if( _currentReader instanceof DynamicCvgInfoReader ) {
        DynamicCvgInfoReader dynamicReader = (DynamicCvgInfoReader)_currentReader;
        dynamicReader.setIdentifiersAdapter(_testIdentifierAdapter);
      }
    }
  }

  /**
   *  Returns reader of coverage info items depends of specified storage version
   *
   * @param storage Coverage info storage of specified version
   * @param cvgTypeVersion Version of coverage type
   * @param testableInput The testable input for which coverage information is read
   * @param tests Map of tests references
   * @param items Map of covered items
   */
  protected ICoverageInfoSAXReader<? extends ICoverageInfo> getCoverageInfoReader(
    final ICoverageInfoXmlStorage<? extends ICoverageInfo> storage,
    final String cvgTypeVersion,
    final ITestableInput testableInput,
    final Map<String, TestCaseIdentifier> tests,
    final Map<String, CoverableItem> items ) {

    // Hook that subclasses override to configure the reader. By default the storage picks the
    // reader from the coverage type version.
    return storage.getReader(
      cvgTypeVersion, testableInput, tests, items );
  }

  /*
   * Returns the version of the coverage report format handled by this reader.
   */
  protected abstract String getReportVersion();

  protected void processCoverableAttributes( Attributes attributes ) throws SAXException
  {
    if( _items == null ) {
      throw new SAXException("Wrong format of coverage xml document.");
    }
    // Both id and name are required. Each new item is linked to the open Item as its parent, which
    // builds the tree from element nesting.
    String sItemId = UString.weakIntern(attributes.getValue("id")); //$NON-NLS-1$
    String sItemName = attributes.getValue("name"); //$NON-NLS-1$
    if( sItemId == null || sItemName == null ) {
      throw new SAXException("Wrong format of coverage xml document.");
    }
    CoverableItem item = new CoverableItem( sItemName, sItemId, _parentItem );
    // A repeated id replaces the earlier entry in the map, but the earlier item stays linked as a
    // parent.
    _items.put(sItemId, item);
    _parentItem = item;

    // The hash is optional and only recorded when present.
    String sItemHash = attributes.getValue("hash"); //$NON-NLS-1$
    sItemHash = UString.weakIntern( sItemHash );
    if( sItemHash != null ) {
      if (_itemHashes == null) {
        throw new SAXException("Wrong format of coverage xml document.");
      }
      _itemHashes.put(sItemId,sItemHash);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement( String sNamespaceURI, String sLocalName, String sQName ) throws SAXException {
    if( _currentReader != null ) {
      // Depth above zero means a nested element is closing. For example, in Static, A, B: B ends
      // at depth 2 to 1, A at 1 to 0, then Static arrives at 0.
      if( _currentReaderDepth > 0 ) {
        _currentReader.endElement(sNamespaceURI, sLocalName, sQName);
        _currentReaderDepth--;
        return;
      }
      else if( "Static".equals(sQName) ) { //$NON-NLS-1$
        // The cast is unchecked and relies on the static storage returning static infos.
        _staticInfos = (List<IStaticCoverageInfo>)_currentReader.getReadCoverage();

        String locationRef = _locationData.getLocationRef();
        long locationHash = _locationData.getLocationHash();

        for( IStaticCoverageInfo staticInfo : _staticInfos ) {
          // The location reference is optional, but the location hash is always attached. The
          // reference is also copied onto inputs that accept attributes.
          if( locationRef != null ) {
            staticInfo.addAttribute( "cvgLocRef", locationRef ); //$NON-NLS-1$
            ITestableInput input = staticInfo.getInput();
            if( input instanceof IAttributedTestableInput ) {
              ((IAttributedTestableInput)input).addAttribute( "cvgLocRef", locationRef ); //$NON-NLS-1$
            }
          }
          staticInfo.addAttribute( "locHash", Long.toString( locationHash ) ); //$NON-NLS-1$
          String coverableItemId = staticInfo.getCoverableItem().getId();
          // The hash is matched through the id of the info's coverable item. Items read without a
          // hash get no hash attribute.
          String coverableItemHash = _itemHashes.get( coverableItemId );
          if( coverableItemHash != null ){
            staticInfo.addAttribute( "coverage.static.itemHash", coverableItemHash ); //$NON-NLS-1$
          }
        }
        // Clearing the delegate returns later elements to this handler.
        _currentReader = null;
      }
      else if( "Dynamic".equals(sQName) ) { //$NON-NLS-1$
        _dynamicInfos = (List<IDynamicCoverageInfo>)_currentReader.getReadCoverage();

        String locationRef = _locationData.getLocationRef();
        long locationHash = _locationData.getLocationHash();

        for( IDynamicCoverageInfo dynamicInfo : _dynamicInfos ) {
          if( locationRef != null ) {
            dynamicInfo.addAttribute( "cvgLocRef", locationRef ); //$NON-NLS-1$
            ITestableInput input = dynamicInfo.getInput();
            if( input instanceof IAttributedTestableInput ) {
              ((IAttributedTestableInput)input).addAttribute( "cvgLocRef", locationRef ); //$NON-NLS-1$
            }
          }
          dynamicInfo.addAttribute( "locHash", Long.toString( locationHash ) ); //$NON-NLS-1$
        }
        _currentReader = null;
      }
      else {
        // Any other tag closing at depth zero while a section is open means the nesting is broken.
        throw new SAXException("Wrong format of coverage xml document.");
      }
    }
    // A closing Item with no open item means unbalanced tags.
    if( "Item".equals(sQName) ) { //$NON-NLS-1$
      if ( _parentItem == null ) {
        throw new SAXException("Wrong format of coverage xml document.");
      }
      _parentItem = _parentItem.getParent();
    }
  }
}
