package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.ccase.cmd.CleartoolCommand;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Repository recognizer.
 * 
 * 
 */
public class CCaseRepositoryRecognizer extends AbstractRepositoryRecognizer {

  /**
   * Cache of directory to VOB root mapping.
   */
  private final static Map<String, String> VOBS_MAP = new HashMap<String, String>();

  /**
   * Constructor.
   * 
   * @param preferences The preferences.
   */
  protected CCaseRepositoryRecognizer( IScmPreferences preferences ) {
    super( preferences );
  }

  /**
   * Resets cached information
   */
  static void resetCache() {
    // Clears the cache shared by all recognizers, since VOBS_MAP is static.
    VOBS_MAP.clear();
  }

  /**
   * Transforms data into repository source control description.
   * 
   * @param sPath An absolute directory path.
   * @return repository description
   */
  @Override
  public RepositoryDescription recognizeRepository( String sPath ) {
    RepositoryDescription desc = null;

    File file = new File( sPath );
    // Cache entries are keyed by directory, so a file path is looked up by its parent.
    String sDirPath = file.isDirectory() ? sPath : file.getParent();
    String sVobRoot = getVobFromCache( sDirPath );
    if( sVobRoot != null ) {
      desc = createDescription( sVobRoot );
    } else if( isClearCaseFile( sDirPath ) ) {
      sVobRoot = findVobInSourceControlsPreferences( sPath );
      // The lookup order is: configured VOBs, then on Windows CCaseUtil, and only then the
      // cleartool search.
      if( (sVobRoot == null) && SystemInfoUtil.isWindowsOS() ) {
        sVobRoot = CCaseUtil.findVobRootDirectory( sPath );
      }
      if( sVobRoot == null ) {
        sVobRoot = findVobRoot( sDirPath );
      }
      Logger.getLogger().debug( "VOB root[" + sPath + "]: " + sVobRoot ); //$NON-NLS-1$ //$NON-NLS-2$

      if( sVobRoot != null ) {
        // Trailing separators are removed before caching so equal roots map to the same string.
        sVobRoot = normalizeVobRoot( sVobRoot );
        desc = createDescription( sVobRoot );
        addToCache( sDirPath, sVobRoot );
      }
    }
    if( desc != null ) {
      // Every recognized repository is marked as needing user input.
      desc.setUserInputRequired( true );
    }
    Logger.getLogger().debug( "recognizeCCRepository(" + sPath + "): " + desc ); //$NON-NLS-1$ //$NON-NLS-2$
    return desc;
  }

  /**
   * Checks the application physical existence.
   * 
   * @return null if executable is available.
   */
  @Override
  public String checkAvailability() {
    String[] asCommand = new String[] { CleartoolCommand.getCleartoolExecutable( getPreferences() ),
                                        "-version" };
    return SourceControlUtil.isCommandAvailable( asCommand );
  }

  /**
   * Check to see if the file is a ClearCase file. This is done using a ClearCase command and
   * checking that there is non-empty output.
   * 
   * @param sPath The path to the file to be tested.
   * @return If the file is found to be under ClearCase.
   */
  protected boolean isClearCaseFile( String sPath ) {
    sPath = CCaseUtil.normalizeClearCaseDir( sPath );

    // using describe command here to avoid unsaved checkout link recreation in snapshot views
    try {
      List<String> cmd = new ArrayList<String>( 5 );
      cmd.add( "describe" ); //$NON-NLS-1$
      cmd.add( "-fmt" ); //$NON-NLS-1$
      cmd.add( CCaseUtil.quote( "%Vn" ) ); //$NON-NLS-1$
      cmd.add( CCaseUtil.quote( sPath ) );
      String[] asCommand = cmd.toArray( new String[ cmd.size() ] );
      String sOutput = CleartoolCommand.execute( getPreferences(), asCommand );
      return UString.isNonEmptyTrimmed( sOutput );
    } catch( SourceControlException e ) {
      Logger.getLogger().debug( e.getMessage() );
      return false;
    }
  }

  /**
   * Attempts to load VOB root from ClearCase asking for the view root first. Then the path
   * components below the view root are appended one by one until a directory within a VOB is
   * found.
   * 
   * @param sDirPath Where to start.
   * @return VOB root.
   */
  protected String findVobRoot( String sDirPath ) {
    try {
      List<String> cmd = new ArrayList<String>( 3 );
      cmd.add( "pwv" ); //$NON-NLS-1$
      cmd.add( "-root" ); //$NON-NLS-1$
      String[] asCommand = cmd.toArray( new String[ cmd.size() ] );
      String sViewRoot = CleartoolCommand.execute( getPreferences(), asCommand, sDirPath );
      if( sViewRoot != null && sViewRoot.length() > 0 ) {
        String sVobRoot = sViewRoot.trim();

        // Here we may have symbolic links problem. We try with path as it is given...
        String[] asRootComponents = PathUtil.splitPath( sVobRoot );
        String[] asPathComponents = PathUtil.splitPath( sDirPath );
        // Adds path parts below the view root one at a time, so the first directory that cleartool
        // lists is the shallowest VOB directory.
        for( int i = asRootComponents.length; i < asPathComponents.length; i++ ) {
          sVobRoot = new File( sVobRoot, asPathComponents[ i ] ).getAbsolutePath();
          if( isWithinVob( sVobRoot ) ) {
            return sVobRoot;
          }
        }

        // Now with canonical path
        sVobRoot = sViewRoot.trim();
        // A second pass uses the canonical path for when symbolic links keep the given path from
        // matching the view root. The root's part count from before is still used as the start
        // index.
        asPathComponents = PathUtil.splitPath( new File( sDirPath ).getCanonicalPath() );
        for( int i = asRootComponents.length; i < asPathComponents.length; i++ ) {
          sVobRoot = new File( sVobRoot, asPathComponents[ i ] ).getAbsolutePath();
          if( isWithinVob( sVobRoot ) ) {
            return sVobRoot;
          }
        }
      }
    } catch( SourceControlException e ) {
      Logger.getLogger().warn( e.getMessage() );
    } catch( IOException e ) {
      Logger.getLogger().warn( e.getMessage() );
    }
    return null;
  }

  /**
   * Obtains currently configured repository descriptions.
   * 
   * @return The array of repository descriptions for this provider.
   */
  protected RepositoryDescription[] getRepositoryDescriptions() {
    return getPreferences().getRepositoryDescriptions( CCaseSourceControlService.KEY );
  }

  /**
   * Any failure of "ls" counts as outside a VOB; the output is not read.
   */
  private boolean isWithinVob( String sPath ) {
    try {
      List<String> cmd = new ArrayList<String>( 3 );
      cmd.add( "ls" ); //$NON-NLS-1$
      cmd.add( "-short" ); //$NON-NLS-1$
      cmd.add( CCaseUtil.quote( sPath ) );
      CleartoolCommand.execute( getPreferences(), cmd.toArray( new String[ cmd.size() ] ) );
      return true;
    } catch( SourceControlException e ) {
      return false;
    }
  }

  /**
   * Checks if any of the configured VOBs are parent of the specified file path.
   * 
   * @param sFilePath An absolute file path to check
   * @return vob root directory path
   */
  private String findVobInSourceControlsPreferences( String sFilePath ) {
    RepositoryDescription[] aDescriptions = getRepositoryDescriptions();
    if( UArrays.isEmpty( aDescriptions ) ) {
      return null;
    }
    // check if any of the VOBs are parent of the specified file path
    // first try in configured VOBs locations
    File file = new File( sFilePath );
    for( RepositoryDescription desc : aDescriptions ) {
      // Assumes every configured description for this provider holds CCaseRepositoryProperties.
      String sVobRoot = ((CCaseRepositoryProperties)desc.getRepositoryProperties()).getVobRootDirectory();
      if( isParent( new File( sVobRoot ), file ) ) {
        return sVobRoot;
      }
    }
    // no VOB locations found in preferences
    return null;
  }

  /**
   * Creates the predefined VOB descriptor.
   * 
   * @return The newly created repository description.
   */
  private static RepositoryDescription createDescription( String sVobRoot ) {
    return new RepositoryDescription( new CCaseRepositoryProperties( sVobRoot ),
                                      new CCaseRepositoryCredentials() );
  }

  /**
   * Gets the VOB which contains the specified directory from the cache.
   * 
   * @param sPath A directory path
   * @return VOB root
   */
  private static String getVobFromCache( String sPath ) {
    return VOBS_MAP.get( sPath );
  }

  /**
   * Adds an association between a directory and a VOB root to the cache.
   * 
   * @param sPath A directory path
   * @param sVob A VOB root
   */
  private static void addToCache( String sPath, String sVob ) {
    VOBS_MAP.put( sPath, sVob );
  }

  /**
   * Checks if one file is a parent of the other one.
   * 
   * @param parent
   * @param child
   * @return true if <code>parent</code> is a parent of the file <code>child</code>
   */
  private static boolean isParent( File parent, File child ) {
    File currentParent = null;
    // Only real ancestors count; a file is never its own parent. The comparison uses File.equals,
    // so paths must match as written.
    while( (currentParent = child.getParentFile()) != null ) {
      if( parent.equals( currentParent ) ) {
        return true;
      }
      child = currentParent;
    }
    return false;
  }

  private static String normalizeVobRoot( String sVobRoot ) {
    sVobRoot = SourceControlUtil.normalizeSeparators( sVobRoot,
                                                      IStringConstants.FILE_SEPARATOR.charAt( 0 ) );
    // Only one trailing separator is removed.
    if( sVobRoot.endsWith( "/" ) || sVobRoot.endsWith( "\\" ) ) {
      sVobRoot = sVobRoot.substring( 0, sVobRoot.length() - 1 );
    }
    return sVobRoot;
  }
}
