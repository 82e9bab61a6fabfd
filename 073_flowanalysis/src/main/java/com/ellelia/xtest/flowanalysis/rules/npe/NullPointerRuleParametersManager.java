/*
 * Reads the null-pointer rule's settings from the ParameterizableMap given at construction and
 * turns them into method matchers, a visibility threshold and a boolean flag. Subclasses supply
 * the null-returner and null-not-acceptor matchers, while createMatcher and
 * createNullCheckersMatcher share one recipe: make a ModelersBuilder with no interpreters, fill it
 * through UElementInfo.addModelsFromPreferenceStore with the XML model element factory, then fetch
 * the modeler for a single aspect id. The map is the only shared state and is read anew on every
 * call, so each call starts from a new builder filled from the map's current values.
 */
package com.ellelia.xtest.flowanalysis.rules.npe;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.MethodVisibilityThreshold;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelersBuilder;
import com.ellelia.xtest.language.api.models.NullCheckerModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.PropertyInfo;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;

import java.util.List;

public abstract class NullPointerRuleParametersManager
{
  protected ParameterizableMap _parameterizableMap;
  
  public NullPointerRuleParametersManager(ParameterizableMap parameterizableMap)
  {
    _parameterizableMap = parameterizableMap;
  }

  public abstract AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher();
  
  public abstract <T extends IMethodDescriptor> AbstractMethodMatcher<T> createNullNotAcceptors(); 
  
  /**
   * The same aspect id is used both to add the elements' models and to look up the resulting
   * modeler, so the matcher returned covers exactly the models registered under that id.
   */
  protected <T extends IModelDescriptor> AbstractMethodMatcher<T> createMatcher( List<IElementInfo> elements,
                                                                                    ModelAspectId modelAspectId ) {
    // An empty interpreter array means the builder is created with no model interpreters at all.
    IModelersBuilder<T> modelersBuilder = new ModelersBuilder<T>(new IModelInterpreter[0]);
    UElementInfo.addModelsFromPreferenceStore(elements, modelersBuilder, modelAspectId, FAExtensions.getXmlModelElementFactory());
    return modelersBuilder.getModeler(modelAspectId);
  }
  
  /**
   * @return true if we can be sure that the null check in an IF expression can be the source of null
   */
  public boolean canNullCheckCanBeSourceOfNull()
  {
    // The answer is the map's boolean under the "checkNullComparisons" key, read on each call
    // rather than cached.
    return _parameterizableMap.getBooleanValue( "checkNullComparisons" );
  }

  public IMethodVisibilityThreshold createMethodVisibilityTreshold()
  {
    // The enabled flag, the threshold name and this private-level default are passed together to
    // MethodVisibilityThreshold, which decides the returned threshold.
    IMethodVisibilityThreshold defaultThreshold = MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE;
    return MethodVisibilityThreshold.getMemberMethodVisibilityThreshold(
      _parameterizableMap.getBooleanValue( "visibilityThresholdEnabled" ),
      _parameterizableMap.getStringValue( "visibilityThreshold" ),
      defaultThreshold
    ); 
  }

  public AbstractMethodMatcher<NullCheckerModelMethodDescriptor> createNullCheckersMatcher()
  {
    // Each entry of the "nullCheckingMethods" list describes one method to be treated as a null
    // check.
    List<IElementInfo> nulCheckers = _parameterizableMap.getListValue( "nullCheckingMethods" );
    // The factory turns each listed element into a NullCheckerModelMethodDescriptor under
    // CUSTOM_NULL_CHECK, carrying the element's "valueReturnedWhenParameterIsNull" property as a
    // boolean.
    UElementInfo.ICustomMethodDescriptorFactory factory = new UElementInfo.ICustomMethodDescriptorFactory()
    {
      @Override
      public IModelDescriptor create( ElementInfo methodInfo )
      {
        PropertyInfo property = methodInfo.getProperty( "valueReturnedWhenParameterIsNull" );
        return new NullCheckerModelMethodDescriptor( ModelAspectId.CUSTOM_NULL_CHECK, property.booleanValue() );
      }
    };
    
    IModelersBuilder<NullCheckerModelMethodDescriptor> modelersBuilder = new ModelersBuilder<>(new IModelInterpreter[0]);
    UElementInfo.addModelsFromPreferenceStore( nulCheckers, modelersBuilder, FAExtensions.getXmlModelElementFactory(), factory  );
    // The lookup uses the same CUSTOM_NULL_CHECK id the factory gives every descriptor, so the
    // matcher sees all the methods built above.
    return modelersBuilder.getModeler( ModelAspectId.CUSTOM_NULL_CHECK );
  }

  /**
   * 
   * @return parameterizableMap used for created this manager instance
   */
  public ParameterizableMap getParameterizableMap()
  {
    // This returns the manager's own map instance, so changes made through it affect later create
    // calls.
    return _parameterizableMap;
  }
}
