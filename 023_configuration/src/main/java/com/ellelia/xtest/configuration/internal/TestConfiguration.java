package com.ellelia.xtest.configuration.internal;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.preferences.PreferenceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.TestConfigurationsService;
import com.ellelia.xtest.configuration.api.ITestConfiguration;

import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the raw source properties of one configuration and derives its name, path and the
 * effective properties merged with a parent found through the configuration provider.
 */
public class TestConfiguration implements ITestConfiguration
{

  public TestConfiguration( String sConfigUrl )
  {
    this( sConfigUrl, new Properties() );
  }

  public TestConfiguration( String sConfigUrl, Properties properties )
  {
    this( sConfigUrl, properties, null );
  }

  /**
   * The given properties are copied into a new object, so later changes to the caller's object do
   * not reach this configuration. A null provider means no parent lookup and no upgrade.
   */
  public TestConfiguration( String sConfigUrl, Properties properties, TestConfigurationsService configProvider )
  {
    _sConfigUrl = sConfigUrl;
    _properties = new Properties();
    _configProvider = configProvider;
    setSourceProperties( properties );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getConfigurationUrl()
  {
    return _sConfigUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized String getName()
  {
    // The name is computed once and cached. Changing source properties later does not reset it,
    // because only the processed properties are cleared.
    if( _sName == null ) {
      // try to get name from properties
      String sName = _properties.getProperty( "configuration.name" );
      // A missing or blank "configuration.name" falls through to the URL, e.g.
      // ".../Recommended.properties" gives "Recommended".
      _sName = UString.getNotNull( sName ).trim();
      if( _sName.length() > 0 ) {
        return _sName;
      }
      // try to get name from configuration url
      String[] aPathSegments = PathUtil.splitPath( _sConfigUrl );
      if( aPathSegments == null || aPathSegments.length == 0 ) {
        _sName = "unknown";
      }
      else {
        String sLastSegment = aPathSegments[ aPathSegments.length - 1 ];
        _sName = FileUtil.getNoExtensionName( sLastSegment );
        if( _sName == null || _sName.length() <= 0 ) {
          _sName = "unknown";
        }
      }
    }
    return _sName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getPath()
  {
    String sPath = _properties.getProperty( "configuration.path" );
    return splitPath( sPath );
  }

  @Override
  public boolean isCompatibleConfig()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Properties getProperties()
  {
    // The merge result is cached until setSourceProperties clears it. Edits to the parent after
    // that are not seen here.
    if( _processedProperties == null ) {
      _processedProperties = new Properties();
      // inherited properties
      ITestConfiguration parent = getParent();
      if( parent != null ) {
        // Parent properties go in first so that the putAll below lets this configuration's own
        // values override them.
        TestConfigurationUtil.copyProperties( parent.getProperties(), _processedProperties, false );
      }
      _processedProperties.putAll( _properties );
      if( _configProvider != null && isCompatibleConfig() ) {
        _configProvider.upgrade( _processedProperties );
      }
    }
    return _processedProperties;
  }

  /**
   * Returns the parent configuration, or null if there is none or it cannot be found.
   */
  public synchronized ITestConfiguration getParent()
  {
    String sParentUrl = _properties.getProperty( "configuration.parent" );
    // The cache is keyed on the parent URL string, so a changed "configuration.parent" forces a
    // new lookup. A null URL matches the initial null and returns no parent.
    if( UString.equals( sParentUrl, _sLastParentUrl ) ) { // from cache
      return _parent;
    }
    // try to find parent using parent url
    _sLastParentUrl = sParentUrl;
    _parent = null;
    if( _configProvider != null && !UString.isEmptyTrimmed( sParentUrl ) ) {
      _parent = _configProvider.getTestConfiguration( sParentUrl, true );
      if( _parent == null ) {
        Logger.getLogger().warn( "Parent for " + getName() + " not found at " + sParentUrl );
      }
    }
    return _parent;
  }

  @Override
  public String toString()
  {
    return "[Configuration " + _sConfigUrl + ']';
  }

  private static final Set<String> UNINHERITABLE_KEYS = new HashSet<>();

  private static final Map<String, String> OLD_KEYS_MAPPING = new HashMap<>();

  static {
    // Uninheritable keys
    UNINHERITABLE_KEYS.add( "configuration.name" );
    UNINHERITABLE_KEYS.add( "configuration.path" );
    UNINHERITABLE_KEYS.add( "configuration.parent" );
    UNINHERITABLE_KEYS.add( "com.ellelia.xtest.checkers.api.config.name" );
    UNINHERITABLE_KEYS.add( "com.ellelia.xtest.checkers.api.config.path" );
    UNINHERITABLE_KEYS.add( "com.ellelia.xtest.checkers.api.config.parent" );
    UNINHERITABLE_KEYS.add( "com.ellelia.xtest.checkers.api.config.version" );
    UNINHERITABLE_KEYS.add( "com.ellelia.xtest.checkers.api.config.tool" );
    UNINHERITABLE_KEYS.add( "com.ellelia.xtest.checkers.api.config.xtestVersion" );
    // Backward compatibility mapping
    OLD_KEYS_MAPPING.put( "com.ellelia.xtest.checkers.api.config.name", "configuration.name" );
    OLD_KEYS_MAPPING.put( "com.ellelia.xtest.checkers.api.config.parent", "configuration.parent" );
    OLD_KEYS_MAPPING.put( "com.ellelia.xtest.checkers.api.config.path", "configuration.path" );
  }

  /**
   * Test if property key can not be inherited between configurations: one of the general uninheritable keys or a
   * "com.ellelia.xtest.checkers.api.config.{0}Version" key.
   */
  public static boolean isUninheritableProperty( String sPropertyKey )
  {
    // general uninheritable keys
    if( UNINHERITABLE_KEYS.contains( sPropertyKey ) ) {
      return true;
    }
    // A key matches when the pattern parses to its very end, e.g.
    // "com.ellelia.xtest.checkers.api.config.fooVersion" with "foo" as the argument.
    MessageFormat fmt = new MessageFormat( "com.ellelia.xtest.checkers.api.config.{0}Version" );
    ParsePosition pos = new ParsePosition( 0 );
    fmt.parse( sPropertyKey, pos );
    if( pos.getIndex() == sPropertyKey.length() ) {
      return true;
    }
    return false;
  }

  protected synchronized void setSourceProperties( Properties properties )
  {
    _properties.clear();
    // Old "com.ellelia.xtest.checkers.api.config.*" keys are mapped to their "configuration.*"
    // names, so the getters above find them.
    if( !properties.isEmpty() ) {
      _properties.putAll( properties );
      PreferenceStoreUtil.handleOldKeys( _properties, OLD_KEYS_MAPPING );
    }
    // Clears the merged cache so the next getProperties call rebuilds it from the new source.
    _processedProperties = null;
  }

  /**
   * Splits the path on '/', joining a segment ending with "for C" with a directly following "C++" segment, so that
   * a "C/C++" category name is kept whole. All segments after such a join are taken as they are.
   */
  static String[] splitPath( String sPath )
  {
    final String[] aPaths = PreferenceUtil.prefStringToArray( sPath, '/', false );
    final List<String> result = new ArrayList<>();
    boolean bFound = false;
    String sBeginPart = null;
    // Example: "A/Rules for C/C++/X" gives ["A", "Rules for C/C++", "X"]. A trailing "for C"
    // segment with nothing after it is kept on its own.
    for( String sPathSegment : aPaths ) {
      if( bFound ) {
        result.add( sPathSegment );
        continue;
      }
      else if( sBeginPart != null ) {
        if( "C++".equals( sPathSegment ) ) {
          result.add( sBeginPart + '/' + sPathSegment );
          sBeginPart = null;
          bFound = true;
          continue;
        }
        else {
          // The held "for C" segment is emitted on its own, then the current segment is checked
          // again by the code below.
          result.add( sBeginPart );
          sBeginPart = null;
        }
      }
      if( sPathSegment.endsWith( "for C" ) ) {
        sBeginPart = sPathSegment;
      }
      else {
        result.add( sPathSegment );
      }
    }
    if( sBeginPart != null ) {
      result.add( sBeginPart );
    }
    return result.toArray( new String[ result.size() ] );
  }

  private final String _sConfigUrl;
  private final Properties _properties;
  private Properties _processedProperties = null;
  private final TestConfigurationsService _configProvider;
  private String _sName = null;
  private String _sLastParentUrl = null;
  private ITestConfiguration _parent = null;
}
