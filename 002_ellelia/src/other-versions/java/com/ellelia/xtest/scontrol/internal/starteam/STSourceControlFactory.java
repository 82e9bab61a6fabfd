/*
 * Creates StarTeam source-control objects by loading implementation classes by name through the
 * class loader STUtil returns for the preferences. This keeps the SDK-dependent classes out of
 * reach unless that loader exists. A missing loader or a failed load gives null for a source
 * control and an EmptyRecognizer for a recognizer. The helper and the empty description are built
 * directly.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.SCProfiler;
import com.ellelia.xtest.scontrol.ui.ISourceControlUIFactory;

import java.io.File;
import java.lang.reflect.Constructor;

public class STSourceControlFactory implements ISourceControlUIFactory {

  private static final String IMPL_CLASS_NAME = "com.ellelia.xtest.scontrol.internal.starteam.sdk.STSourceControlImpl";
  private static final String RECOGNIZER_CLASS_NAME = "com.ellelia.xtest.scontrol.internal.starteam.sdk.STRepositoryRecognizerImpl";
  private static final String UI_CLASS_NAME = "com.ellelia.xtest.scontrol.internal.starteam.sdk.STEditorUIImpl";
  
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "rawtypes" )
  public ISourceControl createSourceControl( RepositoryDescription desc, IScmPreferences preferences ) {
    if( desc == null ) {
      return null;
    }
    // A null loader, such as when the SDK cannot be located, makes the factory return null without
    // touching the implementation class.
    ClassLoader loader = STUtil.getStarTeamClassLoader( getClass(), preferences );
    if( loader == null ) {
      return null;
    }
    
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "STFactory.createSourceControl" );
    meter.start();
    try {
      Class clazz = loader.loadClass( IMPL_CLASS_NAME );
      // The first constructor returned by getConstructors is called with desc and preferences, so
      // the implementation must accept exactly those two arguments.
      Constructor constructor = clazz.getConstructors()[0];
      return (ISourceControl)constructor.newInstance( new Object[] { desc, preferences } );
    }
    catch( Throwable e ) {
      // Any Throwable, such as a missing class, mismatched arguments or a failing constructor, is
      // logged and ends in null; the meter is stopped in every case.
      Logger.getLogger().warn( e );
    }
    finally {
      meter.stop();
    }
    return null;
  }
  
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( { "rawtypes" } )
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    ClassLoader loader = STUtil.getStarTeamClassLoader( getClass(), preferences );
    if( loader != null ) {
      final PerformanceMeter meter = SCProfiler.getMeter( getClass(), "STFactory.createRecognizer" );
      meter.start();
      try {
        Class clazz = loader.loadClass( RECOGNIZER_CLASS_NAME );
        return (IRepositoryRecognizer)clazz.getConstructors()[ 0 ].newInstance( new Object[] { preferences } );
      }
      catch( Throwable e ) {
        Logger.getLogger().warn( e );
      }
      finally {
        meter.stop();
      }
    }
    // Reached both without a loader and after a failed load, so callers always get a recognizer.
    return new EmptyRecognizer( preferences );
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "rawtypes" )
  public ISourceControlHelper createHelper() {
    return new STHelper();
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings( "rawtypes" )
  public RepositoryDescription createEmptyDescription() {
    // Every property and credential is an empty string, ready to be filled in by an editor.
    return new RepositoryDescription( new STRepositoryProperties( "" ), new STRepositoryCredentials( "", "" ) );
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Dummy repository recognizer, which should work even without StarTeam SDK libraries.
   */
  static private final class EmptyRecognizer extends AbstractRepositoryRecognizer {

    EmptyRecognizer( IScmPreferences preferences ) {
      super( preferences );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "deprecation" )
    public String checkAvailability() {
      // Reports the most basic problem first: no SDK directory, then a library file that exists
      // yet cannot be used, and otherwise a directory that does not hold the library.
      if( UString.isEmptyTrimmed( STUtil.getSDKInstallDir( getPreferences() ) ) ) {
        return Messages.MISSING_STARTEM_SDK_DIR;
      }
      File starteamLib = STUtil.getStarTeamLib( getPreferences() );
      if( (starteamLib != null) && starteamLib.isFile() ) {
        return Messages.STARTEAM_NOT_AVAILABLE_MSG;
      }
      return Messages.INVALID_STARTEAM_SDK_DIR;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RepositoryDescription recognizeRepository( String path ) throws SourceControlException {
      // Never recognizes anything, so paths are left to other recognizers.
      return null;
    }

  }

}
