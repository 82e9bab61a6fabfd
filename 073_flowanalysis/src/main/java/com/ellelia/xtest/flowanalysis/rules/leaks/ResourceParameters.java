/*
 * Holds two flags of a resource model and builds, from model XML streams, a modelers builder and
 * an open-resource method matcher. Each build runs UModels.buildModel with the interpreter from
 * getInterpreter and the API matcher from getApiMatcher, then calls the applyModelsCustomization
 * hook on the result. getResourceMatcher also gives each resource method it interprets a close
 * matcher for that method's API, built on first use and cached by API name for the rest of that
 * one call. The overloads taking an IResourceProvider ignore it and delegate. Subclasses adjust
 * behaviour by overriding the protected hooks and the non-final getters.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.common.matchers.ExactMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.ResourceModelInterpreter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Parametry modelu zasobowego.
 */
public class ResourceParameters {

  private final boolean _thirdPartyMethodsStoreAny;
  private final boolean _dontReportLeakAtApplicationTermination;

  public ResourceParameters(boolean thirdPartyMethodsStoreAny, boolean dontReportLeakAtApplicationTermination) {
    _thirdPartyMethodsStoreAny = thirdPartyMethodsStoreAny;
    _dontReportLeakAtApplicationTermination = dontReportLeakAtApplicationTermination;
  }

  public final boolean isThirdPartyMethodsStoreAny() {
    return _thirdPartyMethodsStoreAny;
  }

  /**
   * Nadpisanie tej właściwości daje możliwość zignorowania miejsc, w których zaalokowane zasoby są zapisywane do pola
   * lub pozyskiwane z pola.
   */
  public boolean doFieldsStoreResource() {
    return false;
  }

  public final boolean dontReportAtApplicationTermination() {
    return _dontReportLeakAtApplicationTermination;
  }

  /**
   * Defaults for subclasses to override: memory resources are not processed, and there is no
   * memory descriptor.
   */
  public boolean shouldProcessMemoryResource() {
    return false;
  }

  public ResourceMethodDescriptor getMemoryDescriptor() {
    return null;
  }

  public final IModelersBuilder<ModelMethodDescriptor> getModelersBuilder(InputStream[] buildinModels) {
    // The same EMPTY_FILTER goes to both the interpreter and the customization hook, so both see
    // one filter for this build.
    final IModelersBuilder<ModelMethodDescriptor> result = UModels.buildModel(buildinModels, getInterpreter(ResourceModelInterpreter.EMPTY_FILTER), getApiMatcher());
    applyModelsCustomization(result, ResourceModelInterpreter.EMPTY_FILTER);

    return result;
  }

  /**
   * Builds the models from the given streams; the resource provider of the language model names
   * where resources referred to by the models are read from, which the model reader of this
   * language model does not need.
   */
  public final IModelersBuilder<ModelMethodDescriptor> getModelersBuilder(InputStream[] buildinModels,
                                                                         com.ellelia.xtest.language.api.models.nls.IResourceProvider resourceProvider) {
    return getModelersBuilder(buildinModels);
  }

  /**
   * Wraps the single stream in a one-element array; the result is returned as a raw builder type.
   */
  public final IModelersBuilder getModelersBuilder(InputStream buildinModels) {
    return getModelersBuilder(new InputStream[] { buildinModels });
  }

  public AbstractMethodMatcher getResourceMatcher(InputStream[] buildinModels) {
    // RESOURCE_HEAP_METHOD_MODEL appears in both the open and close aspect sets, so heap methods
    // are matched on either side.
    final ModelAspectId[] aOpenResourceAspects = new ModelAspectId[] { ModelAspectId.OPEN_RESOURCE_MODEL,
                                                                       ModelAspectId.RESOURCE_HEAP_METHOD_MODEL };
    final ModelAspectId[] aCloseResourceAspects = new ModelAspectId[] { ModelAspectId.CLOSE_RESOURCE_MODEL,
                                                                        ModelAspectId.RESOURCE_HEAP_METHOD_MODEL };

    // Created per call, so close matchers are never shared between two getResourceMatcher calls.
    final Map<String, AbstractMethodMatcher<MultiAspectModelDescriptor>> apis2CloseMatchers = new HashMap<String, AbstractMethodMatcher<MultiAspectModelDescriptor>>();

    ResourceModelInterpreter.IResourceMethodFilter listener = new ResourceModelInterpreter.IResourceMethodFilter() {
      // Always keeps the method (returns true) and stores the close matcher for its API under the
      // "matcher" property.
      public boolean filterResourceMethod(String api, Map properties) {
        AbstractMethodMatcher<MultiAspectModelDescriptor> closeModeler = apis2CloseMatchers.get(api);
        if (closeModeler == null) {
          // This filter, together with ExactMatcher(api) below, limits the close model to methods
          // of the same API. For example, two resource methods of API "X" trigger one build, and
          // the second reuses the cached matcher.
          ResourceModelInterpreter.IResourceMethodFilter internalListener = new ResourceModelInterpreter.IResourceMethodFilter() {
            public boolean filterResourceMethod(String api2, Map properties) {
              return api2.equals(api);
            }
          };
          IModelersBuilder modelBuilder = UModels.buildModel(buildinModels, getInterpreter(internalListener),
                                                             (ISimpleMatcher)new ExactMatcher(api));
          applyModelsCustomization(modelBuilder, internalListener);
          // Close aspects only, with an empty second aspect set.
          closeModeler = UModels.getMultiAspectModeler(modelBuilder, aCloseResourceAspects, new ModelAspectId[] {});
          apis2CloseMatchers.put(api, closeModeler);
        }
        properties.put("matcher", closeModeler);
        return true;
      }

    };

    // The main build passes the listener to both the interpreter and the customization hook, the
    // same pairing the inner close builds use.
    IModelersBuilder modelBuilder = UModels.buildModel(buildinModels, getInterpreter(listener), getApiMatcher());
    applyModelsCustomization(modelBuilder, listener);
    // FORCEANALYSIS_METHOD is the only aspect in the second set here, unlike the empty set used
    // for close matchers.
    AbstractMethodMatcher result = UModels.getMultiAspectModeler(modelBuilder, aOpenResourceAspects,
                                                                 new ModelAspectId[] { ModelAspectId.FORCEANALYSIS_METHOD });
    return result;
  }

  /**
   * Builds the open-resource matcher from the given streams; the resource provider of the language
   * model is not needed by the model reader, as for {@link #getModelersBuilder(InputStream[],
   * com.ellelia.xtest.language.api.models.nls.IResourceProvider)}.
   */
  public AbstractMethodMatcher getResourceMatcher(InputStream[] buildinModels,
                                                  com.ellelia.xtest.language.api.models.nls.IResourceProvider resourceProvider) {
    return getResourceMatcher(buildinModels);
  }

  protected IModelInterpreter getInterpreter(ResourceModelInterpreter.IResourceMethodFilter listener) {
    return new ResourceModelInterpreter(listener);
  }

  /**
   * Default API matcher for the main builds; the close builds use ExactMatcher instead.
   */
  protected ISimpleMatcher getApiMatcher() {
    return TrueMatcher.INSTANCE;
  }

  /**
   * Empty by default; it runs after every build in this class, both the main builds and the inner
   * per-API close builds.
   */
  protected void applyModelsCustomization(IModelersBuilder modelBuilder, ResourceModelInterpreter.IResourceMethodFilter listener) {
    // subklasy mogą dostosować budowniczego modelu
  }

}
