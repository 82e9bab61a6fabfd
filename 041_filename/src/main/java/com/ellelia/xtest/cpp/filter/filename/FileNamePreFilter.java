/*
 * Marks scope inputs as rejected when their file location fails the configured include regex or
 * matches the exclude regex. isEnabled reads a preference flag. attachFilter compiles both
 * patterns once from the preferences and returns a lazy iterable whose iterators wrap the source
 * and tag each attributed input as it is visited. No element is dropped from the sequence;
 * rejection is recorded only through ScopeAttributes, using this class's id.
 */
package com.ellelia.xtest.cpp.filter.filename;

import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.IScopeFilter;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.util.Iterator;
import java.util.regex.Pattern;

public class FileNamePreFilter implements IScopeFilter {

  /**
   * <code>TRUE</code> if filter is enabled, <code>FALSE</code> otherwise.
   */
  public static final String ENABLED_KEY = "cpptest.scope.filter.name.enabled";

  /**
   * Exclude patterns.
   */
  public static final String EXCLUDE_KEY = "cpptest.scope.filter.name.exclude";

  /**
   * Include patterns.
   */
  public static final String INCLUDE_KEY = "cpptest.scope.filter.name.include";

  /**
   * <code>TRUE</code> if pattern match is case sensitive, <code>FALSE</code> otherwise.
   */
  public static final String CASESENSITIVE_KEY = "cpptest.scope.filter.name.casesensitive";

  public FileNamePreFilter() {}

  @Override
  public boolean isEnabled( final ITestConfigurationServiceContext context ) {
    final String enabledStr = context.getPreferences().getProperty( ENABLED_KEY );
    // The filter is enabled only when the value equals "true" ignoring case; a missing property or
    // any other text leaves it disabled.
    final boolean enabled = "true".equalsIgnoreCase( enabledStr );
    return enabled;
  }

  @Override
  public String getId() {
    // The fully qualified class name is the id, which the wrapper also passes when it marks inputs
    // as rejected.
    return this.getClass().getName();
  }

  @Override
  public Iterable<ITestableInput> attachFilter( Iterable<ITestableInput> input,
                                                IResultsServiceContext context,
                                                IProgressMonitor progress ) {
    Iterable<ITestableInput> output = input;
    if ( input != null ) {
      final boolean bCaseSensitive = "true".equalsIgnoreCase( context.getPreferences().getProperty( CASESENSITIVE_KEY ) );
      // Matching is case insensitive unless the property is "true"; a flag of 0 keeps default
      // case-sensitive matching.
      final int iFlags = bCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
      // A missing include property gives an empty pattern, and matches() accepts only an empty
      // location with it.
      final Pattern includePattern = Pattern.compile( context.getPreferences().getProperty( INCLUDE_KEY, "" ), iFlags );
      final Pattern excludePattern = Pattern.compile( context.getPreferences().getProperty( EXCLUDE_KEY, "" ), iFlags );

      try {
        // A new wrapper is built on each iterator() call, so every pass over the result re-reads
        // the source and no matching happens until iteration.
        output = new Iterable<ITestableInput>() {
          @Override
          public Iterator<ITestableInput> iterator() {
            return new FileNameFilterWrapper( input.iterator(), includePattern, excludePattern );
          }
        };
      }
      catch( Exception exc ) {
        Logger.getLogger().error( exc );
      }
    }

    return output;
  }

  private class FileNameFilterWrapper implements Iterator<ITestableInput> {
    private final Iterator<ITestableInput> _originalIterator;
    private final Pattern _excludePattern;
    private final Pattern _includePattern;

    FileNameFilterWrapper( Iterator<ITestableInput> originalIterator, Pattern includePattern, Pattern excludePattern ) {
      _originalIterator = originalIterator;
      _includePattern = includePattern;
      _excludePattern = excludePattern;
    }

    @Override
    public boolean hasNext() {
      // Delegates directly because next never skips elements, so the wrapped sequence has as many
      // items as the source.
      return _originalIterator.hasNext();
    }

    @Override
    public ITestableInput next() {
      final ITestableInput next = _originalIterator.next();
      // Only attributed inputs can carry the rejected mark; all other inputs are returned
      // untouched.
      if ( next instanceof IAttributedTestableInput ) {
        final IAttributedTestableInput scopeInput = (IAttributedTestableInput)next;
        final boolean bAccept = isAccepted( next );
        if ( !bAccept ) {
          ScopeAttributes.setRejected( scopeInput, getId() );
        }
      }

      return next;
    }

    @Override
    public void remove() {
      // Removal goes to the source iterator and succeeds only if that iterator supports it.
      _originalIterator.remove();
    }

    private boolean isAccepted( ITestableInput scopeInput ) {
      // If either pattern is absent, the input is accepted without a check.
      if ( _excludePattern == null || _includePattern == null ) {
        return true;
      }

      boolean bAccepted = true;
      // Inputs without a file location are accepted.
      if ( scopeInput instanceof IFileTestableInput ) {
        final IFileTestableInput fileScopeInput = (IFileTestableInput)scopeInput;

        // check include then exclude filters
        final String sFileName = fileScopeInput.getFileLocation().toString();
        // matches() needs the whole location to match, not a substring. For example, ".*\.cpp"
        // accepts "src/a.cpp", but "a\.cpp" rejects it. An input passes only if it matches include
        // and does not match exclude.
        if ( !_includePattern.matcher( sFileName ).matches() ) {
          bAccepted = false;
        }
        else if ( _excludePattern.matcher( sFileName ).matches() ) {
          bAccepted = false;
        }
      }

      return bAccepted;
    }
  }
}
