/*
 * Collects terminator method models from model definition streams, from user-defined terminator
 * APIs stored in the properties, and optionally from extra patterns. It exposes them as a matcher
 * and as lists of plain and debug terminators. Construction fills one ModelersBuilder with
 * everything. The matcher and the lists are then built lazily on first request and cached, so all
 * methods must be added before those getters are first called, which the constructors ensure.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.xtest.flowanalysis.rules.ITerminatorsProvider;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.DummyModelDescriptor;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelDescriptorFactory;
import com.ellelia.xtest.language.api.models.MatchedMethodPattern;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethod;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelRedefinitionException;
import com.ellelia.xtest.language.api.models.ModelersBuilder;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TerminatorsProvider implements ITerminatorsProvider
{
  private final Properties _properties;

  /**
   * Created in readInputStreams during construction; every getter and addTerminators rely on it
   * being set.
   */
  private ModelersBuilder<IModelDescriptor> _modelBuilder;
  private ModelMethod[] _debugTerminators = null;
  private ModelMethod[] _terminators = null;
  private AbstractMethodMatcher<IModelDescriptor> _terminatorsMatcher = null;

  public TerminatorsProvider(InputStream[] modelInputStreams, Properties properties)
  {
    _properties = properties;
    readInputStreams(modelInputStreams);
  }

  /**
   * Also registers the given methods as plain terminators, after the ones of the streams and the
   * preferences.
   */
  public TerminatorsProvider(InputStream[] modelInputStreams, Properties properties, MatchedMethodPattern[] additionalMethods)
  {
    // Stream and preference loading runs first, so the additional patterns are added to an already
    // built model builder.
    this(modelInputStreams, properties);
    addTerminators(additionalMethods);
  }

  @Override
  public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher()
  {
    if (_terminatorsMatcher == null) {
      // Both descriptors are created once per matcher and returned for every matching method, not
      // once per call.
      final ModelMethodDescriptor debugTerminatorDescriptor =
          new ModelMethodDescriptor(ModelAspectId.DEBUG_TERMINATOR_MODEL, false, false);
      final ModelMethodDescriptor threadTerminator =
          new ModelMethodDescriptor(ModelAspectId.THREAD_TERMINATOR_MODEL, false, false);
      // The descriptor factory ranks aspects: a method defined as a plain terminator gets the
      // shared terminator descriptor even if it is also a debug or thread terminator, and debug
      // then wins over thread. Methods with none of the three aspects map to null.
      _terminatorsMatcher = _modelBuilder.getModeler(new IModelDescriptorFactory<IModelDescriptor>() {
        @Override
        public IModelDescriptor createDescriptor(IModelMethod method, Map<ModelAspectId, IModelDescriptor> descriptorsMap)
        {
          IModelDescriptor aspectDescriptor;
          aspectDescriptor = descriptorsMap.get(ModelAspectId.TERMINATOR_MODEL);
          if (aspectDescriptor != null) {
            return ModelMethodDescriptor.TERMINATOR_DESCRIPTOR;
          }
          aspectDescriptor = descriptorsMap.get(ModelAspectId.DEBUG_TERMINATOR_MODEL);
          if (aspectDescriptor != null) {
            return debugTerminatorDescriptor;
          }
          aspectDescriptor = descriptorsMap.get(ModelAspectId.THREAD_TERMINATOR_MODEL);
          if (aspectDescriptor != null) {
            return threadTerminator;
          }
          return null;
        }
      });
    }
    return _terminatorsMatcher;
  }

  @Override
  public IModelMethod[] getDebugTerminators()
  {
    if (_debugTerminators == null) {
      // Cached on first call, so the array reflects only methods added during construction.
      _debugTerminators = (ModelMethod[])_modelBuilder.getDefinedModelMethods(ModelAspectId.DEBUG_TERMINATOR_MODEL);
    }
    return _debugTerminators;
  }

  @Override
  public IModelMethod[] getTerminators()
  {
    if (_terminators == null) {
      _terminators = (ModelMethod[])_modelBuilder.getDefinedModelMethods(ModelAspectId.TERMINATOR_MODEL);
    }
    return _terminators;
  }

  private void readInputStreams(InputStream[] modelInputStreams)
  {
    final List<IElementInfo> elements = new ArrayList<IElementInfo>();
    ISimpleMatcher groupMatcher = UTableViewer.visitCustomApisAndGetActivePredefinedApisMatcher(
        "com.ellelia.xtest.checker.flowanalysis.terminators.apis", //$NON-NLS-1$
        new UTableViewer.IApiInfoVisitor() {
          @Override
          public void visitActiveApi(IElementInfo apiInfo, int index)
          {
            // Each active custom API has its own preference key derived from its index; its
            // decoded entries are gathered here for registration after the streams are read.
            elements.addAll(UTableViewer.decodePrefStoreDescriptor(_properties
                .getProperty(UFlowAnalysisPreferences.getTerminatorsMethodsPreferencesKey(index)), false));
          }

          @Override
          public void visitPredefinedApi(IElementInfo apiInfo)
          {
            // ignored
          }
        });

    // Only the three terminator aspects are interpreted, matching the aspects the descriptor
    // factory in getTerminatorsMatcher checks.
    IModelInterpreter[] interpreters = UModelInterpreter.getModelInterpreters(
        new ModelAspectId[]{ModelAspectId.TERMINATOR_MODEL, ModelAspectId.DEBUG_TERMINATOR_MODEL, ModelAspectId.THREAD_TERMINATOR_MODEL});
    _modelBuilder = new ModelersBuilder<IModelDescriptor>(interpreters, groupMatcher);

    // Definitions from the streams are read before the preference-based terminators are added, and
    // the latter are registered only under the plain terminator aspect.
    UModels.readModelDefinitions(_modelBuilder, modelInputStreams);
    addTerminators(UTableViewer.createMatchedMethodPatternsFromPrefStoreDescriptor(elements));
  }

  private void addTerminators(MatchedMethodPattern[] customMethods)
  {
    // A null array adds nothing; a pattern that redefines an existing model is logged and skipped
    // while the rest are still added.
    if (customMethods == null) {
      return;
    }
    for (int i = 0; i < customMethods.length; i++) {
      try {
        _modelBuilder.addMethod(customMethods[i], new DummyModelDescriptor(ModelAspectId.TERMINATOR_MODEL));
      }
      catch (ModelRedefinitionException e) {
        Logger.INSTANCE.error(e);
      }
    }
  }
}
