package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoSAXReader;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax handler class for Xml coverage storage files reading.
 */
public abstract class CoverageReader
  extends DefaultHandler
  implements ContentHandler
{
  /**
   * Coverage factories manager with storage readers.
   */
  private final CoverageFactoriesManager _cvgFactoriesManager;
  /**
   * Coverage type id.
   */
  private String _sCvgTypeId = null;
  /**
   * Coverage type version.
   */
  private String _sCvgTypeVersion = null;
  /**
   * Reader for covered element.
   */
  private ICoverageInfoSAXReader<? extends ICoverageInfo> _currentReader = null;
  /**
   * Reader for the Tests section.
   */
  private ITestsReader _testsReader = null;
  /**
   * Current read depth for current reader.
   */
  private int _currentReaderDepth = 0;
  /**
   * Sources repository information.
   */
  private Properties _readRepository = null;
  /**
   * Actually read location reference.
   */
  private ReadLocation _locationData = null;
  /**
   * Actually read item reference.
   */
  private CoverableItem _parentItem = null;
  /**
   * Map of tests read from the Tests section read previously.
   */
  private Map<String,TestCaseIdentifier> _tests = null;
  /**
   * Map of coverable items read previously.
   */
  private Map<String,CoverableItem> _items = null;
  /**
   * Map of item hashes read previously.
   */
  private Map<String,String> _itemHashes = null;
  /**
   * List of static coverage info for given location reference.
   */
  private List<IStaticCoverageInfo> _staticInfos = null;
  /**
   * List of dynamic coverage info for given location reference.
   */
  private List<IDynamicCoverageInfo> _dynamicInfos = null;

  /**
   * Constructor.
   * @param cvgFactoriesManager coverage factories manager with storage readers.
   */
  public CoverageReader( final CoverageFactoriesManager cvgFactoriesManager )
  {
    _cvgFactoriesManager = cvgFactoriesManager;
  }

  /**
   * Gets read coverage information.
   * @param readData information container with read coverage.
   */
  public void getReadCoverageData( final ReadCoverageData readData )
  {
    // Without a location, nothing has been read and the container is left unchanged.
    if( _locationData == null ) {
      return;
    }
    // Either list may still be null if the document had no matching Static or Dynamic section.
    readData.addStaticCoverage( _sCvgTypeId, _staticInfos );
    readData.addDynamicCoverage( _sCvgTypeId, _dynamicInfos );
  }

  /**
   * Sets the location data container. In some cases reading of location data has
   * to be customized; this method can be used in such case.
   * @param locationData location data container.
   */
  public void setLocationData( final ReadLocation locationData )
  {
    _locationData = locationData;
  }

  /**
   * Start element event.
   * @param sUri namespace uri.
   * @param sLocalName name of element.
   * @param sQName element qualified name with name space prefix.
   * @param attributes list of attributes.
   * @throws SAXException on error.
   */
  @Override
  public void startElement( final String   sUri,
                            final String   sLocalName,
                            final String   sQName,
                            final Attributes attributes )
    throws SAXException
  {
    // While a nested reader is active, every start tag is forwarded to it and counted, so that
    // endElement can tell the reader's own closing tags from the closing Static or Dynamic tag at
    // depth zero.
    if( _currentReader != null ) {
      _currentReader.startElement( sUri, sLocalName, sQName, attributes );
      _currentReaderDepth++;
    } else {
      // Items nest, and each Item becomes the parent of any Item opened inside it until its end
      // tag restores the previous parent.
      if( "Item".equals( sQName ) ) {
        processCoverableAttributes( attributes );
      }
      else if( "Stats".equals( sQName ) ) {
        //all necessary information has been read
        if( (_sCvgTypeId == null) || (_locationData == null) ) {
          // Stats is accepted only after CvgData has set the type and a Loc has set the location;
          // it also creates the item and hash maps, so Item and Static elements before Stats are
          // rejected.
          throw new SAXException( "Wrong format of coverage xml document." );
        }
        _items = new HashMap<String,CoverableItem>();
        _itemHashes = new HashMap<String, String>();
      }
      else if( "CvgData".equals( sQName ) ) {
        //get coverage id and factories
        _sCvgTypeId = attributes.getValue( "type" );
        // An absent, empty or whitespace-only type attribute is a format error, not a default
        // type.
        if( (_sCvgTypeId == null) || (_sCvgTypeId.trim().length() <= 0) ) {
          throw new SAXException( "Wrong format of coverage xml document." );
        }
        final ICoverageTypeFactory cvgTypeFactory =_cvgFactoriesManager.getCoverageFactory( _sCvgTypeId );
        if( cvgTypeFactory == null ) {
          throw new SAXException( "Unrecognized coverage type: " + _sCvgTypeId );
        }
        //check coverage storage version
        final String sVersion = attributes.getValue( "ver" );
        if( (sVersion == null) || (sVersion.trim().length() <= 0) ) {
          throw new SAXException( "Wrong format of coverage xml document." );
        }
        // The storage version must match this reader's version exactly; there is no range check
        // here.
        if( !getCoverageStorageVersion().equals( sVersion ) ) { //not compatible format
          throw new SAXException( "Incompatible coverage storage file version \"" + sVersion + "\"" );
        }
        _sCvgTypeVersion = attributes.getValue( "cvgTypeVer" );
        if( (_sCvgTypeVersion == null) || (_sCvgTypeVersion.trim().length() <= 0) ) {
          throw new SAXException( "Wrong format of coverage xml document." );
        }
        // The coverage type version is checked separately by the type's own factory against the
        // storage version.
        if( !cvgTypeFactory.isStorageCompatible( _sCvgTypeVersion, getCoverageStorageVersion() ) ) {
          throw new SAXException( "Incompatible data for coverage type \"" + _sCvgTypeId +
                                  "\" in version \"" + _sCvgTypeVersion + "\"" );
        }
      }
      else if( "Loc".equals( sQName ) ) {
        // A location set earlier through setLocationData, or by a previous Loc, is kept, and later
        // Loc elements are ignored.
        if( _locationData == null ) {
          _locationData = new ReadLocation( _cvgFactoriesManager.getLocationsReferences(), attributes, _readRepository );
        }
      }
      else if( "Test".equals( sQName ) ) {
        // Test elements are collected only inside a Tests section; outside one they are ignored.
        if( _testsReader != null ) {
          _testsReader.collectTestInfo( attributes );
        }
      }
      else if( "Static".equals( sQName ) ) {
        // Static needs the item map, so it must come after Stats; Dynamic below has no such
        // requirement.
        if( (_sCvgTypeId == null) || (_sCvgTypeVersion == null) ||
            (_locationData == null) || (_items == null) ) {
          throw new SAXException( "Wrong format of coverage xml document." );
        }
        //search to find the proper one
        final Map<String,ICoverageInfoXmlStorage<IStaticCoverageInfo>> staticInfoStorages =
          _cvgFactoriesManager.getStaticInfoStorages();
        final ICoverageInfoXmlStorage<IStaticCoverageInfo> storage = staticInfoStorages.get( _sCvgTypeId );
        if( storage != null ) { //just skip if storage for given type has not been configured
          // Static readers get the items but no tests, while dynamic readers get the tests but no
          // items.
          _currentReader = getReader( storage, _sCvgTypeVersion, _locationData.getTestableInput(), null, _items );
          _currentReaderDepth = 0;
        }
      }
      else if( "Dynamic".equals( sQName ) ) {
        if( (_sCvgTypeId == null) || (_sCvgTypeVersion == null) || (_locationData == null) ) {
          throw new SAXException( "Wrong format of coverage xml document." );
        }
        //search to find the proper one
        final Map<String,ICoverageInfoXmlStorage<IDynamicCoverageInfo>> dynamicInfoStorages =
          _cvgFactoriesManager.getDynamicInfoStorages();
        final ICoverageInfoXmlStorage<IDynamicCoverageInfo> storage = dynamicInfoStorages.get( _sCvgTypeId );
        if( storage != null ) { //just skip if storage for given type has not been configured
          // _tests stays null unless a Tests section closed before this Dynamic element.
          _currentReader = getReader( storage, _sCvgTypeVersion, _locationData.getTestableInput(), _tests, null );
          _currentReaderDepth = 0;
        }
      }
      else if( "Tests".equals( sQName ) ) {
        _testsReader = createTestsReader();
      }
      else if ("Rep".equals(sQName)) {
        _readRepository = LocationUtil.readStoredRepository( attributes );
        // A Rep element that yields no properties is treated as malformed rather than as an empty
        // repository.
        if (_readRepository.size() == 0) {
          throw new SAXException( "Failed to read source control repository properties." );
        }
      }
    }
  }

  /**
   * Reads coverage item attributes from element attributes.
   * @param attributes list of attributes.
   * @throws SAXException on invalid file structure.
   */
  protected void processCoverableAttributes( final Attributes attributes )
    throws SAXException
  {
    // Items are accepted only after Stats has created the item map.
    if( _items == null ) {
      throw new SAXException( "Wrong format of coverage xml document." );
    }
    final String sItemId = UString.weakIntern( attributes.getValue( "id" ) );
    final String sItemName = attributes.getValue( "name" );
    if( (sItemId == null) || (sItemName == null) ) {
      throw new SAXException( "Wrong format of coverage xml document." );
    }

    //save coverable item
    final CoverableItem item = new CoverableItem( sItemName, sItemId, _parentItem );
    // A duplicate id replaces the earlier item in the map, but items already built keep their
    // reference to the earlier one as parent.
    _items.put( sItemId, item );
    _parentItem = item;

    final String sItemHash = UString.weakIntern( attributes.getValue( "hash" ) );
    if( sItemHash != null ) {
      // A hash on an item requires the hash map from Stats; items without a hash are simply left
      // out of it.
      if( _itemHashes == null ) {
        throw new SAXException( "Wrong format of coverage xml document." );
      }

      _itemHashes.put( sItemId, sItemHash );
    }
  }

  /**
   * End element event.
   * @param sNamespaceURI the Namespace URI.
   * @param sLocalName the local name.
   * @param sQName the qualified Name.
   * @throws SAXException on error.
   */
  @Override
  public void endElement( final String sNamespaceURI, final String sLocalName, final String sQName )
    throws SAXException
  {
    if( _currentReader != null ) {
      // Depth above zero means this end tag belongs to the nested reader; depth zero means it
      // closes the element that started the reader.
      if( _currentReaderDepth > 0 ) {
        _currentReader.endElement( sNamespaceURI, sLocalName, sQName );
        _currentReaderDepth--;
        return;
      } else {
        if( "Static".equals( sQName ) ) {
          //just add read information about source code
          _staticInfos = (List<IStaticCoverageInfo>)_currentReader.getReadCoverage();
          final String locationRef = _locationData.getLocationRef();
          final long locationHash = _locationData.getLocationHash();
          for( final IStaticCoverageInfo staticInfo : _staticInfos ) {
            // A null location reference adds no cvgLocRef attribute, but locHash is always added.
            if( locationRef != null ) {
              staticInfo.addAttribute( "cvgLocRef", locationRef );
              ITestableInput input = staticInfo.getInput();
              if( input instanceof IAttributedTestableInput ) {
                ((IAttributedTestableInput)input).addAttribute(
                    "cvgLocRef", locationRef );
              }
            }
            staticInfo.addAttribute( "locHash", Long.toString( locationHash ) );

            final String coverableItemId = staticInfo.getCoverableItem().getId();
            // Only items that had a hash attribute get the itemHash attribute.
            final String coverableItemHash = _itemHashes.get( coverableItemId );
            if( coverableItemHash != null ) {
              staticInfo.addAttribute( "coverage.static.itemHash", coverableItemHash );
            }
          }
          // Clearing the reader returns control to this handler for the following elements.
          _currentReader = null;
        }
        else if( "Dynamic".equals( sQName ) ) {
          //just add read information about source code
          _dynamicInfos = (List<IDynamicCoverageInfo>)_currentReader.getReadCoverage();
          final String locationRef = _locationData.getLocationRef();
          final long locationHash = _locationData.getLocationHash();
          for( final IDynamicCoverageInfo dynamicInfo : _dynamicInfos ) {
            if( locationRef != null ) {
              dynamicInfo.addAttribute( "cvgLocRef", locationRef );
              ITestableInput input = dynamicInfo.getInput();
              if( input instanceof IAttributedTestableInput ) {
                ((IAttributedTestableInput)input).addAttribute(
                    "cvgLocRef", locationRef );
              }
            }
            dynamicInfo.addAttribute( "locHash", Long.toString( locationHash ) );
          }
          _currentReader = null;
        } else {
          // Depth zero with any other name means the nesting inside Static or Dynamic is broken.
          throw new SAXException( "Wrong format of coverage xml document." );
        }
      }
    }
    // This runs only for end tags not forwarded to a nested reader, so an Item closing inside
    // Static or Dynamic does not move _parentItem.
    if( "Item".equals( sQName ) ) {
      // An Item end tag without a matching open Item is a format error.
      if( _parentItem == null ) {
        throw new SAXException( "Wrong format of coverage xml document." );
      }
      _parentItem = _parentItem.getParent();
    }
    else if( "Tests".equals( sQName ) ) {
      if( _testsReader != null ) {
        // The tests are published only when Tests closes, so Dynamic sections must come after it
        // to see them.
        _tests = _testsReader.getCollectedTests();
        _testsReader = null;
      }
    }
  }

  /**
   * Gets the reader for covered element.
   * @param storage storage used in reading coverage.
   * @param sCvgTypeVersion coverage type version.
   * @param testableInput the testable input, in fact source file.
   * @param tests map of tests available for reader.
   * @param items map of coverable items available for reader.
   * @return reader for coverage information for given file.
   */
  protected ICoverageInfoSAXReader<? extends ICoverageInfo> getReader(
                                           final ICoverageInfoXmlStorage<? extends ICoverageInfo> storage,
                                           final String sCvgTypeVersion,
                                           final ITestableInput testableInput,
                                           final Map<String,TestCaseIdentifier>/*null*/ tests,
                                           final Map<String,CoverableItem>/*null*/ items )
  {
    // Subclasses can override this to supply their own reader, for example to use other arguments.
    return storage.getReader( sCvgTypeVersion, testableInput, tests, items );
  }

  /**
   * Creates instance of tests reader used to read the Tests section from xml document.
   */
  protected abstract ITestsReader createTestsReader();

  /**
   * Gets the version of storage for coverage data.
   * @return version of storage for coverage data.
   */
  protected abstract String getCoverageStorageVersion();

  /**
   * Tests reader interface, used when processing Tests section.
   */
  protected interface ITestsReader
  {
    /**
     * Event when a new Test section has been found in xml document.
     * @param attributes the attributes of 'Test' section.
     */
    void collectTestInfo( final Attributes attributes );

    /**
     * Returns collected tests. Called after processing Tests section.
     */
    Map<String, TestCaseIdentifier> getCollectedTests();
  }
}
