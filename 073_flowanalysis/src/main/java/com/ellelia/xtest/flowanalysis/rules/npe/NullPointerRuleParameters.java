/*
 * Turns the parameter map that the null-pointer rule fills in into method matchers and settings
 * for the analysis. The constructor reads the null-comparison flag and builds the null-checker
 * matcher and the visibility threshold straight away. The null-returner and null-not-acceptor
 * matchers come from abstract factories and are built lazily, from the stored map, the first time
 * their getters are called. Each matcher is built by feeding preference-store element infos into a
 * ModelersBuilder and taking the modeler for one aspect id.
 */
package com.ellelia.xtest.flowanalysis.rules.npe;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.rules.IMethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.MethodVisibilityThreshold;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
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

/**
 * Holds the matchers and settings built from the null pointer
 * dereference analysis rule parameters.
 */
public abstract class NullPointerRuleParameters {

   /**
    * Kept after construction so that the lazy subclass factories can build their matchers from it
    * later.
    */
   private ParameterizableMap _parameterizableMap;
   private AbstractMethodMatcher<NullCheckerModelMethodDescriptor> _nullCheckersMatcher;
   /**
    * Null until getNullReturnersMatcher is first called; the same holds for the next field and its
    * getter.
    */
   private AbstractMethodMatcher<ModelMethodDescriptor> _nullReturnersMatcher;
   private AbstractMethodMatcher<ModelMethodDescriptor> _nullNotAcceptors;
   private IMethodVisibilityThreshold _methodVisibilityTreshold;
   /**
    * Taken from "checkNullComparisons" and exposed through canNullCheckCanBeSourceOfNull.
    */
   private boolean _nullCheckCanBeSourceOfNull;

   /**
    * 
    * @param parameterizableMap contains description of parameters
    */
   public NullPointerRuleParameters( final ParameterizableMap parameterizableMap ) {
      _parameterizableMap = parameterizableMap;
      _nullCheckCanBeSourceOfNull = parameterizableMap.getBooleanValue( "checkNullComparisons" );
      // The two abstract factories are not called here but on first use of their getters, so a
      // subclass's own fields are already set when they run.
      _nullCheckersMatcher = createNullCheckersMatcher( parameterizableMap );
      _methodVisibilityTreshold = createMemberMethodVisibilityThreshold( parameterizableMap );
   }

   protected abstract AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher( ParameterizableMap parameterizableMap );

   protected abstract AbstractMethodMatcher<ModelMethodDescriptor> createNullNotAcceptors( ParameterizableMap parameterizableMap );

   private AbstractMethodMatcher<NullCheckerModelMethodDescriptor> createNullCheckersMatcher( ParameterizableMap parameterizableMap ) {
      // Under this key AbstractNullPointerRule2 stores element infos it has already decoded, not
      // an encoded string.
      final List<IElementInfo> nulCheckers = parameterizableMap.getListValue( "nullCheckingMethods" );
      // Each entry becomes a NullCheckerModelMethodDescriptor under CUSTOM_NULL_CHECK, carrying
      // the entry's "valueReturnedWhenParameterIsNull" boolean. For example, a checker marked true
      // yields a descriptor built with true, so each entry needs that property.
      final UElementInfo.ICustomMethodDescriptorFactory factory = new UElementInfo.ICustomMethodDescriptorFactory() {

         @Override
         public IModelDescriptor create( final ElementInfo methodInfo ) {
            final PropertyInfo property = methodInfo.getProperty( "valueReturnedWhenParameterIsNull" );

            return new NullCheckerModelMethodDescriptor( ModelAspectId.CUSTOM_NULL_CHECK, property.booleanValue() );
         }
      };

      // The builder is given an empty interpreter array, so models come only from the element list
      // added next.
      final IModelersBuilder<NullCheckerModelMethodDescriptor> modelersBuilder = new ModelersBuilder<NullCheckerModelMethodDescriptor>( new IModelInterpreter[0] );
      UElementInfo.addModelsFromPreferenceStore( nulCheckers, modelersBuilder, FAExtensions.getXmlModelElementFactory(), factory );

      // Only the modeler for CUSTOM_NULL_CHECK is returned, which is the aspect the factory above
      // assigns to every entry.
      return modelersBuilder.getModeler( ModelAspectId.CUSTOM_NULL_CHECK );
   }

   protected IMethodVisibilityThreshold createMemberMethodVisibilityThreshold( ParameterizableMap parameterizableMap ) {
      // This threshold is used when the map's enabled flag and threshold name do not settle a
      // threshold.
      final IMethodVisibilityThreshold defaultThreshold = MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE;

      return MethodVisibilityThreshold.getMemberMethodVisibilityThreshold(
         parameterizableMap.getBooleanValue( "visibilityThresholdEnabled" ),
         parameterizableMap.getStringValue( "visibilityThreshold" ),
         defaultThreshold );
   }

   /**
    * Helper for subclasses: the same aspect id is used both when adding the models and when
    * fetching the modeler, so the matcher covers only entries registered under that aspect.
    */
   protected <T extends IModelDescriptor> AbstractMethodMatcher<T> createMatcher( List<IElementInfo> elements, ModelAspectId modelAspectId ) {
      final IModelersBuilder<T> modelersBuilder = new ModelersBuilder<T>( new IModelInterpreter[0] );

      UElementInfo.addModelsFromPreferenceStore( elements,
                                                 modelersBuilder,
                                                 modelAspectId,
                                                 FAExtensions.getXmlModelElementFactory() );
      return modelersBuilder.getModeler( modelAspectId );
   }

   public AbstractMethodMatcher<NullCheckerModelMethodDescriptor> getNullCheckersMatcher() {
      return _nullCheckersMatcher;
   }

   public AbstractMethodMatcher<ModelMethodDescriptor> getNullReturnersMatcher() {
      // The matcher is created once and reused, and the same pattern applies to
      // getNullNotAcceptors.
      if( _nullReturnersMatcher == null ) {
         _nullReturnersMatcher = createNullReturnersMatcher( _parameterizableMap );
      }
      return _nullReturnersMatcher;
   }

   public AbstractMethodMatcher<ModelMethodDescriptor> getNullNotAcceptors() {
      if( _nullNotAcceptors == null ) {
         _nullNotAcceptors = createNullNotAcceptors( _parameterizableMap );
      }
      return _nullNotAcceptors;
   }

   public ParameterizableMap getParameterizableMap() {
      return _parameterizableMap;
   }

   public IMethodVisibilityThreshold getMethodVisibilityTreshold() {
      return _methodVisibilityTreshold;
   }

   public boolean canNullCheckCanBeSourceOfNull() {
      return _nullCheckCanBeSourceOfNull;
   }
}
