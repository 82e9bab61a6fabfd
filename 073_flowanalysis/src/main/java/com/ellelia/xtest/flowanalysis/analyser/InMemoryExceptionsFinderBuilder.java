/*
 * Gathers exception data into four ArrayMultiMaps while the base builder reports throwers, then
 * getResult wraps them in an InMemoryExceptionsFinder. For each thrower, scanAndRemoveCaughtTypes
 * walks outward through the enclosing exception blocks. At each block it records the thrown types
 * and the original thrower, drops the types a try block catches, and moves on to the next
 * enclosing block. dumpPreanalysisData writes every map, turning the composite keys into Pairs
 * first.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.ArrayMultiMap;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.util.ExceptionsUtil;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory impelementation of the {@link ExceptionsFinderBuilder}. It is
 * based on the {@link ArrayMultiMap}.
 */
public class InMemoryExceptionsFinderBuilder extends ExceptionsFinderBuilder {

  /**
   * Accumulates thrown types per exception block; a block reached by several throwers collects the
   * types from each.
   */
  private final ArrayMultiMap<IExceptionBlock, IModelGeneralType> _block2thrownTypesMap = new ArrayMultiMap<IExceptionBlock, IModelGeneralType>( IModelGeneralType.class );

  /**
   * Original throwers per exception block and thrown type pair; read back by the finder's
   * block-based getExceptionGenerators.
   */
  private final ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<IExceptionBlock>, IControlFlowElement> _hExceptionBlocksGeneratorsMap = new ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<IExceptionBlock>, IControlFlowElement>( IControlFlowElement.class );

  private final ArrayMultiMap<IMethodCall, IModelGeneralType> _methodCall2PossibleThrownTypeMap = new ArrayMultiMap<IMethodCall, IModelGeneralType>( IModelGeneralType.class );

  private final ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<IModelMethod>, IControlFlowElement> _methodType2GeneratorsMap = new ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<IModelMethod>, IControlFlowElement>( IControlFlowElement.class );


  /**
   * Constructor.
   */
  public InMemoryExceptionsFinderBuilder( IThrownTypesProvider throwsProvider ) {
    super( throwsProvider );
  }


  @Override
  protected void addPossibleThrownType( IMethodCall methodCall, IModelGeneralType caughtType ) {
    _methodCall2PossibleThrownTypeMap.add( methodCall, caughtType );
  }


  @Override
  protected void addThrower( IModelMethod method,
                             IModelGeneralType thrownType,
                             IControlFlowElement thrower ) {
    // A thrower is appended under its method and type key, so repeated calls for the same pair
    // extend one array.
    _methodType2GeneratorsMap.add( new ExceptionsFinder.ObjectTypeKey<IModelMethod>( method, thrownType ), thrower );
  }


  @Override
  public ExceptionsFinder getResult() {
    // The finder is given these multimap instances themselves, not copies, because its constructor
    // only assigns them.
    return new InMemoryExceptionsFinder( getThrownTypesProvider(),
                                         getMethod2thrownTypesMap(),
                                         _block2thrownTypesMap,
                                         _methodType2GeneratorsMap,
                                         _hExceptionBlocksGeneratorsMap,
                                         _methodCall2PossibleThrownTypeMap );
  }


  @Override
  protected Collection<IModelGeneralType> getSetOfThrownTypes( IExceptionBlock block ) {
    // The multimap returns an array or null; null means no scan has recorded anything for this
    // block yet.
    IModelGeneralType[] thrownTypes = _block2thrownTypesMap.get( block );
    if( thrownTypes == null ) {
      return Collections.emptyList();
    } else {
      // Arrays.asList gives a fixed-size view over the stored array, so callers cannot add or
      // remove elements through it.
      return Arrays.asList( thrownTypes );
    }
  }


  @Override
  protected void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower,
                                           IControlFlowElement originalThrower,
                                           Collection<IModelGeneralType> thrownTypes ) {
    IExceptionBlock exceptionBlock = thrower.getContainingBlock();

    // This stops the outward walk, either at the outermost block (no container) or once no
    // uncaught types remain.
    if( exceptionBlock == null || thrownTypes.size() == 0 ) {
      return;
    }

    // Types are recorded before any removal, so the block that catches a type still lists it as
    // thrown inside it.
    _block2thrownTypesMap.addAll( exceptionBlock, thrownTypes );
    for( IModelGeneralType type : thrownTypes ) {
      // The original thrower, not the current nested block, is stored as the generator, so outer
      // blocks point back to the real throwing element.
      _hExceptionBlocksGeneratorsMap.add( new ExceptionsFinder.ObjectTypeKey<IExceptionBlock>( exceptionBlock, type ),
                                          originalThrower );
    }

    if( exceptionBlock instanceof ITryBlock ) {
      // This call gets the same collection that the next level reads. If it removes a caught type,
      // that type is not passed further out. For example, with IOException caught by the inner
      // try, the outer level sees an empty collection and returns.
      ExceptionsUtil.removeCaughtTypes( (ITryBlock)exceptionBlock, thrownTypes, ExceptionsUtil.DUMMY_CAUGHT_TYPE_LISTENER );
    }

    // The walk recurses with the current block as the thrower, so its own containing block is
    // processed next with whatever types remain.
    scanAndRemoveCaughtTypes( exceptionBlock, originalThrower, thrownTypes );

  }


  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    super.dumpPreanalysisData( dumper );
    dumper.sortAndDumpMap( this._block2thrownTypesMap, "Block_to_thrown_types_map" );
    dumper.sortAndDumpMap( this._methodCall2PossibleThrownTypeMap,
                       "Method_call_to_possible_thrown_type_map" );

    // Composite keys are copied into Pairs of object and type so the dumper can sort and print
    // them.
    Map<Pair<IExceptionBlock, IModelGeneralType>, IControlFlowElement[]> exceptionBlocksGeneratorsMap = new HashMap<Pair<IExceptionBlock, IModelGeneralType>, IControlFlowElement[]>();
    for( Map.Entry<ExceptionsFinder.ObjectTypeKey<IExceptionBlock>, IControlFlowElement[]> entry : this._hExceptionBlocksGeneratorsMap.entrySet() ) {
      exceptionBlocksGeneratorsMap.put( new Pair<IExceptionBlock, IModelGeneralType>( entry.getKey()
        .getObject(), entry.getKey().getType() ), entry.getValue() );
    }
    dumper.sortAndDumpMap( exceptionBlocksGeneratorsMap, "Exception_blocks_generators_map" );

    Map<Pair<IModelMethod, IModelGeneralType>, IControlFlowElement[]> methodType2GeneratorsMap = new HashMap<Pair<IModelMethod, IModelGeneralType>, IControlFlowElement[]>();
    for( Map.Entry<ExceptionsFinder.ObjectTypeKey<IModelMethod>, IControlFlowElement[]> entry : this._methodType2GeneratorsMap.entrySet() ) {
      methodType2GeneratorsMap.put( new Pair<IModelMethod, IModelGeneralType>( entry.getKey()
        .getObject(), entry.getKey().getType() ), entry.getValue() );
    }
    dumper.sortAndDumpMap( methodType2GeneratorsMap, "Method_type_to_generators_map" );
    // This closes the dump section after the superclass data and all four maps have been written.
    dumper.endDumpingAnalyser();
  }

}
