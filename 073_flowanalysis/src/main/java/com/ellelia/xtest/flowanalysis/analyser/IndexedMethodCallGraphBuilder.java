/*
 * Collects method calls as CfeIdentifiers while the base builder scans the code, then turns them
 * into an IndexedMethodCallGraph. preInitialize creates the temporary multi-maps. addMethodCall
 * records direct calls, and rememberVirtualCall captures what later resolution needs.
 * postInitialize resolves each virtual call against the new graph's possible targets, converts the
 * multi-maps into maps of arrays, and passes them to the result. getMethodCallGraph returns null
 * until then. _virtualCalls and _initialCallsMap are null afterwards, so rememberVirtualCall and
 * addMethodCall must not be called again.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.LinkedValuesMultiMap;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.repository.CfeIdentifier;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IndexedMethodCallGraphBuilder extends MethodCallGraphBuilder {

  // DANE TYMCZASOWE
  /** Mapa wywołań metod: metoda do zbioru jej wywołań */
  private LinkedValuesMultiMap<IModelMethod, CfeIdentifier<IMethodCall>> _initialCallsMap = null;

  /** Mapa metod wywołujących metody */
  private LinkedValuesMultiMap<IModelMethod, IModelMethod> _initialCallingMethodsMap = null;

  /** Lista wywołań wirtualnych (do metod dziedziczonych, które są nadpisane). */
  private ArrayList<VirtualCallInfo> _virtualCalls = null;

  // DANE KOŃCOWE
  /** Klasa zawierająca całkowity wynik analizy */
  private IndexedMethodCallGraph _result = null;

  /**
   * Constructor.
   * 
   * @param languageElementComparator comparator language elements
   */
  public IndexedMethodCallGraphBuilder( IObjectComparator languageElementComparator ) {
    super( languageElementComparator );
  }

  @Override
  public void preInitialize( IParasoftServiceContext context, IProgressMonitor progressMonitor )
      throws InitializationFailedException {
    _initialCallsMap = new LinkedValuesMultiMap<IModelMethod, CfeIdentifier<IMethodCall>>( 500 );
    _initialCallingMethodsMap = new LinkedValuesMultiMap<IModelMethod, IModelMethod>( 500 );
    // The collections exist before delegating, so addMethodCall and rememberVirtualCall work
    // whenever the base class calls them.
    _virtualCalls = new ArrayList<VirtualCallInfo>();

    super.preInitialize( context, progressMonitor );
  }

  @Override
  public void postInitialize( IProgressMonitor progressMonitor ) throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    super.postInitialize( progressMonitor );

    // The graph is created first because getPossibleCallTargets, used just below, is its method.
    _result = new IndexedMethodCallGraph( _languageElementComparator, _shallowSubtypesMap );

    // Przydzielmy wirtualne wywołania do metod po których można podejrzewać 
    // dziedziczenie
    for( VirtualCallInfo virtualCall : _virtualCalls ) {
      CfeIdentifier<IMethodCall> methodCall = virtualCall.methodCall;

      // Resolution uses only the data captured in rememberVirtualCall, so no live IMethodCall is
      // needed here.
      IModelMethod[] aOverridingMethods = _result.getPossibleCallTargets( virtualCall.callTarget );
      for( int i = 0; i < aOverridingMethods.length; i++ ) {
        IModelMethod examinedMethod = aOverridingMethods[i];
        // Both maps are written directly rather than through addMethodCall, which expects a live
        // IMethodCall. For example, if two methods are returned, the same identifier and calling
        // method are filed under each of them.
        _initialCallsMap.add( examinedMethod, methodCall );
        _initialCallingMethodsMap.add( examinedMethod, virtualCall.callingMethod );
      }
    }
    _virtualCalls = null;

    // Przenieś dane z organizacji mapy kolekcja do organizacji mapy-tablica
    Map<IModelMethod, CfeIdentifier<IMethodCall>[]> callsMap = new HashMap<IModelMethod, CfeIdentifier<IMethodCall>[]>(
        _initialCallsMap.size() );
    // CfeIdentifier.class is a raw Class, so it goes through Class<?> to reach the parameterised
    // type moveSetsToArrays needs for typed arrays.
    @SuppressWarnings( "unchecked" )
    Class<CfeIdentifier<IMethodCall>> clazz = (Class<CfeIdentifier<IMethodCall>>)(Class<?>)CfeIdentifier.class;
    UCollection.moveSetsToArrays( _initialCallsMap, callsMap, clazz );

    Map<IModelMethod, IModelMethod[]> callingMethodsMap = new HashMap<IModelMethod, IModelMethod[]>(
        _initialCallingMethodsMap.size() );
    UCollection.moveSetsToArrays( _initialCallingMethodsMap, callingMethodsMap, IModelMethod.class );

    // Both maps must be complete here, because the graph keeps the first map and hands the second
    // to the base class at this point.
    _result.initCallsMap( callsMap, callingMethodsMap );
    _initialCallsMap = null;
    _postInitializePerformanceMeter.stop();
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _result;
  }

  @Override
  protected void addMethodCall( IMethodCall methodCall, IModelMethod targetMethod ) {
    // The call is kept only as its identifier, while its calling method is taken from the call's
    // CFG now.
    _initialCallsMap.add( targetMethod, CfeIdentifier.get( methodCall ) );
    _initialCallingMethodsMap.add( targetMethod, methodCall.getCfg().getMethod() );
  }

  @Override
  protected void rememberVirtualCall( IMethodCall methodCall ) {
    // The identifier, the CallTarget and the calling method are all taken from the live call now,
    // so postInitialize never needs the call object again.
    VirtualCallInfo virtualCall = new VirtualCallInfo();
    virtualCall.methodCall = CfeIdentifier.get( methodCall );
    virtualCall.callTarget = new CallTarget( methodCall );
    virtualCall.callingMethod = methodCall.getCfg().getMethod();
    _virtualCalls.add( virtualCall );
  }

  /**
   * Plain holder for the three values taken from a virtual call in rememberVirtualCall and read
   * back in postInitialize.
   */
  private static class VirtualCallInfo {
    public CfeIdentifier<IMethodCall> methodCall;
    public CallTarget callTarget;
    public IModelMethod callingMethod;
  }

}
