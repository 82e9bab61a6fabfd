/*
 * Filters a stream of results so that, when the enabled preference is "true", a violation whose
 * content hash was already seen is skipped as iteration proceeds. attachProcessor returns a
 * ResultsWrapper, and each of its iterators is a fresh ResultsIterator with its own set of seen
 * hashes, so each pass filters independently. ResultsIterator keeps one result fetched ahead and
 * asks getFilteredResult about each source item, which keys a violation with
 * computeUniqueHashCode. Non-violations, flow analysis violations and violations whose hash cannot
 * be computed pass through unchanged.
 */
package com.ellelia.xtest.cpp.filter.duplicateviolationsremover;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IExecutionViolation;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IThrowable;
import com.ellelia.xtest.results.api.IUnitTestViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The task of this component is to find duplicate violations and remove them, so that each of them is reported
 * only once.
 */
public class DuplicateViolationsRemover implements IResultPostProcessorService
{
  /**
   * Compared case-insensitively with "true"; a missing key or any other value returns the input
   * unchanged.
   */
  public static final String ENABLED_KEY = "cpptest.result.remove.duplicates.enabled";

  /**
   * Read through Boolean.getBoolean each time an iterator is created; when true, each hash is
   * mapped to its source string so that repeats can be logged.
   */
  private static final String _DEBUG_INFO_ON_PROPERTY = "com.ellelia.xtest.cpp.filter.duplicateviolationsremover.DeepDebugLogs";

  @Override
  public String getName()
  {
    return getClass().getName();
  }

  @Override
  public Iterable<IResult> attachProcessor( Iterable<IResult> input, IResultsServiceContext context, IProgressMonitor monitor )
  {
    Iterable<IResult> output = input;
    Properties configuration = context.getPreferences();
    if( "true".equalsIgnoreCase( configuration.getProperty( ENABLED_KEY ) ) ) {
      // With the feature enabled, a null input is still returned as null.
      if( input != null ) {
        output = new ResultsWrapper( input );
      }
    }
    else {
      Logger.getLogger().info( "DuplicateViolationsRemover disabled (" + ENABLED_KEY + "=true to enable)" );
    }
    return output;
  }

  @Override
  public IResultAttributes adapt( IAttributedResult result )
  {
    // Adds no attributes to any result.
    return null;
  }

  private static class ResultsWrapper implements Iterable<IResult>
  {
    private final Iterable<IResult> _originalResults;

    ResultsWrapper( Iterable<IResult> originalResults )
    {
      _originalResults = originalResults;
    }

    @Override
    public Iterator<IResult> iterator()
    {
      return new ResultsIterator( _originalResults.iterator() );
    }
  }

  private static class ResultsIterator implements Iterator<IResult>
  {
    private final Iterator<IResult> _originalIterator;
    /**
     * Lists of Byte are used because List compares by content, whereas a byte[] key would only
     * match the same array instance.
     */
    private final Set<List<Byte>> _uniqueHashCodes = new HashSet<>();
    /**
     * Null when debug is off, which makes computeUniqueHashCode skip its debug logging.
     */
    private final Map<List<Byte>, String> _uniqueHashCodesDebug =
      Boolean.getBoolean( _DEBUG_INFO_ON_PROPERTY ) ? new HashMap<>() : null;
    private boolean _basicDebugInfoPrinted = false;
    private IResult _nextResult = null;

    ResultsIterator( Iterator<IResult> originalIterator )
    {
      _originalIterator = originalIterator;
      // Fetching ahead here makes hasNext correct before the first call to next.
      updateNextResult();
    }

    private void updateNextResult()
    {
      if( _originalIterator.hasNext() ) {
        // The empty body is deliberate: the loop stops at the first kept result or when the source
        // runs out, so a duplicate at the very end leaves _nextResult null and ends iteration.
        while( (_nextResult = getFilteredResult( _originalIterator.next() )) == null
          && _originalIterator.hasNext() ) {
          // the idea is to loop until non-null result
        }
      }
      else {
        _nextResult = null;
      }
    }

    private IResult getFilteredResult( IResult result )
    {
      if( result instanceof IViolation ) {
        if( result instanceof IFlowAnalysisViolation ) {
          // flow analysis violations are not checked for duplication
          return result;
        }
        // Reached only for violations here, so the location-based parts of the key always apply.
        List<Byte> hashCode = computeUniqueHashCode( result, _uniqueHashCodesDebug );
        if( hashCode == null ) {
          Logger.getLogger().info(
            "DuplicateViolationsRemover cannot calculate unique hash code of violation, " +
            "it will not be checked for duplication." );
          return result;
        }
        // The first occurrence of a hash is kept and later equal ones are dropped; the notice
        // below is logged at most once per iterator.
        if( _uniqueHashCodes.contains( hashCode ) ) {
          if( !_basicDebugInfoPrinted ) {
            Logger.getLogger().info(
              DuplicateViolationsRemover.class.getName() + " is removing some duplicated violations" );
            Logger.getLogger().info(
              "to enable debug info about duplicated violations set Java property: " +
              _DEBUG_INFO_ON_PROPERTY + "=true" );
            _basicDebugInfoPrinted = true;
          }
          // Null tells updateNextResult to skip this item and fetch another.
          return null;
        }
        else {
          _uniqueHashCodes.add( hashCode );
        }
      }
      return result;
    }

    @Override
    public boolean hasNext()
    {
      return _nextResult != null;
    }

    @Override
    public IResult next()
    {
      // Once the source is exhausted, this returns null instead of throwing.
      IResult currentResult = _nextResult;
      updateNextResult();
      return currentResult;
    }

    @Override
    public void remove()
    {
      _originalIterator.remove();
    }
  }

  private static List<Byte> computeUniqueHashCode( IResult result, Map<List<Byte>, String> uniqueHashCodesDebug )
  {
    StringBuilder builder = new StringBuilder();
    builder.append( result.getMessage() );
    if( result instanceof IViolation ) {
      IResultLocation location = ((IViolation)result).getResultLocation();

      ITestableInput testable = location.getTestableInput();
      // File, line and offset are added only for file-based inputs, so other inputs are keyed
      // without a position.
      if( testable instanceof IFileTestableInput ) {
        builder.append( '_' ).append( ((IFileTestableInput)testable).getFileLocation() );
        builder.append( '_' ).append( location.getSourceRange().getStartLine() );
        builder.append( '_' ).append( location.getSourceRange().getStartLineOffset() );
      }

      if( result instanceof IRuleViolation ) {
        builder.append( '_' ).append( ((IRuleViolation)result).getRuleId() );
      }

      if( result instanceof IExecutionViolation ) {
        builder.append( '_' ).append( ((IExecutionViolation)result).getCategoryId() );
        builder.append( '_' ).append( ((IExecutionViolation)result).getTestId() );
        builder.append( '_' ).append( ((IExecutionViolation)result).getTestCaseId() );
      }

      if( result instanceof IUnitTestViolation ) {
        IUnitTestViolation utViolation = (IUnitTestViolation)result;
        IThrowable throwable = utViolation.getThrowable();
        if( throwable != null ) {
          // A null or empty array adds nothing, and null elements are skipped, so stack traces
          // differing only in null entries collide.
          IPathElement[] elements = throwable.getElements();
          if( elements != null && elements.length > 0 ) {
            for( IPathElement element : elements ) {
              if( element != null ) {
                builder.append( '_' ).append( element.getDescription() );
              }
            }
          }
        }
      }
    }

    List<Byte> byteList = null;
    String code = builder.toString();
    try {
      // A new digest per call avoids shared state; SHA-1 yields 20 bytes, which become the
      // 20-element key.
      MessageDigest crypt = MessageDigest.getInstance( "SHA-1" );
      crypt.reset();
      crypt.update( code.getBytes( StandardCharsets.UTF_8 ) );
      byte[] hashBytes = crypt.digest();

      byteList = new ArrayList<Byte>();
      for( byte b : hashBytes ) {
        byteList.add( b );
      }
    }
    catch( NoSuchAlgorithmException e ) {
      // byteList stays null, and the caller then passes the violation through unchecked.
      Logger.getLogger().error( e );
    }

    if( uniqueHashCodesDebug != null && byteList != null ) {
      // put returns the earlier string for the same hash; non-null means this key repeats, so both
      // source strings are logged.
      String previous = uniqueHashCodesDebug.put( byteList, code );
      if( previous != null ) {
        Logger.getLogger().debug( "Duplicate violations original: " + previous + " ; hash: " + byteList );
        Logger.getLogger().debug( "Duplicate violations removed: " + code + " ; hash: " + byteList );
      }
    }

    return byteList;
  }
}
