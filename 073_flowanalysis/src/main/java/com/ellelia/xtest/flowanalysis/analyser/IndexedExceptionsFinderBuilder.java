/*
 * Fills four array-valued multi-maps while the base builder scans each method, then wraps them in
 * an IndexedExceptionsFinder. addThrower and addPossibleThrownType record direct facts.
 * scanAndRemoveCaughtTypes walks from a throwing element outward through its enclosing exception
 * blocks. At each block it records which types pass through and which original element produced
 * them, then narrows the type set at try blocks before moving outward. getResult hands the same
 * map objects to the finder. dumpPreanalysisData writes all four maps for inspection.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.collections.ArrayMultiMap;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.analyser.ExceptionsFinder.ObjectTypeKey;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.repository.CfeIdentifier;
import com.ellelia.xtest.flowanalysis.repository.ExceptionBlockIdentifier;
import com.ellelia.xtest.flowanalysis.util.ExceptionsUtil;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IndexedExceptionsFinderBuilder extends ExceptionsFinderBuilder {

  /**
   * Java has no class literal for a parameterised type, so the raw CfeIdentifier class is cast
   * through a raw Class. This lets the maps below be typed by CfeIdentifier<IControlFlowElement>.
   */
  private static final Class<CfeIdentifier<IControlFlowElement>> _CFE_IDENTIFIER_CLASS = (Class)CfeIdentifier.class;

  /**
   * Mapa Blok wyjątków → rzucane typy.<br>
   * Zawiera dane tylko dla tych bloków, które rzucają wyjątki.
   */
  private final ArrayMultiMap<ExceptionBlockIdentifier, IModelGeneralType> _block2thrownTypesMap = new ArrayMultiMap<ExceptionBlockIdentifier, IModelGeneralType>(
      IModelGeneralType.class );

  /**
   * Mapa [blok wyjątków, typ wyjątku] → elementy, które generują ten wyjątek w tym bloku.<br>
   * Mapa przyjmuje klucze {@link ExceptionsFinder.ObjectTypeKey}.
   */
  private final ArrayMultiMap<ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>> _exceptionBlocksGeneratorsMap = new ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>>(
      _CFE_IDENTIFIER_CLASS );

  /** Mapa wywołanie metody na typy, które ta metoda może rzucić */
  private final ArrayMultiMap<CfeIdentifier<IMethodCall>, IModelGeneralType> _methodCall2PossibleThrownTypeMap = new ArrayMultiMap<CfeIdentifier<IMethodCall>, IModelGeneralType>(
      IModelGeneralType.class );

  /**
   * Mapa [metoda, typ wyjątku] → elementy metody, które rzucają ten wyjątek.<br>
   * Mapa przyjmuje klucze {@link ExceptionsFinder.ObjectTypeKey}.
   */
  private final ArrayMultiMap<ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>> _methodType2GeneratorsMap = new ArrayMultiMap<ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>>(
      _CFE_IDENTIFIER_CLASS );

  /**
   * Constructor.
   * 
   * @param throwsProvider thrown types provider
   */
  public IndexedExceptionsFinderBuilder( IThrownTypesProvider throwsProvider ) {
    super( throwsProvider );
  }

  @Override
  protected void addPossibleThrownType( IMethodCall methodCall, IModelGeneralType thrownType ) {
    // Each recorded type is appended under the call's identifier, so a call can collect several
    // types.
    _methodCall2PossibleThrownTypeMap.add( CfeIdentifier.get( methodCall ), thrownType );
  }

  @Override
  protected void addThrower( IModelMethod method, IModelGeneralType thrownType, IControlFlowElement thrower ) {
    // The key combines method and type, so one element that throws two types is listed under two
    // keys.
    _methodType2GeneratorsMap.add( new ObjectTypeKey<IModelMethod>( method, thrownType ),
        CfeIdentifier.get( thrower ) );
  }

  @Override
  public ExceptionsFinder getResult() {
    // No copies are made: the finder reads the very multi-maps held here, together with the base
    // class's method map and provider.
    return new IndexedExceptionsFinder( getThrownTypesProvider(), getMethod2thrownTypesMap(),
        _block2thrownTypesMap, _methodType2GeneratorsMap, _exceptionBlocksGeneratorsMap,
        _methodCall2PossibleThrownTypeMap );
  }

  @Override
  protected Collection<IModelGeneralType> getSetOfThrownTypes( IExceptionBlock block ) {
    // The answer reflects only what has been recorded for the block so far. A non-null result is a
    // fixed-size list backed by the stored array.
    IModelGeneralType[] thrown = _block2thrownTypesMap.get( new ExceptionBlockIdentifier( block ) );
    if( thrown == null ) {
      return Collections.emptyList();
    }
    return Arrays.asList( thrown );
  }

  /**
   * Walks outward one enclosing block per call. thrower is the element at the current level,
   * originalThrower is the element that first threw, and thrownTypes is the caller's own
   * collection, carried along rather than copied.
   */
  private void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower, IControlFlowElement originalThrower,
      CfeIdentifier<IControlFlowElement> originalThrowerIdentifier, Collection<IModelGeneralType> thrownTypes ) {

    final IExceptionBlock exceptionBlock = thrower.getContainingBlock();
    // Recursion ends here, at an element with no containing block or once no types remain.
    if( exceptionBlock == null || thrownTypes.size() == 0 ) {
      return;
    }

    ExceptionBlockIdentifier blockIdentifier = null;
    // If the block cannot be identified, a warning is logged and the walk stops, so neither this
    // block nor any outer block records anything.
    try {
      blockIdentifier = new ExceptionBlockIdentifier( exceptionBlock );
    }
    catch( Exception e ) {
      Logger.INSTANCE.warn( e );
      return;
    }

    // The types are recorded before try-block narrowing below, so a try block is credited with
    // every type thrown inside it, including ones it may catch.
    _block2thrownTypesMap.addAll( blockIdentifier, thrownTypes );

    // The original thrower's identifier is computed once, on the first level, and then passed down
    // so outer levels reuse it.
    if( originalThrowerIdentifier == null ) {
      originalThrowerIdentifier = CfeIdentifier.get( originalThrower );
    }

    for( IModelGeneralType type : thrownTypes ) {
      _exceptionBlocksGeneratorsMap.add( new ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>(
          blockIdentifier, type ), originalThrowerIdentifier );
    }

    // Only try blocks are narrowed. thrownTypes is handed to ExceptionsUtil.removeCaughtTypes, and
    // whatever that call leaves in the collection is what the enclosing block receives next.
    if( exceptionBlock instanceof ITryBlock ) {
      ExceptionsUtil.removeCaughtTypes( (ITryBlock)exceptionBlock, thrownTypes,
          ExceptionsUtil.DUMMY_CAUGHT_TYPE_LISTENER );
    }

    // The block itself now acts as the thrower, so the next step starts from the block that
    // contains it.
    scanAndRemoveCaughtTypes( exceptionBlock, originalThrower, originalThrowerIdentifier, thrownTypes );
  }

  @Override
  protected void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower, IControlFlowElement originalThrower,
      Collection<IModelGeneralType> thrownTypes ) {
    // Entry point from the base builder. A null identifier makes the private overload compute it
    // from originalThrower on the first level.
    scanAndRemoveCaughtTypes( thrower, originalThrower, null, thrownTypes );
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    super.dumpPreanalysisData( dumper );

    dumper.sortAndDumpMap( _block2thrownTypesMap, "Block_to_thrown_types_map" );
    dumper.sortAndDumpMap( _methodCall2PossibleThrownTypeMap, "Method_call_to_possible_thrown_type_map" );

    // The two maps keyed by ObjectTypeKey are rebuilt with Pair keys holding the same object and
    // type, and the same value arrays, before dumping.
    Map<Pair<ExceptionBlockIdentifier, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]> exceptionBlocksGeneratorsMap = new HashMap<Pair<ExceptionBlockIdentifier, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]>();
    for( Map.Entry<ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>[]> entry : _exceptionBlocksGeneratorsMap
        .entrySet() ) {
      exceptionBlocksGeneratorsMap.put( new Pair<ExceptionBlockIdentifier, IModelGeneralType>(
          entry.getKey().getObject(), entry.getKey().getType() ), entry.getValue() );
    }
    dumper.sortAndDumpMap( exceptionBlocksGeneratorsMap, "Exception_blocks_generators_map" );

    Map<Pair<IModelMethod, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]> methodType2GeneratorsMap = new HashMap<Pair<IModelMethod, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]>();
    for( Map.Entry<ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>[]> entry : _methodType2GeneratorsMap
        .entrySet() ) {
      methodType2GeneratorsMap.put( new Pair<IModelMethod, IModelGeneralType>( entry.getKey().getObject(),
          entry.getKey().getType() ), entry.getValue() );
    }
    dumper.sortAndDumpMap( methodType2GeneratorsMap, "Method_type_to_generators_map" );

    // Called last, after the base class and all four maps have been dumped.
    dumper.endDumpingAnalyser();
  }

}
