/*
 * Collects method calls while the base builder scans the code, then turns them into an
 * InMemoryMethodCallGraph. preInitialize creates the temporary multi-maps, and addMethodCall and
 * rememberVirtualCall fill them. postInitialize then spreads each remembered virtual call over its
 * possible targets, converts the multi-maps into plain maps of arrays, and hands them to the
 * result. getMethodCallGraph returns null before postInitialize. After postInitialize,
 * _virtualCalls and _initialCallsMap are null, so rememberVirtualCall and addMethodCall must not
 * be called again.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.LinkedValuesMultiMap;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InMemoryMethodCallGraphBuilder extends MethodCallGraphBuilder {

  // DANE TYMCZASOWE
  /** Mapa wywołań metod: metoda do zbioru jej wywołań */
  private LinkedValuesMultiMap<IModelMethod, IMethodCall> _initialCallsMap = null;

  /** Mapa metod wywołujących metody */
  private LinkedValuesMultiMap<IModelMethod, IModelMethod> _initialCallingMethodsMap = null;

  /** Lista wywołań wirtualnych (do metod dziedziczonych, które są nadpisane). */
  private ArrayList<IMethodCall> _virtualCalls = null;

  // DANE KOŃCOWE
  /** Klasa zawierająca całkowity wynik analizy */
  private InMemoryMethodCallGraph _result = null;

  /**
   * Constructor.
   * 
   * @param languageElementComparator comparator language elements
   */
  public InMemoryMethodCallGraphBuilder( IObjectComparator languageElementComparator ) {
    super( languageElementComparator );
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _result;
  }

  @Override
  public void preInitialize( IParasoftServiceContext context, IProgressMonitor progress )
      throws InitializationFailedException {
    // The collections are created before delegating, so that addMethodCall and
    // rememberVirtualCall, which write into them, work whenever the base class calls them.
    _initialCallsMap = new LinkedValuesMultiMap<IModelMethod, IMethodCall>( 500 );
    _initialCallingMethodsMap = new LinkedValuesMultiMap<IModelMethod, IModelMethod>( 500 );
    _virtualCalls = new ArrayList<IMethodCall>();

    super.preInitialize( context, progress );
  }

  @Override
  public void postInitialize( IProgressMonitor progressMonitor ) throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    super.postInitialize( progressMonitor );

    // The result is built before virtual calls are resolved, because getPossibleCallTargets is a
    // method of the graph itself. It works from the comparator and the shallow subtypes map passed
    // here.
    _result = new InMemoryMethodCallGraph( _languageElementComparator, _shallowSubtypesMap );

    // Przydzielmy wirtualne wywołania do metod po których można podejrzewać
    // dziedziczenie
    for( IMethodCall methodCall : _virtualCalls ) {
      CallTarget target = new CallTarget( methodCall );

      // A virtual call is recorded under every method returned here. If two methods come back, the
      // call and its calling method are added under both keys through addMethodCall, exactly as a
      // direct call would be.
      IModelMethod[] aOverridingMethods = _result.getPossibleCallTargets( target );
      for( int i = 0; i < aOverridingMethods.length; i++ ) {
        IModelMethod examinedMethod = aOverridingMethods[i];
        addMethodCall( methodCall, examinedMethod );
      }
    }
    _virtualCalls = null;

    // Przenieś dane z organizacji mapy kolekcja do organizacji mapy-tablica
    Map<IModelMethod, IMethodCall[]> callsMap = new HashMap<IModelMethod, IMethodCall[]>( _initialCallsMap.size() );
    UCollection.moveSetsToArrays( _initialCallsMap, callsMap, IMethodCall.class );

    Map<IModelMethod, IModelMethod[]> callingMethodsMap = new HashMap<IModelMethod, IModelMethod[]>(
        _initialCallingMethodsMap.size() );
    UCollection.moveSetsToArrays( _initialCallingMethodsMap, callingMethodsMap, IModelMethod.class );

    // Both maps must be complete before this call, because the graph keeps the calls map and
    // builds its calling-methods data from the second map at this point.
    _result.initCallsMap( callsMap, callingMethodsMap );
    _initialCallsMap = null;
    _postInitializePerformanceMeter.stop();
  }

  @Override
  protected void addMethodCall( IMethodCall methodCall, IModelMethod targetMethod ) {
    // The same call is filed twice: the call goes under its target, and the method whose CFG
    // contains the call goes under the same target as a caller.
    _initialCallsMap.add( targetMethod, methodCall );
    _initialCallingMethodsMap.add( targetMethod, methodCall.getCfg().getMethod() );
  }

  @Override
  protected void rememberVirtualCall( IMethodCall methodCall ) {
    // Only the call is stored here; its targets are worked out in postInitialize, once subtype
    // data is available.
    _virtualCalls.add( methodCall );
  }

}
