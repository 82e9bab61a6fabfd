/*
 * Answers exception queries for flow analysis by looking up arrays in four maps that are handed in
 * at construction and only read afterwards. The maps are keyed by exception block, by method call,
 * or by an ObjectTypeKey that pairs a block or a method with a thrown type. Each lookup turns a
 * missing key into a shared empty array instead of null, so callers can iterate the result
 * directly. The method-to-thrown-types multimap and the provider are passed on to the superclass.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.ArrayMultiMap;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Map;

/**
 * In-memory implementation of <code>ExceptionsFinder</code>. It is based
 * on array multiMaps.
 */
public class InMemoryExceptionsFinder extends ExceptionsFinder {

  private static final long serialVersionUID = 1846640183641582028L;

  /**
   * Thrown types recorded for each exception block, as filled in by the builder's scan of
   * enclosing blocks.
   */
  private final Map<IExceptionBlock, IModelGeneralType[]> _block2thrownTypesMap;

  /**
   * Elements that throw a given type inside a given exception block, keyed by the block and type
   * pair.
   */
  private final Map<ObjectTypeKey<IExceptionBlock>, IControlFlowElement[]> _exceptionBlocksGeneratorsMap;

  /**
   * Elements that throw a given type within a given method, keyed by the method and type pair.
   */
  private final Map<ObjectTypeKey<IModelMethod>, IControlFlowElement[]> _methodType2GeneratorsMap;

  /**
   * Types that a method call may throw, as recorded by the builder.
   */
  private final Map<IMethodCall, IModelGeneralType[]> _methodCall2PossibleThrownTypeMap;


  /**
   * Constructor.
   * 
   * @param throwsProvider provider of thrown types
   * @param method2thrownTypesMap mapping from methods to thrown
   *          exceptions
   */
  public InMemoryExceptionsFinder( IThrownTypesProvider throwsProvider,
                                   ArrayMultiMap<IModelMethod, IModelGeneralType> method2thrownTypesMap,
                                   Map<IExceptionBlock, IModelGeneralType[]> block2thrownTypesMap,
                                   Map<ObjectTypeKey<IModelMethod>, IControlFlowElement[]> methodType2GeneratorsMap,
                                   Map<ObjectTypeKey<IExceptionBlock>, IControlFlowElement[]> exceptionBlocksGeneratorsMap,
                                   Map<IMethodCall, IModelGeneralType[]> methodCall2PossibleThrownTypeMap ) {
    // The superclass keeps the provider and the method-to-thrown-types multimap; this class only
    // adds the four lookups below.
    super( throwsProvider, method2thrownTypesMap );
    this._block2thrownTypesMap = block2thrownTypesMap;
    this._methodType2GeneratorsMap = methodType2GeneratorsMap;
    this._exceptionBlocksGeneratorsMap = exceptionBlocksGeneratorsMap;
    this._methodCall2PossibleThrownTypeMap = methodCall2PossibleThrownTypeMap;
  }


  @Override
  synchronized public IControlFlowElement[] getExceptionGenerators( IExceptionBlock exceptionBlock,
                                                                    IModelGeneralType thrownType ) {
    // A fresh key is built for every call, so a hit depends on the key's equals and hashCode
    // matching the key stored by the builder for the same block and type.
    IControlFlowElement[] aResult = _exceptionBlocksGeneratorsMap.get( new ObjectTypeKey<IExceptionBlock>( exceptionBlock,
                                                                                                           thrownType ) );
    // A block with no recorded generator for this type yields the shared empty array rather than
    // null.
    return aResult == null
    ? UControlFlowElement.EMPTY
    : aResult;
  }


  @Override
  synchronized public IControlFlowElement[] getExceptionGenerators( IModelMethod method,
                                                                    IModelGeneralType thrownType ) {
    // Same lookup as for blocks, but keyed by a method and thrown type pair.
    IControlFlowElement[] aResult = _methodType2GeneratorsMap.get( new ObjectTypeKey<IModelMethod>( method, thrownType ) );
    return aResult == null
    ? UControlFlowElement.EMPTY
    : aResult;
  }


  @Override
  public IModelGeneralType[] getPossibleThrownTypes( IMethodCall exitElement ) {
    // Calls with no recorded types get the shared empty type array.
    IModelGeneralType[] aPossibleThrownTypes = _methodCall2PossibleThrownTypeMap.get( exitElement );
    return aPossibleThrownTypes == null
    ? IModelGeneralType.EMPTY
    : aPossibleThrownTypes;
  }


  @Override
  synchronized public IModelGeneralType[] getThrownTypes( IExceptionBlock block ) {
    // Blocks never reached by a scan have no entry and get the shared empty type array.
    IModelGeneralType[] aThrownTypes = _block2thrownTypesMap.get( block );
    return aThrownTypes == null
    ? IModelGeneralType.EMPTY
    : aThrownTypes;
  }

}
