package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.Cpp11ThreadsCodeModelCfgBuilder;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppElementDescriptorsBuilder;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppTypeInfoProvider;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.IThrownTypesProvider;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.ICfgBuildingListener;
import com.ellelia.xtest.flowanalysis.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.ICfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.cfg.result.FailedGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.result.SuccessGraphCreationResult;
import com.ellelia.xtest.flowanalysis.checker.AbstractElementDescriptorsBuilder;
import com.ellelia.xtest.flowanalysis.checker.IDescriptorTypeChangeListener;
import com.ellelia.xtest.flowanalysis.checker.IFALanguageModelProvider;
import com.ellelia.xtest.flowanalysis.checker.IFlowAnalysisLanguageFactory;
import com.ellelia.xtest.flowanalysis.models.ThrownTypesProvider;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ITypeInfoProvider;
import com.ellelia.xtest.language.api.comparator.ILanguageElementsComparatorProvider;
import com.ellelia.xtest.repository.api.IArchivist;

import java.io.File;
import java.util.Map;

/**
 * The C/C++ language of the flow analysis: the graphs of the functions come from the IL data of
 * the analyzed files (built before the analysis); the only graphs made on demand are the ones of
 * the library functions the code model builders know (std::thread).
 */
public class CppFlowAnalysisLanguageFactory implements IFlowAnalysisLanguageFactory {

  private final Map<File, IFileTestableInput> _inputsMap;
  /**
   * Created lazily under the lock of the factory; see getThrownTypesProvider.
   */
  private IThrownTypesProvider _thrownTypesProvider = null;

  public CppFlowAnalysisLanguageFactory( Map<File, IFileTestableInput> inputsMap ) {
    _inputsMap = inputsMap;
  }

  public Map<File, IFileTestableInput> getInputsMap() {
    return _inputsMap;
  }

  @Override
  public IFALanguageModelProvider getModelProvider() {
    return new IFALanguageModelProvider() {

      @Override
      public IArchivist getCfgModels() {
        // This language has no archive of graph models, so this returns null.
        return null;
      }

      @Override
      public IThrownTypesProvider getThrownTypesProvider() {
        // Locks on the factory, not on the anonymous provider, so all providers returned by
        // getModelProvider share one lazily created ThrownTypesProvider.
        synchronized( CppFlowAnalysisLanguageFactory.this ) {
          if( _thrownTypesProvider == null ) {
            _thrownTypesProvider = new ThrownTypesProvider();
          }
          return _thrownTypesProvider;
        }
      }
    };
  }

  /**
   * C/C++ model elements are equal when their keys are, in every process.
   */
  @Override
  public ILanguageElementsComparatorProvider getLanguageElementsComparatorProvider() {
    return new ILanguageElementsComparatorProvider() {
      @SuppressWarnings( "rawtypes" )
      @Override
      public IObjectComparator createFullBinaryComparator() {
        return IObjectComparator.DEFAULT_COMPARATOR;
      }
    };
  }

  @Override
  public ICfgIdentifierFactory getCfgIdentifierFactory() {
    return DefaultCfgIdentifierFactory.INSTANCE;
  }

  @Override
  public IControlFlowGraphBundleFactory getGraphsBundleFactory() {
    return new IControlFlowGraphBundleFactory() {

      // Each getGraphsBundleFactory call makes a new bundle factory with its own threads builder.
      private final Cpp11ThreadsCodeModelCfgBuilder _threadsBuilder = new Cpp11ThreadsCodeModelCfgBuilder();

      @Override
      public IGraphCreationResult create( IModelMethod method, ICfgBuildingListener buildingListener ) {
        // Only methods the threads builder accepts get a graph here; every other method gets a
        // failed result.
        if( _threadsBuilder.accepts( method ) ) {
          IMethodCfg cfg = _threadsBuilder.buildCfg( method );
          // An accepted method whose graph comes back null also gets a failed result.
          if( cfg != null ) {
            return new SuccessGraphCreationResult( cfg );
          }
        }
        return new FailedGraphCreationResult( method );
      }

      @Override
      public void finalizeFactory( IProgressMonitor monitor ) {
      }
    };
  }

  @Override
  public AbstractElementDescriptorsBuilder getElementsDescriptorBuilder( IPresentationProvider presentationProvider,
                                                                         IDescriptorTypeChangeListener descriptorTypeChangeListener,
                                                                         FlowPath flowPath ) {
    // The flow path is not passed on to the C/C++ descriptors builder.
    return new CppElementDescriptorsBuilder( presentationProvider, descriptorTypeChangeListener );
  }

  @Override
  public ITypeInfoProvider getTypeInfoProvider() {
    return CppTypeInfoProvider.INSTANCE;
  }

  @Override
  public boolean getCompleteOneElementPathViolationsOption() {
    return true;
  }
}
