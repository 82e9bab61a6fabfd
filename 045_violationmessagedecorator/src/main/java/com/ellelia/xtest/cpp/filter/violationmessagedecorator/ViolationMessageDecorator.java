/*
 * Rewrites violation messages so they name the type or function in which each violation occurs.
 * During configuration, getConfigurationForSource registers one context data file per source file
 * in a shared static list. Unless incremental analysis finds that data current, it also returns an
 * analyzer option naming that file, and notifyCodeAnalyzerFinished then updates or clears the
 * up-to-date cache. attachProcessor later loads every registered file into the entry manager,
 * empties the list, and wraps the results so each modifiable violation is rewritten as it is
 * iterated. The new text comes from a user format in which ${msg} and the ctx_* variables are
 * resolved.
 */
package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.console.Console;
import com.ellelia.xtest.cpp.util.natives.EdgDemangler;
import com.ellelia.xtest.cpp.util.options.CppOption;
import com.ellelia.xtest.cpp.util.scope.IncludesProcessor;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.variable.VariableResolver;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IModifiableViolation;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ViolationMessageDecorator implements IResultPostProcessorService, ISharedCodeAnalyzerClient {

  /**
   * Static and set only once: after the first isEnabled call, the result is reused for every
   * instance and context, and its warnings are written only that one time.
   */
  private static Boolean _bEnabled = null; // computed on first call of isEnabled
  /**
   * Refreshed from preferences on each enabled attachProcessor call; it decides whether violations
   * with no enclosing region keep their original message.
   */
  private static boolean _bIgnoreEmptyContext = true;
  private static String _sMessageFormat = null;
  /**
   * Shared by all instances. It is filled during configuration and drained by attachProcessor, so
   * a file registered after that call waits for the next one.
   */
  private static final List<File> _files = new ArrayList<>();
  /**
   * Per-instance index; data loaded into it is never removed, so later attachProcessor calls add
   * to it.
   */
  private final ContextDataEntryManager _contextDataEntryManager = new ContextDataEntryManager();

  @SuppressWarnings( "deprecation" )
  @Override
  public List<String> getGlobalConfiguration( ITestConfigurationServiceContext context ) {
    // Returns an empty list when enabled and null when disabled; no global options are added
    // either way.
    return isEnabled( context, Console.getInstance() ) ? new ArrayList<>() :
        null;
  }

  @Override
  public List<String> getConfigurationForSource( ISourceFileScope sourceFile, ITestConfigurationServiceContext context ) {
    if ( ! isEnabled( context, Console.getInstance() ) ) {
      return null;
    }

    File contextDataFile = getContextDataFile( sourceFile, context );
    File iproDataFile = IncludesProcessor.getDataFile( sourceFile, context.getPreferences() );
    // The file is registered even when its data is current, because attachProcessor must still
    // read the existing file.
    synchronized ( _files ) {
      _files.add( contextDataFile );
    }

    String sFileDisplayName = ScopeUtil.getSourceFileDisplayName( sourceFile );
    // When the data is current, returning null adds no analyzer option, so the stored context data
    // file is reused.
    if ( isContextDataUpToDate( sourceFile, iproDataFile, context ) ) {
      Logger.getLogger().debug( "ViolationMessageDecorator: re-using existing context data for: " + sFileDisplayName );
      return null;
    }
    Logger.getLogger().debug( "ViolationMessageDecorator: re-generating context data for: " + sFileDisplayName );

    List<String> configEntries = new ArrayList<>();
    // The option carries the data file path, so regenerated context data ends up where collectData
    // will read it.
    configEntries.add( OPT_CONTEXT_DATA_FILE.getPsrcFormat( contextDataFile ) );
    return configEntries;
  }

  public synchronized boolean isEnabled( ITestConfigurationServiceContext context, IConsole console ) {
    if ( _bEnabled == null ) {
      Properties configuration = context.getPreferences();

      _bEnabled = Boolean.FALSE; // default on error
      // Only a case-insensitive "true" enables the decorator; a missing or different value leaves
      // it off.
      if ( "true".equalsIgnoreCase( configuration.getProperty( _ENABLED_KEY ) ) ) {

        // check pattern
        _sMessageFormat = configuration.getProperty( _MESSAGE_FORMAT_KEY );
        // The format must be non-blank and must contain ${msg}, so the original text has a place
        // in the result. If either check fails, the decorator stays disabled and a warning is
        // written.
        if ( UString.isEmptyStringTrimmed( _sMessageFormat ) ) {
          console.writeln( Messages.WARN_INCORRECT_PATTERN_EMPTY, MessageSeverity.HIGH );
        } else if ( ! _sMessageFormat.contains( _VAR_MSG_PATTERN ) ) {
          console.writeln( Messages.WARN_INCORRECT_PATTERN_NO_ORIG_MSG, MessageSeverity.HIGH );
        } else {
          _bEnabled = true;
        }
      }
    }

    return _bEnabled.booleanValue();
  }


  @Override
  public Iterable<IResult> attachProcessor( Iterable<IResult> input, IResultsServiceContext context, IProgressMonitor monitor ) {
    Iterable<IResult> output = input;
    if ( isEnabled( context, Console.getInstance() ) ) {
      Logger.getLogger().info( "ViolationMessageDecorator - started" );
      // Any value other than a case-insensitive "true" turns this off, while a missing key keeps
      // it on.
      _bIgnoreEmptyContext = Boolean.valueOf(
          context.getPreferences().getProperty( _IGNORE_ENPTY_KEY, "true" ) ).booleanValue();
      long startTime = System.currentTimeMillis();

      // Files are read in registration order, so a later record with the same file, start and end
      // lines replaces an earlier one.
      for ( File file : _files ) {
        _contextDataEntryManager.collectData( file );
      }
      // Clearing the list stops the same files from being read again on the next call.
      _files.clear();
      Logger.getLogger().info( "ViolationMessageDecorator - reading data finished (" + (System.currentTimeMillis() - startTime) + "ms)" );

      // The wrapper does no work yet. Messages change only when the caller iterates it, so the
      // logged finish time excludes decoration.
      output = new ResultsWrapper( input );
      Logger.getLogger().info( "ViolationMessageDecorator - finished (" + (System.currentTimeMillis() - startTime) + "ms)" );
    } else {
      Logger.getLogger().info( "ViolationMessageDecorator disabled (cpptest.violation.message.decorator.enabled=true to enable)" );
    }

    return output;
  }

  public IResultAttributes adapt( IAttributedResult attributedResult ) {
    return null;
  }

  public String getName() {
    return getClass().getName();
  }


  /*
   * Incremental analysis
   */

  private static final String _STORAGE_ID = "com.ellelia.xtest.cpp.context.data";
  private static final String _OUTPUT_FILE_NAME = "context.data";

  /**
   * Judges the data current from the stored cache for this source, keyed by the hex hash of the
   * parsing-problem settings.
   */
  private static boolean isContextDataUpToDate( ISourceFileScope sourceFile, File iproDataFile, ITestConfigurationServiceContext context ) {
    final String incrementalId = Integer.toHexString( IncrementalAnalysisUtil.getHashForParsingProblemSettings( context ) );
    return IncrementalAnalysisUtil.isUpToDate( sourceFile, _STORAGE_ID, _OUTPUT_FILE_NAME, incrementalId, context );
  }

  @Override
  public void notifyCodeAnalyzerFinished( ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context, int exitCode ) {
    final File dataDir = IncrementalAnalysisUtil.getDataDir( sourceFileToAnalyze, _STORAGE_ID, context );
    // The cache is refreshed only when the exit code allows; otherwise it is invalidated so the
    // next run regenerates the data.
    if ( IncrementalAnalysisUtil.shouldUpdateUpToDateCache( exitCode, context ) ) {
      final String incrementalId = Integer.toHexString( IncrementalAnalysisUtil.getHashForParsingProblemSettings( context ) );
      IncrementalAnalysisUtil.updateUpToDateCache( dataDir, IncrementalAnalysisUtil.generateUpToDateId( incrementalId, sourceFileToAnalyze, context ) );
    } else {
      IncrementalAnalysisUtil.invalidateUpToDateCache( dataDir );
    }
  }


  /*
   * Wrapped results
   */
  private class ResultsWrapper implements Iterable<IResult> {

    private final Iterable<IResult> _originalResults;

    ResultsWrapper( Iterable<IResult> originalResults ) {
      _originalResults = originalResults;
    }

    @Override
    public Iterator<IResult> iterator() {
      // Each iteration wraps a fresh iterator over the original results.
      return new ResultsIterator( _originalResults.iterator() );
    }
  }

  /*
   * Wrapped Iterator
   */
  private class ResultsIterator implements Iterator<IResult> {

    private final Iterator<IResult> _originalIterator;

    ResultsIterator( Iterator<IResult> originalIterator ) {
      _originalIterator = originalIterator;
    }

    @Override
    public boolean hasNext() {
      return _originalIterator.hasNext();
    }

    @Override
    public IResult next() {
      IResult nextResult = _originalIterator.next();

      // Only modifiable violations are rewritten and timed; other results pass through unchanged.
      if ( nextResult instanceof IModifiableViolation ) {
        final IPerformanceMeter meter = ProfilerUtil.getProfiler( "ViolationMessageDecorator" )
            .getMeter( ViolationMessageDecorator.class, "ViolationMessageDecorator.calculateMessage" );
        meter.start();
        IModifiableViolation violation = (IModifiableViolation) nextResult;

        String sNewMessage = getDecoratedMessage( violation );
        // A null message means no change, as happens when the context is empty and ignored.
        if ( sNewMessage != null ) {
          violation.setMessage( sNewMessage );
        }
        meter.stop();
      }

      return nextResult;
    }

    @Override
    public void remove() {
      _originalIterator.remove();
    }

    private String getDecoratedMessage( IViolation violation ) {
      VariableResolver resolver = new VariableResolver( null );
      // ${msg} resolves to the violation's current message.
      resolver.addStaticVariable( _VAR_MSG, violation.getMessage() );

      final ContextDataEntry entry = getContextDataEntry( violation.getResultLocation() );

      // With no enclosing region, the method either leaves the message as it is or fills every ctx
      // variable with the global context values.
      if ( entry == null ) {
        if ( _bIgnoreEmptyContext ) {
          return null;
        }

        resolver.addStaticVariable( _VAR_CTX_TYPE, Messages.GLOBAL_CTX_ID );
        resolver.addStaticVariable( _VAR_CTX_MANGLED_NAME, Messages.GLOBAL_CTX_ID );
        // ctx_id is the hex form of a String hashCode, so equal names give equal ids; for example,
        // a name hashing to 255 gives "ff".
        resolver.addStaticVariable( _VAR_CTX_ID, Integer.toHexString( Messages.GLOBAL_CTX_ID.hashCode() ) );
        resolver.addStaticVariable( _VAR_CTX_NAME, Messages.GLOBAL_CTX_NAME );
        resolver.addStaticVariable( _VAR_CTX_DEMANGLED_NAME, Messages.GLOBAL_CTX_NAME );
        resolver.addStaticVariable( _VAR_CTX_DISPLAY_NAME, Messages.GLOBAL_CTX_NAME );
      } else {
        resolver.addStaticVariable( _VAR_CTX_TYPE, entry.sKind );
        resolver.addStaticVariable( _VAR_CTX_MANGLED_NAME, entry.sMangledName );
        resolver.addStaticVariable( _VAR_CTX_ID, Integer.toHexString( entry.sMangledName.hashCode() ) );
        resolver.addStaticVariable( _VAR_CTX_NAME, entry.sName );
        // Demangled names are supplied through calculators instead of being computed here.
        resolver.addDynamicVariable( _VAR_CTX_DEMANGLED_NAME, new VariableResolver.ValueCalculator() {
          @Override
          public String calculateValue( String parameters ) {
            return EdgDemangler.demangleName( entry.sMangledName );
          }
        } );
        resolver.addDynamicVariable( _VAR_CTX_DISPLAY_NAME, new VariableResolver.ValueCalculator() {
          @Override
          public String calculateValue( String parameters ) {
            // TYPE entries carry no display name, so they fall back to the demangled mangled name.
            return entry.sDisplayName != null ? entry.sDisplayName :
                EdgDemangler.demangleName( entry.sMangledName );
          }
        } );
      }

      // Resolves the variables in the configured format; the caller uses any non-null result as
      // the new message.
      return resolver.resolveVariables( _sMessageFormat );
    }

    private ContextDataEntry getContextDataEntry( IResultLocation location ) {
      ITestableInput input = location.getTestableInput();
      ISourceRange sourceRange = location.getSourceRange();
      // Only file inputs with a source range get a context. The lookup uses the absolute path and
      // the range's start line, and the path must match a file name stored from the data file.
      if ( sourceRange != null && input instanceof IFileTestableInput ) {
        return _contextDataEntryManager.getEntry( ((IFileTestableInput) input).getFileLocation().getAbsolutePath(),
            sourceRange.getStartLine() );
      } else {
        return null;
      }
    }
  }

  private static File getContextDataFile( ISourceFileScope input, ITestConfigurationServiceContext context ) {
    File fileDataDir = ConfigurationUtil.getDataStorage( context.getPreferences(),
        _STORAGE_ID, ConfigurationUtil.getSourceFileElementId( input ) );
    // One data file per source element, kept under the decorator's storage id.
    return new File( fileDataDir, _OUTPUT_FILE_NAME );
  }

  /*
   * PREFERENCES
   */

  private static final String _VAR_MSG = "msg";
  /**
   * isEnabled looks for this exact text, ${msg}, in the format.
   */
  private static final String _VAR_MSG_PATTERN = "${" + _VAR_MSG + "}";
  private static final String _VAR_CTX_ID = "ctx_id";
  private static final String _VAR_CTX_DISPLAY_NAME = "ctx_display_name";
  private static final String _VAR_CTX_MANGLED_NAME = "ctx_mangled_name";
  private static final String _VAR_CTX_DEMANGLED_NAME = "ctx_demangled_name";
  private static final String _VAR_CTX_NAME = "ctx_name";
  private static final String _VAR_CTX_TYPE = "ctx_type";

  private static final String _ENABLED_KEY = "cpptest.violation.message.decorator.enabled";
  private static final String _MESSAGE_FORMAT_KEY = "cpptest.violation.message.decorator.format";
  private static final String _IGNORE_ENPTY_KEY = "cpptest.violation.message.decorator.ignore.empty.ctx";


  /**
   * Two renderings of the option, each with a {0} slot for the data file path.
   */
  private static final CppOption OPT_CONTEXT_DATA_FILE = new CppOption( "-violation-context-file={0}",
      "codewizard.violationContextFile {0}" );
}
