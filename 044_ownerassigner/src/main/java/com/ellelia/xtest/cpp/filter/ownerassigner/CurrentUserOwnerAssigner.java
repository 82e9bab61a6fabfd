package com.ellelia.xtest.cpp.filter.ownerassigner;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IAttributedResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultPostProcessorService;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.attributes.IResultAttributes;

import java.util.Iterator;
import java.util.Properties;

/**
 * Result postprocessing utility class "marking" all imported results with the same owner name (auth attribute), when not set.
 * Owner name is set to current user name (the same user as running CppTest).
 * Enabled by setting the <code>cpptest.result.assign.owner.enabled</code> option to <code>true</code>,
 * unless <code>scope.local</code> is set to <code>false</code>.<br>
 * When enabled and the owner (with attribute: <code>auth</code>) is not set by the importer - a new one is created with the same,
 * current user name for all imported results.<br><br>
 *
 * Use {@link #getName()} to get the name of this filter.
 */
public class CurrentUserOwnerAssigner implements IResultPostProcessorService
{

  public static final String ENABLED_KEY = "cpptest.result.assign.owner.enabled"; //$NON-NLS-1$

  /**
   * {@inheritDoc}
   */
  @Override
  public IResultAttributes adapt( IAttributedResult arg0 )
  {
    // No attributes are adapted; the owner is added only by the iterator below.
    return null;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public String getName()
  {
    return getClass().getName();
  }

  /**
   * {@inheritDoc}
   * When this filter is enabled (see: constants of this class) - all results without an owner are marked with the same owner name.<br> 
   * Note: all other attributes of results are unaffected. 
   */
  @Override
  public Iterable<IResult> attachProcessor( Iterable<IResult> input, IResultsServiceContext context, IProgressMonitor progress )
  {
    // When disabled, the input itself is returned, so results are left untouched.
    Iterable<IResult> output = input;
    final Properties configuration = context.getPreferences();
    final String sOwnerAssignnerEnabledValue = configuration.getProperty(ENABLED_KEY);
    // Both conditions must hold: the option must be "true" in any letter case, and "scope.local"
    // must not be "false"; an absent "scope.local" counts as enabled.
    if( "true".equalsIgnoreCase( sOwnerAssignnerEnabledValue ) //$NON-NLS-1$
        && !"false".equalsIgnoreCase( configuration.getProperty("scope.local") ) ) { //$NON-NLS-1$ //$NON-NLS-2$
      // With a null input, null is returned unwrapped, so callers get back exactly what they
      // passed.
      if( input != null ) {
        // One owner name is read here and shared by every result of this pass.
        final String sOwner = System.getProperty( "user.name" ); //$NON-NLS-1$
        Logger.getLogger().info( "CurrentUserOwnerAssigner - assigned owner: " + sOwner ); //$NON-NLS-1$
        output = new ResultsWrapper( input, sOwner );
      }
    } else {
      Logger.getLogger().info(
          "CurrentUserOwnerAssigner disabled (cpptest.result.assign.owner.enabled=true to enable)"  //$NON-NLS-1$
      );
    }
    return output;
  }
  
  //------------------------------------------------------------------------------------------------------------
  // Wrap-around classes for IResult intercepting
  //
  
  private static class ResultsWrapper implements Iterable<IResult> 
  {
    private final Iterable<IResult> _originalResults;
    private final String            _sOwner;
    
    ResultsWrapper( Iterable<IResult> originalResults, String sOwner ) {
      _originalResults = originalResults;
      _sOwner          = sOwner;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<IResult> iterator() {
      // Each call starts a fresh pass over the wrapped results.
      return new ResultsIterator(_originalResults.iterator(), _sOwner);
    }
  };
  
  private static class ResultsIterator implements Iterator<IResult>
  {
    private final Iterator<IResult> _originalIterator;
    private final String            _sOwner;
    
    ResultsIterator( Iterator<IResult> originalIterator, String sOwner ) {
      _originalIterator = originalIterator;
      _sOwner           = sOwner;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
      return _originalIterator.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResult next() {
      // The owner is assigned lazily, while results are iterated, so only results actually
      // consumed by a caller are changed, and iterating twice is harmless because an already set
      // owner is kept.
      IResult nextResult = _originalIterator.next();
      // Results that do not carry attributes are passed through unchanged.
      if( nextResult instanceof IAttributedResult ) {
        final String sCurrentOwner = ((IAttributedResult)nextResult).getAttribute( "auth" ); //$NON-NLS-1$
        // Only a missing owner is filled in; an owner set by the importer, even an empty one, is
        // never overwritten.
        if( null == sCurrentOwner ) {
          ((IAttributedResult)nextResult).addAttribute( "auth", _sOwner ); //$NON-NLS-1$
        }
      }
      return nextResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
      // Removal is delegated, so it works only if the underlying iterator supports it.
      _originalIterator.remove();
    }    
  }
  
}
