package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IRepositoryCredentials;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.cmd.CleartoolCommand;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A container for CCase repository properties.
 * 
 */
public class CCaseRepositoryProperties implements IRepositoryProperties, Serializable {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The root directory of this VOB on the OS filesystem.
   */
  private String _sVobPath = null;

  /**
   * VOB tag.
   */
  private String _sVobTag = null;

  /**
   * Flag indicating if fields has been initialized or not
   */
  private boolean _bInitialized = false;

  /**
   * Flag indicating that the VOB mount point in this location (if available) is
   * configured for non-dynamic (snapshot) view.
   */
  private boolean _bIsSnapshot = false;

  /**
   * ClearCase extended naming suffix (optionally configurable).
   */
  private String _sExtendedNamingSuffix = "@@";

  /**
   * An association between VOB locations and views types
   */
  private static Map<String, Boolean> _viewsTypesMap = null;

  /**
   * A key for properties.
   */
  static final String VOB_PATH = "vob";
  /**
   * Property key for the VOB tag; it is optional on load, unlike VOB_PATH.
   */
  static final String VOB_TAG = "vob_tag";

  /**
   * Old property key name for file pointing to local VOB root directory
   */
  private static final String VOB_PATH_OLD = "vob_path";

  /**
   * Creates a CCase repository.
   * 
   * @param sVobPath A path to VOB root directory
   */
  public CCaseRepositoryProperties( String sVobPath ) {
    _sVobPath = sVobPath;
  }

  /**
   * Creates a CCase repository.
   * 
   * @param sVobPath A path to VOB root directory
   * @param sVobTag VOB tag
   */
  public CCaseRepositoryProperties( String sVobPath, String sVobTag ) {
    _sVobPath = sVobPath;
    _sVobTag = sVobTag;
  }

  /**
   * The Vendor ID constant.
   * 
   * @return The provider identifier.
   */
  @Override
  public String getVendorId() {
    return CCaseSourceControlService.KEY;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void load( Properties properties ) throws IllegalKeysException {
    // check 'vob' path property - will stay null if not found in the properties object
    _sVobPath = properties.getProperty( VOB_PATH );
    // try to read from old property key if first key fails - backward compatability
    if( _sVobPath == null ) {
      // Falls back to the older key so that stored properties which only have VOB_PATH_OLD still
      // load.
      _sVobPath = properties.getProperty( VOB_PATH_OLD );
    }

    if( _sVobPath == null ) {
      // The VOB path is the only required key; VOB_TAG is reported as optional.
      throw new IllegalKeysException( new String[] { VOB_PATH }, new String[] { VOB_TAG } );
    }
    _sVobTag = properties.getProperty( VOB_TAG );
    if( _sVobTag != null ) {
      _sVobTag = _sVobTag.trim();
    }
    // A reload clears the cached snapshot state so initialize checks the new path again.
    _bInitialized = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties toProperties() {
    return toProperties( IRepositoryProperties.ExportOptions.Full );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Properties toProperties( IRepositoryProperties.ExportOptions options ) {
    Properties properties = new Properties();
    // Properties rejects null values, so this needs _sVobPath to be set, which load ensures.
    properties.setProperty( VOB_PATH, _sVobPath );
    if( UString.isNonEmptyTrimmed( _sVobTag ) ) {
      properties.setProperty( VOB_TAG, _sVobTag );
    }
    return properties;
  }

  /**
   * Gets whether the repositories are equal.
   * 
   * @param repositoryProperties The repository properties to compare with.
   * @return Whether the repositories are equal.
   */
  @Override
  public boolean equalsRepository( IRepositoryProperties repositoryProperties ) {
    return equalsRepository( repositoryProperties, IRepositoryProperties.RepositoryComparison.Full );
  }

  /**
   * Compares this property container with the specified repository properties.
   * 
   * @param repositoryProperties The repository properties to compare with.
   * @param comparison the comparison method to use.
   * @return Whether the repositories are equal.
   */
  @Override
  public boolean equalsRepository( IRepositoryProperties repositoryProperties,
                                   IRepositoryProperties.RepositoryComparison comparison ) {
    if( repositoryProperties instanceof CCaseRepositoryProperties ) {
      CCaseRepositoryProperties props = (CCaseRepositoryProperties)repositoryProperties;
      // Tags decide equality only when both sides have one; otherwise the VOB root paths are
      // compared.
      if( _sVobTag != null && props._sVobTag != null ) {
        return _sVobTag.equals( props._sVobTag );
      } else {
        return equals( repositoryProperties );
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isAvailable() {
    if( UString.isEmptyTrimmed( _sVobPath ) ) {
      // it doesn't make sense to check that we did not find the location for this VOB
      return false;
    }
    File dir = new File( _sVobPath );
    return dir.exists();
  }

  /**
   * Returns the VOB root path.
   * 
   * @return VOB root directory.
   */
  public String getVobRootDirectory() {
    return _sVobPath;
  }

  /**
   * Returns VOB tag.
   * 
   * @param prefs The preferences
   * @return the VOB tag
   */
  public synchronized String getVobTag( IScmPreferences prefs ) {
    // The tag is worked out once and stored; if the command fails it stays unset and the lookup
    // runs again on the next call.
    if( UString.isNonEmptyTrimmed( _sVobTag ) ) {
      return _sVobTag;
    }
    if( UString.isEmptyTrimmed( _sVobPath ) ) {
      return ""; //$NON-NLS-1$
    }
    try {
      _sVobTag = getVobTag( _sVobPath, prefs );
    } catch( SourceControlException e ) {
      Logger.getLogger().warn( e );
    }
    return _sVobTag;
  }

  /**
   * Gets VOB tag for VOB found in provided directory
   * 
   * @param sVobLocation Directory where VOB is located
   * @param prefs The preferences to use for command execution
   * @return VOB tag belonging to that location
   * @throws SourceControlException In case that VOB location is null or empty or file in that
   *           location is not part of VOB
   */
  public static String getVobTag( String sVobLocation, IScmPreferences prefs )
    throws SourceControlException {
    List<String> cmd = new ArrayList<String>();
    cmd.add( "describe" ); //$NON-NLS-1$
    cmd.add( "-short" ); //$NON-NLS-1$
    cmd.add( "vob:" + CCaseUtil.quote( sVobLocation ) ); //$NON-NLS-1$
    String sVobTag = CleartoolCommand.execute( prefs, cmd.toArray( new String[ cmd.size() ] ) );
    // The trim removes the line end from the command output before the tag is stored or compared.
    return sVobTag.trim();
  }

  /**
   * Check if view at VOB location is non-dynamic (snapshot)
   * 
   * @param prefs SCM preferences to be used for validation
   * @return <code>true</code> if view is non-dynamic (snapshot)
   */
  public boolean isSnapshot( IScmPreferences prefs ) {
    initialize( prefs );
    return _bIsSnapshot;
  }

  /**
   * Gets the suffix to be used when accessing the ClearCase extended paths.
   * 
   * @return The extended naming suffix.
   */
  public String getExtendedNamingSuffix() {
    return _sExtendedNamingSuffix;
  }

  /**
   * Sets the suffix to be used when accessing the ClearCase extended paths.
   * 
   * @param sSuffix The extended naming suffix.
   */
  public void setExtendedNamingSuffix( String sSuffix ) {
    _sExtendedNamingSuffix = sSuffix;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    String sVobRoot = getVobRootDirectory();
    // Throws when the VOB path is null, which load and the constructors let happen only if null is
    // passed in.
    return sVobRoot.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object o ) {
    String sVobRoot = getVobRootDirectory();
    if( !(o instanceof CCaseRepositoryProperties) ) {
      return false;
    }
    return sVobRoot.equals( ((CCaseRepositoryProperties)o).getVobRootDirectory() );
  }

  /**
   * Determines whether the view at the VOB location is a snapshot view and caches the result.
   * 
   * @param prefs The preferences to use for command execution.
   */
  private void initialize( IScmPreferences prefs ) {
    if( _bInitialized ) {
      return;
    }
    if( UString.isEmptyTrimmed( _sVobPath ) ) {
      return;
    }
    // The view type is shared per VOB path across instances, so the filesystem check or command
    // runs once per path.
    if( _viewsTypesMap != null && _viewsTypesMap.containsKey( _sVobPath ) ) {
      _bIsSnapshot = _viewsTypesMap.get( _sVobPath ).booleanValue();
      return;
    }
    _bIsSnapshot = false;
    if( SystemInfoUtil.isWindowsOS() ) {
      // directory path could be used to verify the view type since it is filesystem access
      File vobPath = new File( _sVobPath );
      // Climbs every ancestor of the VOB root, stopping at the first one that holds view.dat.
      for( File parent = vobPath.getParentFile(); parent != null; parent = parent.getParentFile() ) {
        // parent directory of the VOB root contains the file holding view state
        if( new File( parent, "view.dat" ).isFile() ) {
          _bIsSnapshot = true;
          break;
        }
      }
    } else { // here we have to invoke a command to verify the view type
      try {
        String[] asPWVCmd = getCmd( "pwv", "-root" ); //$NON-NLS-1$ //$NON-NLS-2$
        String sOutput = CleartoolCommand.execute( prefs, asPWVCmd, _sVobPath );
        // Any non-blank output from "pwv -root" counts as a snapshot view; if the command fails it
        // is taken as not a snapshot.
        if( UString.isNonEmptyTrimmed( sOutput ) ) {
          _bIsSnapshot = true;
        }
      } catch( SourceControlException e ) {
        Logger.getLogger().warn( e );
      }
    }
    // Only creation of the shared map is synchronized; the put below is not.
    synchronized( CCaseRepositoryProperties.class ) {
      if( _viewsTypesMap == null ) {
        _viewsTypesMap = new HashMap<String, Boolean>();
      }
    }
    //save for possible future use
    _viewsTypesMap.put( _sVobPath, _bIsSnapshot ? Boolean.TRUE : Boolean.FALSE );
    _bInitialized = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _sVobPath;
  }

  /**
   * Provides formatted string representation.
   * 
   * @param credentials The optional credentials.
   */
  @Override
  public String format( IRepositoryCredentials credentials ) {
    return toString();
  }

  /**
   * Helper method, constructs cmd parts.
   * 
   * @param sCmd command name
   * @param sArg command arguments
   * @return array with cmd parts
   */
  private static String[] getCmd( String sCmd, String sArg ) {
    String[] asCommand = new String[ 2 ];
    asCommand[ 0 ] = sCmd;
    asCommand[ 1 ] = sArg;
    return asCommand;
  }
}
