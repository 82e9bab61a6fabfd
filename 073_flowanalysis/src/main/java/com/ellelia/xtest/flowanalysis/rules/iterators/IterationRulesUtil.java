package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.nls.IResourceProvider;

import java.io.InputStream;

/**
 * Static helpers shared by the iterator rules for building matchers and opening model files.
 */
public class IterationRulesUtil {
  
  /*
   * Utility class has private constructor.
   */
  private IterationRulesUtil() {
    // empty implementation
  }
  
  /**
   * Creates instance of <code>IMethodCallMatcher</code>.
   * @param modelersBuilder builder providing the modeler.
   * @param aspectId wanted model aspect.
   * @return new matcher.
   */
  public static IMethodCallMatcher<ModelMethodDescriptor> createMatcher( IModelersBuilder<ModelMethodDescriptor> modelersBuilder, ModelAspectId aspectId ) {
    // The matcher is bound to the modeler for a single aspect, so separate aspects need separate
    // matchers.
    return new MethodCallMatcher<ModelMethodDescriptor>( modelersBuilder.getModeler( aspectId ) );
  }
  
  /**
   * Returns <code>InputStream</code> for given model file.
   * @param resourceProvider Used for returning <code>InputStream</code>.
   * @param sRulesModelLocation location for rules model.
   * @param sFileName name of the model file, appended to the location.
   * @return stream of the model file.
   */
  public static InputStream getModelStream( IResourceProvider resourceProvider, String sRulesModelLocation, String sFileName ) {
    // Location and file name are joined with no separator, so the location must end with its own
    // separator, as in "models/" + "a.xml".
    return resourceProvider.getResourceAsStream( sRulesModelLocation + sFileName );
  }
}
