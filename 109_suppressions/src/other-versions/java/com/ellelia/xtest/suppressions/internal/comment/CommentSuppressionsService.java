/*
 * Finds in-source comment suppressions for rule violations. getSuppression turns each location
 * into a file and an encoding, and for duplicate-code violations it does this for every path
 * element. It then fetches that file's parsed suppressions through a file cache, whose
 * computeResult picks a computer by the lower-cased file extension, and reads the message at the
 * location's start line. The extension-to-computer map is built lazily from the registered
 * ICommentSuppressionsComputer services. An engine-preferences listener, registered in the
 * constructor, clears that map when the first enabled engine changes, so the map is rebuilt on its
 * next use.
 */
package com.ellelia.xtest.suppressions.internal.comment;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.cache.FileResultsCache;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.IEnginesPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.preference.api.IPreferencesListener;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressions;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsService;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.suppressions.comment.CommentSuppression;
import com.ellelia.xtest.suppressions.comment.MultiLocationCommentSuppression;
import com.ellelia.xtest.suppressions.internal.SuppressionsProfiler;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This implements the comment based suppressions (in code suppressions)
 */
public final class CommentSuppressionsService implements ICommentSuppressionsService, IDiagnosableService {

  /**
   * The context is used to look up preferences, computer services and file encodings.
   */
  private final IParasoftServiceContext _context;

  /**
   * Being an inner class, the cache's computeResult reaches getSuppressionInfoComputer on this
   * service.
   */
  private final SuppressionsCache _cache = new SuppressionsCache();
  /**
   * Null means the map is not built yet; the preferences listener also sets it back to null to
   * force a rebuild.
   */
  private Map<String, ICommentSuppressionsComputer> _fileExtToComputer = null;
  /**
   * This stays null if preferences cannot be obtained; the listener then never reports an engine
   * change.
   */
  private IEnginesPreferences               _enginePrefs  = null;

  public CommentSuppressionsService( IParasoftServiceContext context ) {
    _context = context;
    // The listener's constructor records the currently enabled engine, so later preference changes
    // are compared against the state at creation.
    initListener();
  }

  @Override
  public String getType() {
    return "comment";
  }

  @Override
  public String getLabel() {
    return Messages.SUPPRESS_IN_SOURCE_CODE_LABEL;
  }

  @Override
  public ISuppression getSuppression( IViolation violation ) {
    PerformanceMeter meter = SuppressionsProfiler.getMeter( CommentSuppressionsService.class, "CommentSuppressionsService.getSuppression" );
    // The meter is started before the try block and stopped in finally, so every return path is
    // timed, including the early null returns.
    meter.start();
    try {
      // getSuppressMessage needs an IRuleViolation, so other violation kinds return null before
      // any file is read.
      if( !(violation instanceof IRuleViolation) ) {
        // only rule violations can be suppressed
        return null;
      }
      IRuleViolation ruleViolation = (IRuleViolation)violation;
      IResultLocation location = violation.getResultLocation();
      // This check runs before the duplicate-code branch, so a duplicate violation with no main
      // location is never suppressed, whatever its path elements hold.
      if( location == null ) {
        return null;
      }

      // Create a suppression for the input location
      if( violation instanceof IDupCodeViolation ) {
        // check every path element, create a suppression
        MultiLocationCommentSuppression complexSupp = new MultiLocationCommentSuppression( null );
        // Path elements without a suppression comment are skipped. For example, with 3 elements
        // and a comment only at the second, the result holds one element suppression.
        IPathElement[] aPathElements = ((IDupCodeViolation)violation).getPathElements();
        for( int i = 0, length = aPathElements.length; i < length; i++ ) {
          final IPathElement pathElement = aPathElements[i];
          final IResultLocation pathLocation = pathElement.getLocation();
          String sPathReason = getSuppressionReason( pathLocation, ruleViolation );
          if( sPathReason != null ) {
            complexSupp.addPathElementSuppresion( new CommentSuppression( violation, pathElement, sPathReason ) );
          }
        }
        // An empty result becomes null, so the caller sees the violation as unsuppressed.
        if( !complexSupp.isEmpty() ) {
          return complexSupp;
        }
        else {
          return null;
        }
      }
      else {
        // single location violation
        String sViolationReason = getSuppressionReason( location, ruleViolation );
        if( sViolationReason == null ) {
          return null;
        }
        return new CommentSuppression( violation, sViolationReason );
      }
    }
    finally {
      meter.stop();
    }
  }

  // IDiagnosableService implementation
  @Override
  public Properties getServiceSettings( IParasoftServiceContext context ) {
    // This service has no settings, so diagnostics get an empty Properties object.
    return new Properties();
  }

  @Override
  public String getDiagnosticInfo( IParasoftServiceContext context, VerbosityLevel vLevel ) {
    StringBuilder sb = new StringBuilder();
    // The HashSet lists a computer once even if it owns several extensions; its iteration order is
    // unspecified. Calling the getter also builds the map if it is not built yet.
    Set<ICommentSuppressionsComputer> computers = new HashSet<ICommentSuppressionsComputer>( getFileExtToComputerMap().values() );
    sb.append( "Registered computers:" ).append( IStringConstants.LINE_SEPARATOR );
    for( Iterator<ICommentSuppressionsComputer> iter = computers.iterator(); iter.hasNext(); ) {
      final ICommentSuppressionsComputer comp = iter.next();
      // Each entry reads four spaces, then the class name, then its extensions, and ends with a
      // line separator.
      sb.append( "    " ).append( comp.getClass().getName() );
      String[] asExtensions = comp.getFileExtensions();
      sb.append( UArrays.toString( asExtensions ) );
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  @Override
  public ICommentSuppressions getSuppressions( File file, String sEncoding ) {
    // The file and encoding are passed as the argument pair that computeResult unpacks.
    return _cache.getSuppressions( file, sEncoding );
  }

  @Override
  public ICommentSuppressionsComputer getSuppressionInfoComputer( String fileExtension ) {
    // Without this guard, toLowerCase would throw on a null extension.
    if( fileExtension == null ) {
      Logger.getLogger().warn( "NULL file extension passed to getSuppressionInfoComputer" );
      return null;
    }
    // Map keys are stored lower-cased, so "JAVA" and "java" find the same computer.
    return getFileExtToComputerMap().get( fileExtension.toLowerCase() );
  }

  @Override
  public boolean canSuppress( IViolation violation, File file ) {
    // This is false for files that have no extension or whose extension no computer owns.
    ICommentSuppressionsComputer computer = getCommentSuppresionsComputer( file );
    if( computer == null ) {
      return false;
    }
    return computer.canSuppress( violation );
  }

  /**
   * @return the suppression message found in the source file at the location's start line, or null
   */
  private String getSuppressionReason( IResultLocation location, IRuleViolation ruleViolation ) {
    ITestableInput testableInput = location.getTestableInput();
    File file = TestableInputUtil.getFile( testableInput );
    // Directories, missing files and inputs with no backing file have no comments to read.
    if( (file == null) || !file.isFile() ) {
      return null;
    }
    String sEncoding = TestableInputUtil.getEncoding( testableInput, new FileEncodingHelper( _context ) );
    ICommentSuppressions info = getSuppressions( file, sEncoding );
    if( info == null ) {
      return null;
    }
    int line = location.getSourceRange().getStartLine();
    return info.getSuppressMessage( line, ruleViolation );
  }

  private void initListener() {
    _enginePrefs = PreferencesServiceUtil.getPreferences( IEnginesPreferences.class, _context );
    if( _enginePrefs == null ) {
      Logger.getLogger().error( "Cannot obtain engine preferences, cannot register listener" );
      return;
    }
    _enginePrefs.addPreferencesListener( new EnginePreferencesListener() );
  }

  /**
   * Synchronized so the map is created and filled under the service's lock. The field is assigned
   * before the refresh because refreshSuppressionsComputers writes into it.
   */
  private synchronized Map<String, ICommentSuppressionsComputer> getFileExtToComputerMap() {
    if( _fileExtToComputer == null ) {
      _fileExtToComputer = new HashMap<String, ICommentSuppressionsComputer>();
      refreshSuppressionsComputers( _context );
    }
    return _fileExtToComputer;
  }

  private void refreshSuppressionsComputers( IParasoftServiceContext context ) {
    List<ICommentSuppressionsComputer> computers = ServiceUtil.getServices( ICommentSuppressionsComputer.class, context );
    for( ICommentSuppressionsComputer computer : computers ) {
      // Each computer refreshes its extensions for the context before they are read, so the map
      // reflects current settings.
      computer.refreshFileExtensions( context );
      String[] aFileExtensions = computer.getFileExtensions();
      for( String aFileExtension : aFileExtensions ) {
        String sFileExtension = aFileExtension.toLowerCase();
        // The first computer in the service list to claim an extension keeps it. For example, if A
        // claims "c" and B claims "c" and "h", the map holds c to A and h to B.
        if( !_fileExtToComputer.containsKey( sFileExtension ) ) {
          Logger.getLogger().debug(
              "Adding computer matched with file extension: " + sFileExtension + "to computer cache" );
          _fileExtToComputer.put( sFileExtension, computer );
        }
      }
    }
  }

  private class SuppressionsCache extends FileResultsCache {

    SuppressionsCache() {
      super( 1000 );
    }

    ICommentSuppressions getSuppressions( File file, String sEncoding ) {
      // A null file returns null without touching the cache.
      if( file == null ) {
        return null;
      }
      try {
        return (ICommentSuppressions)getResult( new Object[]{file, sEncoding} );
      }
      catch( RuntimeException rte ) {
        // Runtime exceptions propagate unchanged, while checked ones are logged and treated as "no
        // suppressions".
        throw rte;
      }
      catch( Exception exc ) {
        Logger.getLogger().error( exc );
        return null;
      }
    }

    protected Object computeResult( Object[] args ) throws Exception {
      // Fewer than two arguments means there is no file and encoding pair to unpack.
      if( args == null || args.length <= 1 ) {
        return null;
      }
      File file = (File)args[0];
      String sEncoding = (String)args[1];
      String fileExtension = FileUtil.getExtension( file );
      ICommentSuppressionsComputer computer = getSuppressionInfoComputer( fileExtension );
      if( computer != null ) {
        return computer.getSuppressions( file, sEncoding );
      }
      return null;
    }

  }

  /**
   * A null file or null extension returns null here, which avoids the warning
   * getSuppressionInfoComputer logs for a null extension.
   */
  private ICommentSuppressionsComputer getCommentSuppresionsComputer( File file ) {
    if( file == null ) {
      return null;
    }
    String sFileExtension = FileUtil.getExtension( file );
    ICommentSuppressionsComputer suppressionsComputer = null;
    if( sFileExtension != null ) {
      suppressionsComputer = getSuppressionInfoComputer( sFileExtension );
    }
    return suppressionsComputer;
  }

  /**
   * Listening for changes to engine preferences, triggers the reinitialisation of the computer cache
   * when the enabled engine changes
   */
  private class EnginePreferencesListener implements IPreferencesListener {

    /**
     * Starting from "" lets the constructor's first call record the first enabled engine; that
     * call's return value is ignored.
     */
    private String _enabledEngine = "";

    EnginePreferencesListener() {
      // assign currently enabled engine
      isEngineChanged();
    }

    @Override
    public void preferencesChanged() {
      if( isEngineChanged() ) {
        // enabled different engine, clear cache
        _fileExtToComputer = null;
        Logger.getLogger().debug( "Refresing SubstringComputer cache" );
      }
    }

    /**
     * Function for checking if currently enabled engine is different
     * from the last recorded one
     * @return true if the first enabled engine ID is different from
     * the last recorded one. Returns false otherwise.
     */
    private boolean isEngineChanged() {
      // Without preferences, no change is ever reported.
      if( _enginePrefs == null ) {
        return false;
      }
      // Only the first enabled engine in getEngineIds order is compared. If "A" is recorded and
      // the list now enables B first, B is recorded and true is returned. If no engine is enabled,
      // the result is false and the recorded engine stays.
      List<String> engines = _enginePrefs.getEngineIds();
      for( String engine : engines ) {
        if( _enginePrefs.isEnabled( engine ) ) {
          if( _enabledEngine.equals( engine ) ) {
            return false;
          }
          else {
            _enabledEngine = new String( engine );
            return true;
          }
        }
      }
      return false;
    }

  }

}
