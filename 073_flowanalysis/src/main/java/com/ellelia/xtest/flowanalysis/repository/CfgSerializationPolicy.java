/*
 * Serialization policy decorator that writes method CFGs through a memento and turns mementos back
 * into objects when reading. replaceObject wraps an IMethodCfg in MethodCfgMemento, which
 * optimizes the graph and re-initializes its elements against a storage mapping real elements and
 * exception blocks to placeholder instances. On reading, resolveObject lets the decorated policy
 * resolve first, then restoreObject re-initializes the real elements against the reverse,
 * placeholder-to-real mapping and builds a MethodCfg from them. FakeElementsStorage is the lookup
 * table in both directions; the placeholder classes only provide distinct identities.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.MethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.ROControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.optimized.UOptimizedCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.AbstractFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.api.IMemento;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.SerializationPolicyDecorator;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CfgSerializationPolicy extends SerializationPolicyDecorator
{
  /**
   * Holds a method graph's metadata, its optimized graph, and the placeholder-to-real maps needed
   * to relink elements after reading.
   */
  protected static class MethodCfgMemento implements IMemento
  {
    /** Serialization ID */
    private final static long serialVersionUID = 1;

    private final String _sLanguage;
    private final int _languageVersion;
    private final IModelMethod _method;
    private final MethodParameterScope _scope;
    private final ICfg _cfg;
    /**
     * Keys are placeholders and values are real elements; the placeholders use Object identity for
     * equals and hashCode, so each key is distinct.
     */
    private final Map<IControlFlowElement, IControlFlowElement> _fakeToRealCfesMap = new LinkedHashMap<IControlFlowElement, IControlFlowElement>();
    private final Map<IExceptionBlock, IExceptionBlock> _fakeToRealExceptionBlocks = new LinkedHashMap<IExceptionBlock, IExceptionBlock>();
    /**
     * Copied unchanged into the MethodCfg built by restoreObject.
     */
    private final char _flags;
    private final String _sVersion;

    /**
     * Stores all data from the provided CFG.
     */
    MethodCfgMemento( IMethodCfg methodCfg ) {
      _sLanguage = methodCfg.getLanguage();
      _languageVersion = methodCfg.getLanguageVersion();
      _method = methodCfg.getMethod();
      _scope = methodCfg.getParameterScope();
      // The optimized graph, not the input graph, is the one stored and later relinked;
      // substituteElements casts its elements to ROControlFlowElement, so they are expected to be
      // of that type.
      _cfg = UOptimizedCfg.optimize( methodCfg );
      _flags = methodCfg.getFlags();
      _sVersion = methodCfg.getCfgVersion();

      // replace all graph elements with their faked deserialized copies
      embedFakeCfes( _cfg, _fakeToRealCfesMap, _fakeToRealExceptionBlocks );
    }

    /**
     * Builds a storage from the read-back placeholder-to-real maps and re-initializes every real
     * element with it, so references to placeholders resolve to real elements; the leader and
     * terminals then come from the relinked graph.
     */
    public Object restoreObject()
    {
      FakeElementsStorage storage = new FakeElementsStorage( _fakeToRealCfesMap, _fakeToRealExceptionBlocks );
      substituteElements( _fakeToRealCfesMap.values(), storage );

      return new MethodCfg( _sLanguage, _languageVersion, _method, _scope, _cfg.getLeader(), _cfg.getTerminals(), _flags, _sVersion );
    }

    /**
     * Creates one placeholder per graph element and one per distinct containing exception block,
     * records each pair in both directions, then re-initializes the real elements with the
     * real-to-placeholder storage.
     */
    private static void embedFakeCfes( ICfg cfg, Map<IControlFlowElement, IControlFlowElement> fakeToRealCfesMap, Map<IExceptionBlock, IExceptionBlock> fakeToRealExceptionBlocks )
    {
      // fill up the lists with faked serializable entities
      Map<IControlFlowElement, IControlFlowElement> realToFakeCfesMap = new IdentityHashMap<IControlFlowElement, IControlFlowElement>();
      // Unlike the identity map for elements, blocks are matched with their own equals, so blocks
      // that are equal share one placeholder.
      Map<IExceptionBlock, IExceptionBlock> realToFakeExceptionBlocks = new LinkedHashMap<IExceptionBlock, IExceptionBlock>();

      for ( IControlFlowElement cfe : cfg ) {
        FakeControlFlowElement fakeCfe = new FakeControlFlowElement();
        fakeToRealCfesMap.put( fakeCfe, cfe );
        realToFakeCfesMap.put( cfe, fakeCfe );

        IExceptionBlock exceptionBlock = cfe.getContainingBlock();
        // Only blocks containing some element get a placeholder, and a block reached again through
        // another element reuses its first placeholder; three elements in one block give three
        // element placeholders but one block placeholder.
        if ( exceptionBlock != null && !realToFakeExceptionBlocks.containsKey( exceptionBlock ) ) {
          FakeExceptionBlock fakeExceptionBlock = new FakeExceptionBlock();
          fakeToRealExceptionBlocks.put( fakeExceptionBlock, exceptionBlock );
          realToFakeExceptionBlocks.put( exceptionBlock, fakeExceptionBlock );
        }
      }

      // This storage answers getCFE and getExceptionBlock with the placeholder for each real
      // instance.
      FakeElementsStorage storage = new FakeElementsStorage( realToFakeCfesMap, realToFakeExceptionBlocks );
      substituteElements( realToFakeCfesMap.keySet(), storage );
    }

    /**
     * Each element is initialized with itself as source and the storage supplying substitutes; an
     * element that is not an ROControlFlowElement fails the cast.
     */
    private static void substituteElements( Collection<IControlFlowElement> roCfes, IFAElementsStorage storage )
    {
      Iterator<IControlFlowElement> iterator = roCfes.iterator();
      while ( iterator.hasNext() ) {
        ROControlFlowElement cfe = (ROControlFlowElement)iterator.next();
        cfe.initialize( storage, cfe ); // use storage cfe to substitute immutable object
      }
    }

  }

  /**
   * Only elements and exception blocks are mapped; expressions and scopes pass through unchanged.
   */
  private static class FakeElementsStorage extends AbstractFAElementsStorage
  {

    /**
     * Maps original cfe instance with its counterpart in <code>MethodCfg</code>.
     */
    private final Map<IControlFlowElement, IControlFlowElement> _cfeMap;

    /**
     * Same direction as the element map: a source block maps to its substitute.
     */
    private final Map<IExceptionBlock, IExceptionBlock> _exceptionBlocksMap;

    FakeElementsStorage( Map<IControlFlowElement, IControlFlowElement> cfeMap, Map<IExceptionBlock, IExceptionBlock> exceptionBlocksMap )
    {
      _cfeMap = cfeMap;
      _exceptionBlocksMap = exceptionBlocksMap;
    }

    /**
     * Returns null for an element missing from the map.
     */
    public IControlFlowElement getCFE( IControlFlowElement source )
    {
      return _cfeMap.get( source );
    }

    /**
     * Null passes through for an element outside any block, but a non-null block without a mapping
     * is an error, so every block reached during initialize must have been registered in
     * embedFakeCfes.
     */
    public IExceptionBlock getExceptionBlock( IExceptionBlock source )
    {
      if ( source == null ) {
        return null;
      }
      IExceptionBlock result = _exceptionBlocksMap.get( source );
      if ( result == null ) {
        throw new IllegalStateException( "Exception block is missing for " + source );
      }
      return result;
    }

    public ISimpleExpression[] getSimpleExpressions( ISimpleExpression[] simpleExpressions )
    {
      return simpleExpressions;
    }

    public VariableVisibilityScope getOptimizedScope( VariableVisibilityScope scope )
    {
      return scope;
    }
  }

  /**
   * Control flow element used to replace the real CFE instance during serialization.
   * <p>
   * It allows to remove any references (even the indirect, through e.g. {#link
   * IModelClass}) to the method or other model elements.
   *
   */
  private static class FakeControlFlowElement
  implements IPossibleTerminal
  {

    @SuppressWarnings( "hiding" )
    private static final long serialVersionUID = 1;

    /**
     * Obtains the expressions accessed by this CFE, without any modifications.
     *
     * @return array of expressions accessed
     */
    public ISimpleExpression[] getAccessedValues()
    {
      // Every accessor of this placeholder throws; it serves only as a distinct identity used as a
      // map key and reference target.
      throw new UnsupportedOperationException();
    }

    public IExceptionBlock getContainingBlock()
    {
      throw new UnsupportedOperationException();
    }

    public IMethodCfg getCfg()
    {
      throw new UnsupportedOperationException();
    }

    public long getFlags()
    {
      throw new UnsupportedOperationException();
    }

    public IControlFlowElement[] getPossibleNextFlowElements()
    {
      throw new UnsupportedOperationException();
    }

    public IControlFlowElement[] getPreviousFlowElements()
    {
      throw new UnsupportedOperationException();
    }

    public void setPreviousFlowElements( IControlFlowElement[] aPreviousElements )
    {
      throw new UnsupportedOperationException();

    }

    public SourceLocation getSourceLocation()
    {
      throw new UnsupportedOperationException();
    }

    public int getId()
    {
      throw new UnsupportedOperationException();
    }

    public LoopDescriptor getLoopDescriptor()
    {
      throw new UnsupportedOperationException();
    }

    public void setLoopDescriptor( LoopDescriptor loopDescriptor )
    {
      throw new UnsupportedOperationException();
    }

    public void accept( ICfgElementVisitor visitor )
    {
      throw new UnsupportedOperationException();
    }

    public void processControlFlowElement( ICfgProcessor writer )
    {
      throw new UnsupportedOperationException();
    }

    public void readControlFlowElement( ICfgReadProcessor reader )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals( Object obj )
    {
      // Object identity, so two placeholders are never equal even though they hold no state.
      return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
      return super.hashCode();
    }

    public ISimpleExpression[] getAdditionalAccessedValues()
    {
      throw new UnsupportedOperationException();
    }

    public void setAdditionalAccessedValues( ISimpleExpression[] values )
    {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Exception block used to replace the real instance when only a reference is needed.
   *
   */
  private static class FakeExceptionBlock
  implements IExceptionBlock, Serializable
  {
    @SuppressWarnings( "hiding" )
    private static final long serialVersionUID = 9148044757291362468L;

    public IControlFlowElement getLeader()
    {
      // Like the element placeholder, every accessor throws because only its identity is used.
      throw new UnsupportedOperationException();
    }

    public IPossibleTerminal[] getTerminals()
    {
      throw new UnsupportedOperationException();
    }

    public FlowGraphIterator backwardIterator()
    {
      throw new UnsupportedOperationException();
    }

    public Iterator<IControlFlowElement> iterator()
    {
      throw new UnsupportedOperationException();
    }

    public IExceptionBlock getContainingBlock()
    {
      throw new UnsupportedOperationException();
    }

    public void processCfg( ICfgProcessor processor )
    {
      throw new UnsupportedOperationException();
    }

    public void readCfg( ICfgReadProcessor reader )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals( Object obj )
    {
      // Object identity keeps each block placeholder a separate key in the block maps.
      return super.equals( obj );
    }

    @Override
    public int hashCode()
    {
      return super.hashCode();
    }

  }

  /**
   * Only IMethodCfg instances get a memento; all other objects go to the decorated policy.
   */
  public Object replaceObject( Object obj )
  throws IOException
  {
    // method graphs are written through a memento
    if ( obj instanceof IMethodCfg ) {
      return new MethodCfgMemento( (IMethodCfg)obj );
    }

    return super.replaceObject( obj );
  }

  /**
   * The decorated policy resolves first, then any IMemento it yields, not only MethodCfgMemento,
   * is restored here.
   */
  public Object resolveObject( Object obj )
  throws IOException
  {
    obj = super.resolveObject( obj );
    if ( obj instanceof IMemento ) {
      return ((IMemento)obj).restoreObject();
    }
    return obj;
  }

  /**
   * The decorated language policy handles every object that is not a method graph.
   */
  public CfgSerializationPolicy( ISerializationPolicy languagePolicy )
  {
    super( languagePolicy );
  }
}
