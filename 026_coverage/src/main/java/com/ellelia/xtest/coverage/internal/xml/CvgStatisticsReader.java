package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.xml.SAXInterruptException;
import com.ellelia.xtest.coverage.api.results.CoverableItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader extracting statistics data from the given coverage document.
 */
public abstract class CvgStatisticsReader extends DefaultHandler {

  /** Creates strategy for retrieving coverage statistics. If no metadata is required, then its reading should be 
   * optimized out.
   * @param factoriesManager
   * @param bReadMetadataOnly whether to extract only metadata, i.e. statistics are ignored
   * @return metadata reader
   */
  protected abstract MetadataReader createMetadataReader
                                     ( CoverageFactoriesManager factoriesManager, boolean bReadMetadataOnly );
  
  /**
   * @param factoriesManager
   */
  public CvgStatisticsReader( CoverageFactoriesManager factoriesManager ) {
    this( factoriesManager, null );
  }
  
  /**
   * @param factoriesManager
   * @param metadata
   */
  public CvgStatisticsReader( CoverageFactoriesManager factoriesManager, CoveredLocMetadata metadata ) {
    // When no metadata is supplied, the reader must read it from the document; statistics are read
    // in either case.
    this( factoriesManager, (metadata == null), true ); // no metadata => metadata will be read
    _metadata = metadata;
  }
  
  /**
   * @param factoriesManager
   * @param bReadMetadataOnly 
   */
  public CvgStatisticsReader( CoverageFactoriesManager factoriesManager, boolean bReadMetadataOnly) {
    // Metadata is always read here; statistics are read only when bReadMetadataOnly is false.
    this (factoriesManager, true, ! bReadMetadataOnly);
  }
  
  private CvgStatisticsReader( CoverageFactoriesManager factoriesManager, boolean bReadMetadata, boolean bReadStatistics) {
    // This abstract method is called from the constructor, so a subclass implementation runs
    // before the subclass's own fields are initialized.
    _metadataReader = createMetadataReader(factoriesManager, ! bReadStatistics);
    _bReadMetadata = bReadMetadata;
  }

  /**
   * @return coverage statistics data, if were loaded
   */
  public ReadCvgStatistics getStatistics() {
    return _stats;
  }
  
  /**
   * @return coverage metadata: either read by this reader or provided in the constructor
   */
  public CoveredLocMetadata getMetadata() {
    // When metadata was supplied, the metadata reader is never fed events, so its result must not
    // be used in that case.
    return _bReadMetadata ? _metadataReader.getMetadata() : _metadata;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement( String sNamespaceURI,
                            String sLocalName,
                            String sQName,
                            Attributes atts ) throws SAXException {
    if( _bReadMetadata ) {
      _metadataReader.startElement( sQName, atts );
    }
    // Item elements are only valid inside Stats, since Stats creates _stats; an Item before Stats
    // is a format error.
    if( "Item".equals( sQName ) ) { //$NON-NLS-1$
      if( _stats == null ) {
        throw new SAXException( CvgXmlUtil.WRONG_FORMAT_MESSAGE );
      }
      // retrieve coverable item id and name
      String sItemId = atts.getValue( "id" ); //$NON-NLS-1$
      String sItemName = atts.getValue( "name" ); //$NON-NLS-1$
      if( sItemId == null || sItemName == null ) {
        throw new SAXException( CvgXmlUtil.WRONG_FORMAT_MESSAGE );
      }

      // Items form a tree through _parentItem, which is pushed here and popped in endElement, so
      // nesting in the file gives the parent links.
      CoverableItem item = new CoverableItem( sItemName, sItemId, _parentItem );

      // read and parse total value
      String sTotal = atts.getValue( "total" ); //$NON-NLS-1$
      Integer total = parseInt( sTotal );
      if( total == null ) {
        throw new SAXException( CvgXmlUtil.WRONG_FORMAT_MESSAGE );
      }

      // read number of covered items
      String sNumber = atts.getValue( "num" ); //$NON-NLS-1$
      Integer number = parseInt( sNumber );
      if( number == null ) {
        throw new SAXException( CvgXmlUtil.WRONG_FORMAT_MESSAGE );
      }

      // The literal id "#runtime#" marks runtime items, which the statistics treat separately.
      boolean isRuntime = "#runtime#".equals( sItemId ); //$NON-NLS-1$
      _stats.updateStatistics( item, total, number, isRuntime );

      _parentItem = item;
    }
    else if( "Stats".equals( sQName ) ) { //$NON-NLS-1$
      // Stats requires metadata to be available already, so the metadata elements must come before
      // Stats in the file.
      CoveredLocMetadata metadata = getMetadata();
      if( metadata == null ) {
        throw new SAXException( CvgXmlUtil.WRONG_FORMAT_MESSAGE );
      }
      _stats = new ReadCvgStatistics( metadata );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement( String sNamespaceURI,
                          String sLocalName,
                          String sQName ) throws SAXException {
    if( _bReadMetadata ) {
      _metadataReader.endElement( sQName );
    }
    if( "Item".equals( sQName ) ) { //$NON-NLS-1$
      if( _parentItem == null ) {
        throw new SAXException( CvgXmlUtil.WRONG_FORMAT_MESSAGE );
      }
      _parentItem = _parentItem.getParent();
    }
    else if( "Stats".equals( sQName ) ) { //$NON-NLS-1$
      // Parsing stops at the end of Stats; whatever follows, such as the Static and Dynamic
      // sections, is never read, and the loader treats this exception as normal completion.
      throw new SAXInterruptException();
    }
  }

  /**
   * @param sInt
   * @return number
   */
  private static Integer parseInt( String sInt ) {
    try {
      // A null or non-numeric attribute returns null, which the callers turn into a format error;
      // -1 parses normally.
      return UInteger.get( Integer.parseInt( sInt ) );
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().warn( "Wrong statistics element format." );
      return null;
    }
  }

  private ReadCvgStatistics _stats = null;
  private CoveredLocMetadata _metadata = null;
  private CoverableItem _parentItem = null;
  private MetadataReader _metadataReader = null;
  private final boolean _bReadMetadata;

}
