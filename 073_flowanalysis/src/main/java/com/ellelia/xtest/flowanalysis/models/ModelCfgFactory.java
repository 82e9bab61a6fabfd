package com.ellelia.xtest.flowanalysis.models;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.models.SimulationModelInterpreter;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.RWCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.CfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.building.ExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.building.UCfgBuilder;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.EmptyMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.utils.USubCfg;
import com.ellelia.xtest.flowanalysis.cfg.visitor.InvalidCFEsRemover;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.repository.InMemorySourceMethodInfo;
import com.ellelia.xtest.flowanalysis.repository.ModelCfgRepositorial;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.MethodDescriptorComparator;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UMethods;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.models.IFakeModelElement;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelElementNotExistsException;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;
import com.ellelia.xtest.language.api.models.util.AbstractModelElementsFinder;
import com.ellelia.xtest.language.api.models.util.FakeModelElementsFinder;
import com.ellelia.xtest.language.api.models.util.ModelElementsFinder;
import com.ellelia.xtest.repository.api.IArchivist;
import com.ellelia.xtest.repository.api.IRetrievalPolicy;
import com.ellelia.xtest.repository.api.IStorePolicy;
import com.ellelia.xtest.repository.api.Locator;
import com.ellelia.xtest.repository.api.RepositoryException;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * CFG provider for models.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ModelCfgFactory implements IMethodInfoProvider {

  /**
   * Policy for storing modeled graph. Projects are replaced with <code>null</code>, other model
   * elements are replaced with fake model elements.
   */
  public static final class ModeledGraphStorePolicy implements IStorePolicy {

    private static final AbstractModelElementsFinder _SERIALIZABLE_ELEMENTS_FINDER = new FakeModelElementsFinder();

    private ModeledGraphStorePolicy() {
    }

    @Override
    public Object replaceObject( Object obj ) {
      if( obj instanceof IModelProject ) {
        return null;
      }

      try {
        return _SERIALIZABLE_ELEMENTS_FINDER.lookup( obj );
      }
      catch( LanguageModelException e ) {
        throw new ParasoftRuntimeException( e );
      }
    }

    public static final ModeledGraphStorePolicy INSTANCE = new ModeledGraphStorePolicy();
  }

  /**
   * Policy for retrieving modeled graph. Should replace fake model elements with real ones.
   */
  public static final class ModeledGraphRetrivalPolicy implements IRetrievalPolicy {

    private final AbstractModelElementsFinder _modelElementsFactory;
    private final IModelProject _project;
    private LanguageModelException _exception = null;

    public ModeledGraphRetrivalPolicy( IModelProject project ) {
      _modelElementsFactory = new ModelElementsFinder( project );
      _project = project;
    }

    @Override
    public Object resolveObject( Object obj ) {
      if( obj instanceof IFakeModelElement ) {
        ((IFakeModelElement)obj).setProject( _project );
        return obj;
      }

      try {
        return _modelElementsFactory.lookup( obj );
      }
      catch( ModelElementNotExistsException e ) {
        // element was not found, return original object
      }
      catch( LanguageModelException e ) {
        _exception = e;
      }
      return obj;
    }

    public LanguageModelException getException() {
      return _exception;
    }
  }

  private static final ModelAspectId[] _SUPPORTED_ASPECTS = {ModelAspectId.RETURN_NON_NULL,
                                                              ModelAspectId.PARAMETER_NON_NULL,
                                                              ModelAspectId.SIMULATION,
                                                              ModelAspectId.CONST_MODEL,
                                                              ModelAspectId.FORCEANALYSIS_METHOD};

  private static final PerformanceMeter _GET_PROPERTY_PROFILER = UProfiler.getMeter( "ModelCfgFactory.getProperty" );
  private static final String _EXCEPTION_INSTANCE_NAME = "!INSTANCE"; //$NON-NLS-1$

  private final IArchivist _modelsArchivist;
  private final IThrownTypesProvider _thrownTypesProvider;
  private final Map<ModelAspectId, AbstractMethodMatcher> _matchersMap;

  /**
   * @param modelsArchivist models archivist
   * @param thrownTypesProvider provider of thrown types
   */
  public ModelCfgFactory( IArchivist modelsArchivist, IThrownTypesProvider thrownTypesProvider ) {
    UModelInterpreter.registerInterpreter( ModelAspectId.SIMULATION, new SimulationModelInterpreter() );
    AbstractMethodMatcher[] matchers = UModels.getModelers( _SUPPORTED_ASPECTS );
    _matchersMap = new IdentityHashMap<ModelAspectId, AbstractMethodMatcher>( _SUPPORTED_ASPECTS.length );

    for( int i = 0; i < _SUPPORTED_ASPECTS.length; i++ ) {
      _matchersMap.put( _SUPPORTED_ASPECTS[i], matchers[i] );
    }

    // no parameter non-null modeler available, use the thrown types provider's matcher instead
    if( FalseMethodMatcher.INSTANCE.equals( _matchersMap.get( ModelAspectId.PARAMETER_NON_NULL ) ) ) {
      _matchersMap.put( ModelAspectId.PARAMETER_NON_NULL, thrownTypesProvider.getArgumentNullExceptionMatcher() );
    }

    _modelsArchivist = modelsArchivist;
    _thrownTypesProvider = thrownTypesProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized IMethodInfo getMethodInfo( IModelMethod method ) {
    try {
      IMethodCfg cfg = create( method );
      if( cfg == null ) {
        return EmptyMethodInfo.EMPTY;
      }

      IMethodInfo methodInfo = new InMemorySourceMethodInfo( cfg );

      return methodInfo;
    }
    catch( LocalGraphCreationException e ) {
      Logger.INSTANCE.warn( e );
      return EmptyMethodInfo.EXCEPTION;
    }
  }

  /**
   * Gets a property associated with a method model.
   *
   * @param method the model method
   * @param propertyKey the property key
   * @return the property associated with the model method
   */
  @Override
  public Object getModelProperty( IModelMethod method, Object propertyKey ) {
    _GET_PROPERTY_PROFILER.start();
    try {
      AbstractMethodMatcher matcher = _matchersMap.get( propertyKey );
      if( matcher == null ) {
        return null;
      }
      else {
        return matcher.getAssociatedObject( method );
      }
    }
    finally {
      _GET_PROPERTY_PROFILER.stop();
    }
  }

  private IMethodCfg create( IModelMethod method )
    throws LocalGraphCreationException {
    try {
      ModelCfgRepositorial modelCfgRepositorial = retrieveFromRepository( method );
      if( modelCfgRepositorial == null ) {
        return null;
      }

      IRWCfg repositorialCfg = modelCfgRepositorial.getGraph();
      CfgBuilder builder = UCfgBuilder.createBuilderForDeserializedCfg( method, repositorialCfg, null, new ExceptionBlockSourceRangeProvider( null ) );
      builder.addCfgFlags( '\u0001' );

      IRWCfg mainCfg = new RWCfg( builder );

      IModelGeneralType[] thrownExceptionTypes = _thrownTypesProvider.getThrownTypes( method );
      boolean isAdditionThrowsModel = thrownExceptionTypes.length > 0 && !modelCfgRepositorial.isCompletedThrowsModel();
      if( isAdditionThrowsModel ) {
        mainCfg.enterTryBlock( null );
        builder.insertToCurrentScope( repositorialCfg );
        mainCfg.append( repositorialCfg );
        mainCfg.enterFinallyBlock( null );
        IRWCfg throwsModelCfg = createThrowsCfg( builder, thrownExceptionTypes );
        mainCfg.append( throwsModelCfg );
        mainCfg.leaveTryBlock();
      }
      else {
        mainCfg.append( repositorialCfg );
      }

      IMethodCfg controlFlowGraph = builder.getResult( "Model", 0, mainCfg ); //$NON-NLS-1$
      return controlFlowGraph;
    }
    catch( InternalGraphCreationException e ) {
      throw new GraphCreationProblemException( method, e );
    }
  }

  private static void removeCfesWithErrors( IModelMethod method, IRWCfg repositorialCfg )
    throws GraphCreationProblemException {
    try {
      UnsupportedCFEsRemover cfeRemover = new UnsupportedCFEsRemover( repositorialCfg, method.getProject() );
      cfeRemover.checkGraph();
    }
    catch( LanguageModelException | InvalidCFEsRemover.ValidationException | USubCfg.CfeRemovalException e ) {
      throw new GraphCreationProblemException( method, e );
    }
  }

  // returns flow graph and status whether this method is complete or requires Throws model completion
  private ModelCfgRepositorial retrieveFromRepository( final IModelMethod method )
    throws GraphCreationProblemException {
    if( _modelsArchivist == null ) {
      return null;
    }

    final GraphCreationProblemException[] exception = new GraphCreationProblemException[1];
    try {
      IModelType type = method.getDeclaringType();
      ModelCfgRepositorial result = tryRetrieveFromRepository( method, type );

      if( result == null && UFlags.isVirtual( method.getFlags() ) ) {
        result = UMethods.findAmongSupertypes( type, new MethodDescriptorComparator( method ), new AbstractMethodMatcher<ModelCfgRepositorial>() {

          @Override
          public ModelCfgRepositorial getMaskedAssociatedObject( IModelMethod modelMethod, IModelType modelType ) {
            try {
              return tryRetrieveFromRepository( modelMethod, modelType );
            }
            catch( LanguageModelException e ) {
              exception[0] = new GraphCreationProblemException( modelMethod, e );
            }
            catch( RepositoryException e ) {
              exception[0] = new GraphCreationProblemException( modelMethod, e );
            }
            catch( GraphCreationProblemException e ) {
              exception[0] = new GraphCreationProblemException( modelMethod, e );
            }

            return null;
          }
        } );
      }

      if( exception[0] != null ) {
        throw exception[0];
      }
      else {
        return result;
      }
    }
    catch( LanguageModelException e ) {
      throw new GraphCreationProblemException( method, e );
    }
    catch( RepositoryException e ) {
      throw new GraphCreationProblemException( method, e );
    }
  }

  private static IRWCfg createThrowsCfg( CfgBuilder builder, IModelGeneralType[] aThrownTypes ) {
    IRWCfg result = new RWCfg( builder );
    IRWCfg switchBodyCfg = new RWCfg( builder );
    ILanguageDialect dialect = aThrownTypes[0].getLanguageDialect();

    SwitchStatement switchStatement = builder.createSwitchStatement( null /* virtual element - no related tree point */, UValue.getUnknownIntegerValue( dialect ) );

    switchBodyCfg.setLeader( switchStatement );

    for( int i = 0; i < aThrownTypes.length; i++ ) {
      IModelGeneralType thrownType = aThrownTypes[i];
      ILValue thrownVariable = GlobalVariable.getGlobalVariable( thrownType, _EXCEPTION_INSTANCE_NAME, thrownType.getSimpleType() );

      IRWCfg caseCfg = new RWCfg( builder );
      ControlFlowElement throwStatement = builder.createThrowStatement( null /* virtual element - no related tree point */, thrownVariable );

      caseCfg.append( throwStatement );
      switchStatement.addCaseFlowElement( UConstant.get( i, thrownType.getLanguageDialect() ), caseCfg.getLeader(), null );
      switchBodyCfg.append( caseCfg );
    }

    ControlFlowElement defaultFlowElement = builder.createNoOp( null /* virtual element - no related tree point */);
    switchStatement.setDefaultFlowElement( defaultFlowElement, false );
    switchBodyCfg.append( defaultFlowElement );
    result.append( switchBodyCfg );
    return result;
  }

  private ModelCfgRepositorial tryRetrieveFromRepository( IModelMethod method, IModelType type )
    throws LanguageModelException, RepositoryException, GraphCreationProblemException {
    Locator locator = ULocator.getLocatorForModeledMethod( ModelCfgRepositorial.class, method, type );
    ModelCfgFactory.ModeledGraphRetrivalPolicy policy = new ModelCfgFactory.ModeledGraphRetrivalPolicy( method.getProject() );
    ModelCfgRepositorial result = (ModelCfgRepositorial)_modelsArchivist.retrieve( locator, policy );
    LanguageModelException exception = policy.getException();
    if( exception != null ) {
      throw exception;
    }

    if( result != null ) {
      removeCfesWithErrors( method, result.getGraph() );
      return result;
    }
    return null;
  }
}
