/*
 * Answers exception queries from maps that a builder prepared beforehand, keyed by identifiers
 * rather than by live control-flow elements. Lookups turn stored CfeIdentifier arrays back into
 * elements through UCfeIdentifier.toElements. The per-method thrown-types map goes to the base
 * class; the other four maps are kept here as passed, without copying. Lookups keyed by an
 * exception block build an ExceptionBlockIdentifier from the block and treat any failure as no
 * data.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.repository.CfeIdentifier;
import com.ellelia.xtest.flowanalysis.repository.ExceptionBlockIdentifier;
import com.ellelia.xtest.flowanalysis.repository.UCfeIdentifier;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Map;

public class IndexedExceptionsFinder extends ExceptionsFinder {

  private static final long serialVersionUID = 5771965429161652052L;

  /**
   * Mapa Blok wyjątków → rzucane typy.<br>
   * Zawiera dane tylko dla tych bloków, które rzucają wyjątki.
   */
  private final Map<ExceptionBlockIdentifier, IModelGeneralType[]> _block2thrownTypesMap;

  /**
   * Mapa [blok wyjątków, typ wyjątku] → elementy, które generują ten wyjątek w tym bloku.<br>
   * Mapa przyjmuje klucze {@link ExceptionsFinder.ObjectTypeKey}.
   */
  private final Map<ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>[]> _exceptionBlocksGeneratorsMap;

  /** Mapa wywołanie metody na typy, które ta metoda może rzucić */
  private final Map<CfeIdentifier<IMethodCall>, IModelGeneralType[]> _methodCall2PossibleThrownTypeMap;

  /**
   * Mapa [metoda, typ wyjątku] → elementy metody, które rzucają ten wyjątek.<br>
   * Mapa przyjmuje klucze {@link ExceptionsFinder.ObjectTypeKey}.
   */
  private final Map<ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>[]> _methodType2GeneratorsMap;

  /**
   * Construktor obiektu
   * 
   * @param throwsProvider
   * @param method2thrownTypesMap
   * @param block2thrownTypesMap
   * @param methodType2GeneratorsMap
   * @param exceptionBlocksGeneratorsMap
   * @param methodCall2PossibleThrownTypeMap
   */
  public IndexedExceptionsFinder( IThrownTypesProvider throwsProvider,
      Map<IModelMethod, IModelGeneralType[]> method2thrownTypesMap,
      Map<ExceptionBlockIdentifier, IModelGeneralType[]> block2thrownTypesMap,
      Map<ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>[]> methodType2GeneratorsMap,
      Map<ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>[]> exceptionBlocksGeneratorsMap,
      Map<CfeIdentifier<IMethodCall>, IModelGeneralType[]> methodCall2PossibleThrownTypeMap ) {
    // The maps are stored as given, so whoever built them still shares the same objects.
    super( throwsProvider, method2thrownTypesMap );
    _block2thrownTypesMap = block2thrownTypesMap;
    _methodType2GeneratorsMap = methodType2GeneratorsMap;
    _exceptionBlocksGeneratorsMap = exceptionBlocksGeneratorsMap;
    _methodCall2PossibleThrownTypeMap = methodCall2PossibleThrownTypeMap;
  }

  @Override
  public synchronized IControlFlowElement[] getExceptionGenerators( IExceptionBlock exceptionBlock,
      IModelGeneralType thrownType ) {
    try {
      // The key pairs the block's identifier with the exception type. It has to be built the same
      // way the builder built it, or the lookup misses. If identifier creation or resolution
      // throws, the exception is logged as a warning and an empty array is returned instead.
      CfeIdentifier<IControlFlowElement>[] identifiers = _exceptionBlocksGeneratorsMap
          .get( new ObjectTypeKey<ExceptionBlockIdentifier>( new ExceptionBlockIdentifier( exceptionBlock ),
              thrownType ) );
      return UCfeIdentifier.toElements( identifiers );
    }
    catch( Exception e ) {
      Logger.INSTANCE.warn( e );
      return IControlFlowElement.EMPTY;
    }
  }

  @Override
  public synchronized IControlFlowElement[] getExceptionGenerators( IModelMethod method,
      IModelGeneralType thrownType ) {
    // Unlike the block variant, this lookup has no try block, so any exception from building the
    // key or resolving identifiers reaches the caller.
    CfeIdentifier<IControlFlowElement>[] identifiers = _methodType2GeneratorsMap
        .get( new ObjectTypeKey<IModelMethod>( method, thrownType ) );
    return UCfeIdentifier.toElements( identifiers );
  }

  @Override
  public IModelGeneralType[] getPossibleThrownTypes( IMethodCall methodCall ) {
    // The call is reduced to its CfeIdentifier before lookup. A call with no entry gets
    // IModelGeneralType.EMPTY rather than null. This method is not synchronized, unlike the
    // others.
    IModelGeneralType[] types = _methodCall2PossibleThrownTypeMap.get( CfeIdentifier.get( methodCall ) );
    return types == null ? IModelGeneralType.EMPTY : types;
  }

  @Override
  public synchronized IModelGeneralType[] getThrownTypes( IExceptionBlock exceptionBlock ) {
    try {
      // A block with no entry, or one whose identifier cannot be built, yields
      // IModelGeneralType.EMPTY. In the second case a warning is logged as well.
      IModelGeneralType[] aThrownTypes = _block2thrownTypesMap.get( new ExceptionBlockIdentifier(
          exceptionBlock ) );
      return aThrownTypes == null ? IModelGeneralType.EMPTY : aThrownTypes;
    }
    catch( Exception e ) {
      Logger.INSTANCE.warn( e );
      return IModelGeneralType.EMPTY;
    }
  }

}
