/*
 * Creates the StarTeam source control objects through reflection. The implementation and
 * recognizer classes are loaded by name through the class loader from STUtil, so they are only
 * reached if the SDK jar is available. If no loader can be obtained, or loading or construction
 * fails, the failure is logged. createSourceControl then returns null, while
 * createRepositoryRecognizer returns a recognizer that recognizes nothing and explains why
 * StarTeam is unavailable.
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

/**
 * Provides with implementations of actual source control services.
 * Only creates instances, doesn't cache them.
 */
public class STSourceControlFactory implements ISourceControlUIFactory {

  /**
   * Fully qualified names resolved at runtime by the StarTeam class loader. Renaming or moving
   * these classes requires updating the strings.
   */
  private static final String IMPL_CLASS_NAME = "com.ellelia.xtest.scontrol.internal.starteam.sdk.STSourceControlImpl";
  private static final String RECOGNIZER_CLASS_NAME =
    "com.ellelia.xtest.scontrol.internal.starteam.sdk.STRepositoryRecognizerImpl";
  private static final String UI_CLASS_NAME = "com.ellelia.xtest.scontrol.internal.starteam.sdk.STEditorUIImpl";

  @Override
  public ISourceControl createSourceControl( RepositoryDescription desc, IScmPreferences preferences ) {
    if( null == desc ) {
      return null;
    }

    // A null loader means the SDK directory or jar could not be found, so no instance is
    // attempted.
    ClassLoader loader = STUtil.getStarTeamClassLoader( getClass(), preferences );
    if( null == loader ) {
      return null;
    }

    // Started only after the loader check, and stopped in finally on both the success and failure
    // paths.
    PerformanceMeter meter = SCProfiler.getMeter( getClass(), "STFactory.createSourceControl" );
    meter.start();
    try {
      Class clazz = loader.loadClass( IMPL_CLASS_NAME );
      // Takes the first public constructor the class reports. The call passes (desc, preferences),
      // so any mismatch surfaces as a caught Throwable and a null result.
      Constructor constructor = clazz.getConstructors()[0];
      return (ISourceControl)constructor.newInstance( desc, preferences );
    }
    catch( Throwable e ) {
      Logger.getLogger().warn( e );
    }
    finally {
      meter.stop();
    }
    return null;
  }

  @Override
  public IRepositoryRecognizer createRepositoryRecognizer( IScmPreferences preferences ) {
    ClassLoader loader = STUtil.getStarTeamClassLoader( getClass(), preferences );
    if( null != loader ) {
      PerformanceMeter meter = SCProfiler.getMeter( getClass(), "STFactory.createRecognizer" );
      meter.start();
      try {
        Class clazz = loader.loadClass( RECOGNIZER_CLASS_NAME );
        Constructor constructor = clazz.getConstructors()[0];
        return (IRepositoryRecognizer)constructor.newInstance( preferences );
      }
      catch( Throwable e ) {
        Logger.getLogger().warn( e );
      }
      finally {
        meter.stop();
      }
    }

    // Reached when no loader exists or construction failed, so callers never receive null from
    // this method.
    return new EmptyRecognizer( preferences );
  }

  @Override
  public ISourceControlHelper createHelper() {
    return new STHelper();
  }

  @Override
  public RepositoryDescription createEmptyDescription() {
    return new RepositoryDescription( new STRepositoryProperties( "" ),
                                      new STRepositoryCredentials( "", "" ) );
  }

  /**
   * Fallback recognizer whose recognizeRepository never matches. Its availability message tells
   * the user which setup step failed.
   */
  private static final class EmptyRecognizer extends AbstractRepositoryRecognizer {

    EmptyRecognizer( IScmPreferences pref ) {
      super( pref );
    }

    /**
     * Returns a different message for each case: no SDK directory set, a jar present in the SDK
     * even though the real recognizer could not be built, or no jar found in the directory.
     */
    @Override
    public String checkAvailability() {
      String sInstallDir = STUtil.getSDKInstallDir( getPreferences() );
      if( UString.isEmptyTrimmed( sInstallDir ) ) {
        return Messages.MISSING_STARTEM_SDK_DIR;
      }

      File starteamLib = STUtil.getStarTeamLib( getPreferences() );
      if( null != starteamLib && starteamLib.isFile() ) {
        return Messages.STARTEAM_NOT_AVAILABLE_MSG;
      }
      return Messages.INVALID_STARTEAM_SDK_DIR;
    }

    @Override
    protected RepositoryDescription recognizeRepository( String sPath ) throws SourceControlException {
      return null;
    }
  }

}
