package com.ellelia.xtest.results.xapi.xml;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;
import java.util.Properties;

/**
 * Utils connected with results XML.
 */
public final class ResultXmlUtil {

  private ResultXmlUtil() {}

  /**
   * Creates reader of results. First <code>isCompatible()</code>
   * method from versions manager is invoked. If it returns <code>true</code>
   * it creates reader. Otherwise <code>null</code> it returned.
   * @param versionsManager versions manager.
   * @param preferences preferences object.
   * @param storage results storage.
   * @param context service context.
   * @return reader or <code>null</code> if storage is not compatible .
   */
  public static IViolationsSAXReader createViolationsReader( ResultVersionsManager versionsManager, IImportPreferences preferences, IViolationXmlStorage storage, IParasoftServiceContext context ) {
    // An incompatible storage gives null plus a warning, not an exception, so callers must check
    // for null.
    if( !versionsManager.isCompatible( storage ) ) {
      Logger.getLogger().warn( "Illegal storage version." );
      return null;
    }
    // Only read once the storage is known to be compatible; the same version also selects the tag
    // name.
    int version = versionsManager.getVersion( storage );
    return new ViolationsReader( storage, version, storage.getTagName( version ), preferences, context );
  }
  
  /**
   * Reads location from mapped attributes.
   * @param locationsReader location reader.
   * @param attributesMap map containing location description.
   * @param acceptModified <code>true</code> when modified location can be
   * returned.
   * @return location.
   * @throws LocationsException when problem with loading location occurred.
   */
  public static IResultLocation getLocation( IResultLocationsReader locationsReader, Map<String, String> attributesMap, boolean acceptModified ) throws LocationsException {      
    // "locRef" is the default attribute name for the location reference.
    return getLocation( locationsReader, attributesMap, "locRef", acceptModified );
  }
  
  /**
   * Reads location from mapped attributes.
   * @param locationsReader location reader.
   * @param attributesMap map containing location description.
   * @param sLocRefAttr location reference value.
   * @param acceptModified <code>true</code> when modified location can be
   * returned.
   * @return location.
   * @throws LocationsException when problem with loading location occurred.
   */
  public static IResultLocation getLocation( IResultLocationsReader locationsReader, Map<String, String> attributesMap, String sLocRefAttr, boolean acceptModified ) throws LocationsException {
    String sLocRef = attributesMap.get( sLocRefAttr );
    // With no reference attribute there is no location, so null is returned before the source
    // range is read.
    if( sLocRef == null ) {
      return null;
    }
    // The source range comes from the same attribute map as the reference.
    ISourceRange sourceRange = XMLUtil.restoreSourceRange( attributesMap );
    return locationsReader.getResultLocation( sLocRef, sourceRange, acceptModified );
  } 
  
  /**
   * Returns the hash of the original file.
   * @param locationsReader Location reader.
   * @param attributesMap Map containing the location description.
   * @return The hash of the original file.
   */
  public static String getOriginalFileHash( IResultLocationsReader locationsReader, Map<String, String> attributesMap ) {
    // Uses the same default "locRef" attribute as getLocation.
    return getOriginalFileHash( locationsReader, attributesMap, "locRef" );
  }
  
  /**
   * Returns the hash of the original file.
   * @param locationsReader Location reader.
   * @param attributesMap Map containing the location description.
   * @param sLocRefAttr Location reference value.
   * @return The hash of the original file.
   */
  public static String getOriginalFileHash( IResultLocationsReader locationsReader, Map<String, String> attributesMap, String sLocRefAttr ) {
    String sLocRef = attributesMap.get( sLocRefAttr );
    if( sLocRef == null ) {
      return null;
    }
    // Null when the reader has no stored location for the reference; the hash itself may also be
    // missing, which also gives null.
    Properties properties = locationsReader.getStoredLocation( sLocRef );
    if( properties == null ) {
      return null;
    }
    return properties.getProperty( "hash" );
  }
   
}
