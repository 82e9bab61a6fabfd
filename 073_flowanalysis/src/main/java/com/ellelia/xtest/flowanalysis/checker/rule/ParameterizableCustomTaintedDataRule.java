/*
 * Supplies the model factory for a tainted-data rule whose dangerous methods, tainting types and
 * tainting methods come from user-defined rule parameters. It combines that custom factory with a
 * language-specific one that subclasses provide. The parameter map passed to each matcher-building
 * method is read under the keys "dangerousMethods", "taintingTypes" and "taintingMethods", the
 * same keys that getRuleParametersMap fills from the test configuration.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.CompositeOrTypeMatcher;
import com.ellelia.xtest.language.api.matchers.FalseMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.TypeRange;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.PropertyInfo;
import com.ellelia.xtest.language.api.models.UElementInfo;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.xtest.language.api.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.xtest.language.api.models.security.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parameterized Custom Tainted Data Rule.
 */
public abstract class ParameterizableCustomTaintedDataRule extends AbstractTaintedDataRule {

  /**
   * Creates flow rule descriptor with parameterized definitions.
   * 
   * @param sAnalyzerId ID of an analyzer from which rule is reported
   * @param ruleDescription rule description from a given configuration
   */
  protected ParameterizableCustomTaintedDataRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Starts from the inherited parameters and adds the three user-defined lists, so the keys read
    // by the custom factory below are present.
    final ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( 
        this, result, "dangerousMethods", true ); //$NON-NLS-1$
    RuleTestConfigParamsReader.addListParamFromTestConfig( 
        this, result, "taintingTypes", true ); //$NON-NLS-1$
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( 
        this, result, "taintingMethods", true ); //$NON-NLS-1$
    return result;
  }
  
  @Override
  protected AbstractTaintedDataModelFactory getFactory() {
    // The custom factory is placed before the language factory, so the composite receives
    // user-defined models first and built-in language models second.
    return new CompositeTaintedDataModelFactory( new AbstractTaintedDataModelFactory[]{ 
        getCustomFactory(), getLanguageFactory() } );
  }
  
  /**
   * @return intermediate rule model factory for a rule with a specific programming language
   */
  protected abstract LanguageTaintedDataModelFactory getLanguageFactory();
  
  /**
   * @return matcher of the dangerous methods defined in the "dangerousMethods" parameter
   */
  private static AbstractMethodMatcher createCustomDangerousMethodMatcher( ParameterizableMap rulesParamMap ) {
    // Dangerous methods get an empty message string here, while tainting methods below get the
    // user-defined tainted-source category message.
    List<IElementInfo> dangerousMethods = rulesParamMap.getListValue( "dangerousMethods" ); //$NON-NLS-1$
    return UElementInfo.composeMethodMatcher( ModelAspectId.DANGEROUS_METHOD_MODEL, dangerousMethods, null, "", //$NON-NLS-1$
                                              FAExtensions.getXmlModelElementFactory() );
  }

  /**
   * @return factory for tainted data rule elements defined in preference store
   */
  @SuppressWarnings("deprecation")
  public static AbstractTaintedDataModelFactory getCustomFactory() {
    // Creates a new anonymous factory on each call; it holds no state, and every matcher depends
    // only on the parameter map it is given.
    return new AbstractTaintedDataModelFactory() {

      @Override
      public AbstractMethodMatcher createDangerousMethodsMatcher( ParameterizableMap rulesParamMap ) {
        return createCustomDangerousMethodMatcher( rulesParamMap );
      }

      @Override
      public ITypeMatcher createTaintedTypesMatcher( //
          ParameterizableMap rulesParamMap, boolean bLegacyMessage ) {
        @SuppressWarnings("unchecked")
        List<IElementInfo> taintedTypes = rulesParamMap.getListValue( "taintingTypes" ); //$NON-NLS-1$
        // With no user-defined types, a matcher that never matches is returned, so no empty
        // composite is built.
        if( taintedTypes.isEmpty() ) {
          return ITypeMatcher.FALSE_MATCHER;
        }
        List<ITypeMatcher<?>> matchers = new ArrayList<ITypeMatcher<?>>();
        Iterator<IElementInfo> iterator = taintedTypes.iterator();
        while( iterator.hasNext() ) {
          Map<String, String> initializedByTypes = new HashMap<String, String>();
          // Each list entry is cast to ElementInfo so that its properties can be read.
          ElementInfo element = (ElementInfo)iterator.next();
          // The "instanceof" property decides whether the type range also matches subtypes of the
          // named type.
          PropertyInfo propertyMatchSuperTypes = element.getProperty( "instanceof" ); //$NON-NLS-1$
          String sValue = element.getTypeName().getValue();
          initializedByTypes.put( sValue, Messages.JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE );
          // Each type gets its own one-entry range that maps the type name to the user-defined
          // tainted-type message; for two configured types the composite below holds two ranges.
          matchers.add( new TypeRange( initializedByTypes, propertyMatchSuperTypes.booleanValue() ) );
        }
        // The OR composite reports a match when any one of the per-type ranges matches.
        return new CompositeOrTypeMatcher( matchers.toArray( new ITypeMatcher[matchers.size()] ) ); 
      }

      @Override
      public AbstractMethodMatcher createTaintingMethodMatcher( ParameterizableMap rulesParamMap, //
          boolean bLegacyMessage ) {
        @SuppressWarnings("unchecked")
        List<IElementInfo> taintingMethods = rulesParamMap.getListValue( "taintingMethods" ); //$NON-NLS-1$
        return UElementInfo.composeMethodMatcher( ModelAspectId.TAINTING_METHOD_MODEL, 
            taintingMethods, null, Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_USER_DEFINED, 
            FAExtensions.getXmlModelElementFactory() );
      }

      @Override
      public AbstractMethodMatcher createTaintedParametersMatcher( ParameterizableMap rulesParamMap ) {
        // Tainted parameters cannot be configured for this rule, so this factory never adds any.
        return FalseMethodMatcher.INSTANCE;
      }
    };
  }
}
