package com.ellelia.xtest.cpp.util.config;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.IPreferencesService;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsReader;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsReaderException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Properties collection and tracking mechanism that aids keeping track of
 * properties coming from various sources.
 * 
 * <p>
 * Limitations of this class:
 * <ul>
 * <li>
 * Preferences cannot be removed from content. To achieve than behavior, an
 * additional mechanism needs to be added. We need data structures for holding
 * delta's, information on what was deleted from the full set, and definitions
 * of how to apply the deltas to the base set.
 * </ul>
 */
@SuppressWarnings("nls")
public class OriginTrackingProperties {

  /** Map with keys being property names and values being origin labels. */
  private final Map<String, String> _originMap = new HashMap<String, String>();

  /** Map of properties. */
  private final Map<String, String> _properties = new HashMap<String, String>();

  /** This list is used to maintain order of origins in dumped file. */
  private final List<String> _originOrderList = new ArrayList<String>();
  
  /** Flag indicating whether to collect origin data */
  private final boolean _bCollectOriginData;

  /**
   * Constructor of the class.
   * 
   * If this collector is intended to be used only for preferences comparison,
   * then pass <code>true</code> to <code>bCollectOriginData</code> parameter.
   * This causes an origin of every preference to be stored in origin mapping,
   * thus enabling preference comparison. If this flag is set to
   * <code>false</code>, the data collector only gathers properties.
   * 
   * @param bCollectOriginData
   *          if <code>true</code>, then origin tracking data will be stored by
   *          this backpack and available by calls to
   *          {@link #getOriginMapping()}
   */
  public OriginTrackingProperties( boolean bCollectOriginData ) {
    _bCollectOriginData = bCollectOriginData;
  }

  /**
   * Loads the contents of File to the contract properties
   * 
   * @param file
   *          config file
   */
  public synchronized void load( File file ) {
    Properties p = new Properties();
    ConfigurationUtil.appendPropertiesFromFile( p, file );
    
    // store loaded properties and origin information
    for( Map.Entry<Object, Object> entry : p.entrySet() ) {
      // Later loads overwrite earlier values for the same key, and the origin is changed to this
      // file.
      setProperty(( String )entry.getKey(), ( String )entry.getValue(), file.getPath() );
    }
  }

  public synchronized void load( ILocalSettingsReader reader, String fileOrUri ) throws LocalSettingsReaderException {
    Properties p = new Properties();
    
    // convert name to absolute path name to ease debugging (because properties dump is showing this name)
    fileOrUri = toAbsolutePath( fileOrUri );
    
    ConfigurationUtil.appendPropertiesFromFileOrUri( p, fileOrUri, reader );
    
    // store loaded properties and origin information
    for( Map.Entry<Object, Object> entry : p.entrySet() ) {
      setProperty(( String )entry.getKey(), ( String )entry.getValue(), fileOrUri );
    }
  }

  /**
   * Allows to process the loaded properties when a preferences service is available
   * @param preferencesServices services processing the properties in turn
   * @param console console passed to the services
   * @return processed properties
   */
  public synchronized Properties getProcessedPreferences( List<IPreferencesService> preferencesServices, IConsole console ) {
    Properties properties = getProperties();
    
    // Each service gets the output of the one before it, so the order of the list decides the
    // result.
    for(Iterator<IPreferencesService> it = preferencesServices.iterator(); it.hasNext(); ) {
      IPreferencesService preferenceService = it.next();
      com.ellelia.xtest.cpp.util.Logger.getLogger().debug( "Service access - IPreferencesService: " + preferenceService.getClass().getName() );
      properties = preferenceService.processPreferences(properties, console);
    }
    
    return properties;
  }
  
  /**
   * @param sKey
   * @param sValue
   * @param sOrigin
   */
  public synchronized void setProperty( String sKey, String sValue, String sOrigin ) {
    // Values are always stored, but the origin is stored only when origin collection is enabled.
    _properties.put( sKey, sValue );
    storeOrigin( sKey, sOrigin );
  }

  /**
   * @return properties
   */
  public Properties getProperties() {
    // A fresh copy is returned each time, so changes to it do not reach this object.
    Properties p = new Properties();
    for( Map.Entry<String, String> entry : _properties.entrySet() ) {
      p.setProperty( entry.getKey(), entry.getValue() );
    }
    return p;
  }

  /**
   * @return origin mapping
   */
  public Map<String, String> getOriginMapping() {
    // The live map is returned, so the caller sees later updates and can change it.
    return _originMap;
  }

  /**
   * Dumps the properties to a write view appending the origin information.
   */
  public void dumpProperties( Properties config, IConsole console, IParasoftServiceContext context ) {
    //Group properties by origin.
    //Each group is sorted alphabetically when printed.
    Map<String, List<String>> originToKeysMap = new HashMap<String, List<String>>();
    for( Map.Entry<Object, Object> entry : config.entrySet() ) {
      String sKey = (String)entry.getKey();
      String sValue = (String)entry.getValue();
      // Keys with no recorded origin, including every key when collection is off, are grouped
      // under a null origin.
      String sOrigin = _originMap.get( sKey );
      List<String> keys = originToKeysMap.get( sOrigin );
      if( null == keys ) {
        keys = new ArrayList<String>();
        originToKeysMap.put( sOrigin, keys );
      }
      String property = sKey + '=' + ConfigurationUtil.getAnonymizedValue( sKey, sValue, context );
      keys.add( property );
    }
    // The null group is added last, once only, so properties from other sources print after the
    // known origins.
    if( originToKeysMap.containsKey( null ) && !_originOrderList.contains( null ) ) {
      _originOrderList.add( null );
    }
    //Print properties in assigned groups
    for( String sOrigin : _originOrderList ) {
      if( null == sOrigin ) {
        console.writeln( Messages.OriginTrackingProperties_PROPERTIES_FROM_OTHER_SOURCES, MessageSeverity.HIGH );
      }
      else {
        console.writeln( Messages.getFormatted( Messages.OriginTrackingProperties_PROPERTIES_FROM, sOrigin ), MessageSeverity.HIGH );
      }
      // Origins whose keys are all absent from config still print a header and a separator with no
      // entries.
      List<String> properties = originToKeysMap.get( sOrigin );
      if( null != properties ) {
        String[] asEntries = properties.toArray( new String[properties.size()] );
        Arrays.sort( asEntries );
        for( String s : asEntries ) {
          console.writeln( s, MessageSeverity.HIGH );
        }
      }
      console.separator( MessageSeverity.HIGH );
    }
  }
  
  /**
   * Converts string representing path to absolute format.
   * <p>
   * If it is not possible (for example URI) or if the file does not exist
   * then the given string is returned unchanged.
   */
  private static String toAbsolutePath( String sPath ) {
    if( sPath == null ) {
      return null;
    }
    File file = new File( sPath );
    File absoluteFile = file.getAbsoluteFile();
    if( absoluteFile.exists() ) {
      return absoluteFile.getPath();
    }
    else {
      return sPath;
    }
  }
  
  /**
   * Stores origin information of preferences in origin mapping, if origin
   * tracking was requested during initialization of this object.
   * 
   * @param sKey
   *          preference key
   * @param sOrigin
   *          preference origin
   */
  private void storeOrigin( String sKey, String sOrigin ) {
    if( _bCollectOriginData ) {
      _originMap.put( sKey, sOrigin );

      // The list keeps the order in which origins were first seen, and contains() makes this
      // linear per call.
      if( !_originOrderList.contains( sOrigin ) ) {
        _originOrderList.add( sOrigin );
      }
    }
  }
}
