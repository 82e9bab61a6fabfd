/*
 * Decides whether a violation is suppressed by a comment in its source file. getSuppression takes
 * the violation's rule id and checks one or more locations: the violation's own location, or each
 * path element of a duplicate-code violation. For each location, getSuppressionReason reads the
 * file's suppressions through a cache keyed by file and encoding. On a cache miss, a computer is
 * chosen by lowercased file extension and parses the file. The extension-to-computer map is built
 * lazily from registered services, and a preferences listener drops it when the first enabled
 * engine changes, so the next lookup rebuilds it.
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
import com.ellelia.xtest.common.text.UString;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class CommentSuppressionsService implements ICommentSuppressionsService, IDiagnosableService {

  private final IParasoftServiceContext   _context;
  private final SuppressionsCache _cache = new SuppressionsCache();
  /**
   * Built lazily by getFileExtToComputerMap with lowercased extensions as keys;
   * EnginePreferencesListener sets it to null to force a rebuild on the next lookup.
   */
  private Map<String, ICommentSuppressionsComputer> _fileExtToComputer = null;
  /**
   * Read by the listener for engine ids and enabled flags; it stays null if preferences could not
   * be obtained, and then no listener is registered.
   */
  private IEnginesPreferences _enginePrefs = null;

  
  public CommentSuppressionsService( IParasoftServiceContext context ) {
    _context = context;
    // The listener is registered during construction, so the first enabled engine is recorded
    // before any lookup happens.
    initListener();
  }
  
  public String getType() {
    return "comment";
  }
  
  public String getLabel() {
    return Messages.SUPPRESS_IN_SOURCE_CODE_LABEL;
  }
  
  @SuppressWarnings("deprecation")
  public ISuppression getSuppression( IViolation violation ) {
    PerformanceMeter meter = SuppressionsProfiler.getMeter( CommentSuppressionsService.class, 
        "CommentSuppressionsManager.getSuppression" ); //$NON-NLS-1$
    meter.start();

    try {
      String sRule = CommentSuppressionsService.getRuleId( violation );
      // Only an IRuleViolation carries a rule id; any other violation, or one with an empty id, is
      // never suppressed by comment.
      if( UString.isEmpty( sRule ) ) {
        return null;
      }

      IResultLocation location = violation.getResultLocation();
      // Null means not suppressed, while an empty string means suppressed without a message, so
      // the check below is against null rather than emptiness.
      String sViolationReason = getSuppressionReason( location, sRule );
      
      CommentSuppression violationSuppression = null;
      if (sViolationReason != null) {
        violationSuppression = new CommentSuppression( violation, sViolationReason );
      }
      
      // For duplicate-code violations the result comes from the path elements: each element whose
      // start line carries a suppression for the rule adds one entry. Example: three path elements
      // with a suppression comment only on the second give one entry; none give null.
      if( violation instanceof IDupCodeViolation ) {
        MultiLocationCommentSuppression complexSupp = new MultiLocationCommentSuppression( null );

        IPathElement[] aPathElements = ( ( IDupCodeViolation )violation ).getPathElements();
        for( IPathElement pathElement : aPathElements ) {
          IResultLocation pathLocation = pathElement.getLocation();
          String sPathReason = getSuppressionReason( pathLocation, sRule );
          if (sPathReason != null) {
            complexSupp.addPathElementSuppresion( new CommentSuppression( violation, pathElement, sPathReason ) );
          }
        }
        
        if (complexSupp.isEmpty())
          return null;
        
        return complexSupp;
      } else {
        return violationSuppression;
      }      
    } finally {
      // Stopped in finally so the meter is closed on every exit, including the early null returns
      // and thrown exceptions.
      meter.stop();
    }
  }
  
  public Properties getServiceSettings(IParasoftServiceContext context) {
    return new Properties();
  }
  
  public String getDiagnosticInfo(IParasoftServiceContext context, VerbosityLevel level) {
    StringBuilder sb = new StringBuilder();
    // Collected into a set because a computer is mapped once per extension it claims but should be
    // listed once; this call also builds the map if it does not exist yet.
    Set<ICommentSuppressionsComputer> computers = new HashSet<>(getFileExtToComputerMap().values());
    sb.append("Registered computers:").append(IStringConstants.LINE_SEPARATOR);
    for (ICommentSuppressionsComputer comp : computers) {
      sb.append("    ").append(comp.getClass().getName());
      String[] asExtensions = comp.getFileExtensions();
      sb.append(UArrays.toString(asExtensions));
      sb.append(IStringConstants.LINE_SEPARATOR);
    }
    return sb.toString();
  }
  
  /**
   * Served from the cache, which computes the result on the first request for a given file and
   * encoding pair.
   */
  public ICommentSuppressions getSuppressions( File file, String sEncoding ) {    
    return _cache.getSuppressions( file, sEncoding );
  }
  
  public ICommentSuppressionsComputer getSuppressionInfoComputer( String sFileExtension ) {
    if( sFileExtension == null ) {
      Logger.getLogger().warn("NULL file extension passed to getSuppressionInfoComputer"); //$NON-NLS-1$
      return null;
    } else {
      // Lowercased to match the map keys, so an extension such as JAVA finds the computer
      // registered for java.
      return getFileExtToComputerMap().get( sFileExtension.toLowerCase() );
    }
  }
  
  public boolean canSuppress( IViolation violation, File file ) {
    ICommentSuppressionsComputer computer = getCommentSuppresionsComputer( file );
    if (computer == null ) {
      return false;
    }
    // False when no computer handles the file's extension, which includes files with no extension
    // and a null file.
    return computer.canSuppress( violation );
  }

  
  
  private String getSuppressionReason( IResultLocation location, String sRuleId ) {
    // Returns null when the input is not an existing regular file, when no suppressions were
    // computed for it, or when the rule is not suppressed on the start line. Otherwise it returns
    // the message, or an empty string if there is none.
    ITestableInput testableInput = location.getTestableInput();
    File file = TestableInputUtil.getFile( testableInput );

    if( file != null && file.isFile() ) {
      // The encoding is part of the cache key, so the same file read in two encodings is parsed
      // and cached twice.
      String sEncoding = TestableInputUtil.getEncoding( testableInput, new FileEncodingHelper( _context ) );
      ICommentSuppressions info = getSuppressions( file, sEncoding );
      if( info == null ) {
        return null;
      }
        
      // Only the start line is consulted, so a comment aimed at a later line of a multi-line
      // violation does not suppress it.
      int line = location.getSourceRange().getStartLine(); // we concentrate only on start line here
      if( !info.isRuleSupressed( line, sRuleId ) ) {
        return null;
      }
        
      String sMessage = info.getSuppressMessage( line, sRuleId );
      if( sMessage == null ) {
        sMessage = ""; //$NON-NLS-1$
      }
      return sMessage;
    } else {
      return null;
    }
  }
    
  private void initListener() {
    _enginePrefs = PreferencesServiceUtil.getPreferences( IEnginesPreferences.class, _context );
    if (_enginePrefs == null)
    {
      Logger.getLogger().error("Cannot obtain engine preferences, cannot register listener"); //$NON-NLS-1$
      return;
    } //if (_enginePrefs == null)
    
    _enginePrefs.addPreferencesListener( new EnginePreferencesListener() );
  }
  
  /**
   * Synchronized so concurrent first lookups build the map once; the empty map is assigned before
   * the refresh because refreshSuppressionsComputers fills the field directly.
   */
  private synchronized Map<String, ICommentSuppressionsComputer> getFileExtToComputerMap()
  {
    if (_fileExtToComputer == null)
    {
      _fileExtToComputer = new HashMap<String, ICommentSuppressionsComputer>();
      refreshSuppressionsComputers(_context);
    } //if (_fileExtToComputer == null)
    
    return _fileExtToComputer;
  }
  
  private void refreshSuppressionsComputers(IParasoftServiceContext context)
  {
    List<ICommentSuppressionsComputer> computers = ServiceUtil.getServices( ICommentSuppressionsComputer.class, context);
    for (ICommentSuppressionsComputer computer : computers)
    {
      // Each computer refreshes its extensions before they are read, on every rebuild of the map.
      computer.refreshFileExtensions(context);
      
      for (String sFileExtension : computer.getFileExtensions())
      {
        sFileExtension = sFileExtension.toLowerCase();
        // The first computer in service order keeps an extension: if two computers both claim cpp,
        // the later one is ignored for it.
        if (!_fileExtToComputer.containsKey(sFileExtension))
        {
          Logger.getLogger().debug("Adding computer matched with file extension: " + sFileExtension + //$NON-NLS-1$ 
              "to computer cache");  //$NON-NLS-1$
          _fileExtToComputer.put(sFileExtension, computer);
        } 
          
      } //for (String sFileExtension : computer.getFileExtensions())
      
    } //for (ICommentSuppressionsComputer computer : computers)
  }
 
  private static String getRuleId( IViolation violation ) {
    String ruleId = null;
    if( violation instanceof IRuleViolation ) {
      ruleId = (( IRuleViolation )violation).getRuleId();
    }
    return ruleId;
  }

  
  // inner class
  
  private class SuppressionsCache extends FileResultsCache {

    SuppressionsCache() {
      super( 1000 );
    }

    ICommentSuppressions getSuppressions( File file, String sEncoding ) {
      if( file == null ) {
        return null;
      }
      // Runtime exceptions propagate unchanged; checked exceptions from computing are logged and
      // reported as no suppressions.
      try {
        return ( ICommentSuppressions )getResult( new Object[] { file, sEncoding } );
      }
      catch( RuntimeException re ) {
        throw re;
      }
      catch( Exception exc ) {
        Logger.getLogger().error( exc );
        return null;
      }
    }

    @Override
    protected Object computeResult( Object[] args ) throws Exception {
      // Expects the file and encoding pair built by getSuppressions; anything shorter yields null.
      if( args == null || args.length <= 1 ) {
        return null;
      }
      File file = ( File )args[ 0 ];
      String sEncoding = ( String )args[ 1 ];
      String fileExtension = FileUtil.getExtension( file );

      // A file whose extension has no registered computer yields null, which getSuppressionReason
      // treats as not suppressed.
      ICommentSuppressionsComputer computer = getSuppressionInfoComputer( fileExtension );
      if( computer != null ) {
        return computer.getSuppressions( file, sEncoding );
      } else {
        return null;
      }
    }

  }
  
   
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

  private class EnginePreferencesListener implements IPreferencesListener
  {
    /**
     * Id of the first enabled engine seen at the last check; it starts empty so the constructor's
     * check records the current engine.
     */
    private String _enabledEngine = ""; //$NON-NLS-1$

    EnginePreferencesListener() {
      // Primes the recorded engine so that registering the listener is not counted as a change.
      isEngineChanged();
    }
    
    @Override
    public void preferencesChanged()
    {
      if (isEngineChanged())
      {
        // Dropping the map makes the next getFileExtToComputerMap call rebuild it from the
        // registered services.
        _fileExtToComputer = null;
        Logger.getLogger().debug("Refresing SubstringComputer cache "); //$NON-NLS-1$
      } //if (isEngineChanged())
    }
    
    /**
     * Looks only at the first enabled engine in getEngineIds order. Example: with engines a and b
     * and only b enabled, b is recorded; enabling a later makes a the first enabled engine, which
     * differs from b, so this returns true. With no engine enabled it returns false and keeps the
     * old id.
     */
    private boolean isEngineChanged()
    {
      if ( CommentSuppressionsService.this._enginePrefs == null )
      {
        return false;
      }

      List<String> engines = CommentSuppressionsService.this._enginePrefs.getEngineIds();
      for ( String engine : engines )
      {
        if ( CommentSuppressionsService.this._enginePrefs.isEnabled( engine ) == false )
        {
          continue;
        }

        if ( _enabledEngine.equals( engine ) == true )
        {
          return false;
        }

        _enabledEngine = new String( engine );
        return true;
      }

      return false;
    }
  }  

}
