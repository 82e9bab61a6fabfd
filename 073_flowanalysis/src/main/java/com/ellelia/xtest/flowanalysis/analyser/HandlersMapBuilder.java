/*
 * Collects, for C++ methods only, calls to functions modelled as handlers that receive a pointer
 * to a member method in an affected parameter. It indexes those calls by the handler's type string
 * and by the pointed method. The constructor loads the handler models once from the HANDLER XML
 * models, an internal resource and thread-creating functions configured in preferences.
 * analyzeGraph then matches every call in each graph against them. preInitialize and
 * postInitialize do nothing, and getResult wraps the two collected maps.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.xtest.flowanalysis.checker.standards.UTableViewer;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.HandlerRequirementsDescriptor;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelDescriptorFactory;
import com.ellelia.xtest.language.api.models.MatchedMethodPattern;
import com.ellelia.xtest.language.api.models.MethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelRedefinitionException;
import com.ellelia.xtest.language.api.models.ModelersBuilder;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.HandlerRequirementsInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HandlersMapBuilder implements IPreAnalyseLogic2 {

  /**
   * Classpath resource read after the external HANDLER models.
   */
  private static final String _HANDLERS_MODELS_LOCATION =
      "/com/ellelia/xtest/flowanalysis/analyser/models/handlers.xml";

  /**
   * Every recorded handler call grouped by handler type, across all analysed methods.
   */
  private final Map<String, Set<IMethodCall>> _handlers = new LinkedHashMap<String, Set<IMethodCall>>();

  /**
   * The same calls indexed first by the member method passed as argument, then by handler type.
   */
  private final Map<IModelMethod, Map<String, Set<IMethodCall>>> _handlersForMethod =
      new LinkedHashMap<IModelMethod, Map<String, Set<IMethodCall>>>();

  private AbstractMethodMatcher<IModelDescriptor> _handlerMatcher;

  public HandlersMapBuilder() {
    super();
    // The factory picks the HANDLER aspect out of a method's descriptors, so the matcher yields
    // that descriptor, or null when the method has none.
    _handlerMatcher = getModelersBuilder().getModeler(new IModelDescriptorFactory<IModelDescriptor>() {

      public IModelDescriptor createDescriptor(IModelMethod method,
          Map<ModelAspectId, IModelDescriptor> descriptorsMap) {
        return descriptorsMap.get(ModelAspectId.HANDLER);
      }
    });
  }

  /**
   * Combines the XML models with user-defined thread-creating functions into one modeler; the
   * order of the steps below matters because the custom methods are added after the XML
   * definitions.
   */
  private ModelersBuilder<IModelDescriptor> getModelersBuilder() {

    ArrayList<InputStream> modelInputStreams =
        new ArrayList<InputStream>(Arrays.asList(UModels.getXmlModels(ModelAspectId.HANDLER)));

    // INTERNAL models handling
    modelInputStreams.add(HandlersMapBuilder.class.getResourceAsStream(_HANDLERS_MODELS_LOCATION));

    final List<IElementInfo> elements = new ArrayList<IElementInfo>();
    // read models for user defined handlers from the Preferences settings
    final ISimpleMatcher groupMatcher = UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher(
        "com.ellelia.xtest.checker.flowanalysis.multithreading.apis", new UTableViewer.IApiInfoVisitor() {

          public void visitActiveApi(IElementInfo apiInfo, int i) {
            String property = FAGlobalProperties.INSTANCE.getTestConfigProperties().getProperty(
                UFlowAnalysisPreferences.getThreadCreatingFunctionsPreferenceKey(i));

            elements.addAll(UTableViewer.decodePrefStoreDescriptor(property, false));
          }

          public void visitPredefinedApi(IElementInfo apiInfo) {
          }
        });

    final IModelInterpreter[] interpreters = {new HandlerRequirementsInterpreter()};
    final ModelersBuilder<IModelDescriptor> modelersBuilder =
        new ModelersBuilder<IModelDescriptor>(interpreters, groupMatcher);

    UModels.readModelDefinitions(modelersBuilder, modelInputStreams.toArray(new InputStream[0]));

    // MODELS defined by user
    final MatchedMethodPattern[] customMethods =
        UTableViewer.createMatchedMethodPatternsFromPrefStoreDescriptor(elements);

    // Patterns and elements are read by the same index, so this relies on one pattern per element
    // in the same order. Each custom method gets a handler descriptor of type thread_entry.
    for (int i = 0; i < customMethods.length; i++) {
      try {
        ElementInfo element = (ElementInfo)elements.get(i);
        IModelDescriptor descriptor = new HandlerRequirementsDescriptor(ModelAspectId.HANDLER,
            UElementInfo.getParametersDescriptorsProvider(element),
            MethodDescriptor.getLValueDescriptor(element.affectsReturnedValue()),
            MethodDescriptor.getLValueDescriptor(element.affectsThisObject()),
            "thread_entry");
        modelersBuilder.addMethod(customMethods[i], descriptor);
      }
      catch (ModelRedefinitionException e) {
        Logger.INSTANCE.error(e);
        continue;
      }
    }

    return modelersBuilder;
  }

  /**
   * Built from the maps that analyzeGraph fills, so it is meaningful only after the graphs have
   * been analysed.
   */
  public IHandlersMap getResult() {
    return new HandlersMap(_handlers, _handlersForMethod);
  }

  public void preInitialize(IParasoftServiceContext context, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    // nop
  }

  public void analyzeGraph(final IMethodCfg graph, IProgressMonitor progressMonitor)
      throws InitializationFailedException {

    // handlers are interesting only for C++
    if (!"cpp".equals(graph.getMethod().getLanguageDialect().getId())) {
      return;
    }

    final Iterator<IControlFlowElement> iterator = graph.iterator();
    while (iterator.hasNext()) {
      final IControlFlowElement element = iterator.next();
      if (!(element instanceof IMethodCall)) {
        continue;
      }

      final IMethodCall methodCall = (IMethodCall)element;

      // Calls whose target has no HANDLER descriptor, or a descriptor of another kind, are
      // skipped.
      final IModelDescriptor desc = _handlerMatcher.getAssociatedObject(methodCall.getTargetMethod());
      if (!(desc instanceof HandlerRequirementsDescriptor)) {
        continue;
      }
      final HandlerRequirementsDescriptor handlerDescriptor = (HandlerRequirementsDescriptor)desc;
      final String sType = handlerDescriptor.getType();
      final ISimpleExpression[] aParameters = methodCall.getParameters();
      for (int i = 0; i < aParameters.length; i++) {
        // A parameter counts only if the descriptor marks it as affected and the argument carries
        // a type; the descriptor is queried for every index up to the call's argument count.
        if (handlerDescriptor.getParameterDescriptor(i).isAffected() && aParameters[i] instanceof ITyped) {
          final IModelGeneralType type = ((ITyped)aParameters[i]).getType().getElementType();

          // The element type of the argument must be a member pointer to a method; member pointers
          // to anything else are ignored.
          if ((type instanceof IMemberPointerGeneralType)
              && (((IMemberPointerGeneralType)type).getPointedMember() instanceof IModelMethod)) {

            final IModelMethod method =
                (IModelMethod)((IMemberPointerGeneralType)type).getPointedMember();

            // Nested maps and sets are created on first use.
            Map<String, Set<IMethodCall>> value = _handlersForMethod.get(method);
            if (value == null) {
              value = new LinkedHashMap<String, Set<IMethodCall>>();
              _handlersForMethod.put(method, value);
            }
            Set<IMethodCall> calls = value.get(sType);
            if (calls == null) {
              calls = new LinkedHashSet<IMethodCall>();
              value.put(sType, calls);
            }
            // Sets drop duplicates. A call passing member pointers to two methods is listed under
            // each method, but only once per type in _handlers.
            calls.add(methodCall);

            Set<IMethodCall> allCalls = _handlers.get(sType);
            if (allCalls == null) {
              allCalls = new LinkedHashSet<IMethodCall>();
              _handlers.put(sType, allCalls);
            }
            allCalls.add(methodCall);
          }
        }
      }
    }
  }

  public void postInitialize(IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    // nop
  }

  /**
   * Only the by-type map is dumped; the per-method index is not.
   */
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    dumper.startDumpingAnalyser("HandlersMapBuilder_results");

    dumper.sortAndDumpMap(_handlers, "Handlers_map");

    dumper.endDumpingAnalyser();
  }
}
