/*
 * Builds the tainted-data extension used by C++ bounds-checking rules: getExtension gets a matcher
 * bundle from prepareMatchersBundle and wraps it together with the rule id. The bundle uses the
 * custom tainted-data factory, combined with the factory that CppCSFARuleStrategy gives for that
 * id when one exists, plus the rule's legacy-message setting.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.checker.rule.AbstractBoundsCheckingRule;
import com.ellelia.xtest.flowanalysis.checker.rule.ParameterizableCustomTaintedDataRule;
import com.ellelia.xtest.flowanalysis.rules.backward.array.IBoundsCheckingRuleExtension;
import com.ellelia.xtest.flowanalysis.rules.backward.array.TaintedDataExtension;
import com.ellelia.xtest.flowanalysis.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchersBundle;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;

/**
 * Extension strategy providing tainted data extensions for C++ bounds checking rules.
 */
public class CppSecurityGetExtensionStrategy implements AbstractBoundsCheckingRule.IExtensionStrategy {

   /**
    * Builds a fresh bundle and extension on each call, keyed by the complete rule id.
    */
   public IBoundsCheckingRuleExtension getExtension( String sCompleteId, ParameterizableMap params ) {
	   TaintedDataMatchersBundle matchersBundle = prepareMatchersBundle( sCompleteId, params );
       return new TaintedDataExtension( matchersBundle, sCompleteId );
   }
   
   /**
    * Protected and non-final, so a subclass may change how the bundle is built.
    */
   protected TaintedDataMatchersBundle prepareMatchersBundle(String sCompleteId, ParameterizableMap params ){
       AbstractTaintedDataModelFactory csfaModel = CppCSFARuleStrategy.createTaintedDataModelFactory( sCompleteId );
       
       AbstractTaintedDataModelFactory factory = null;
       // No rule-specific factory exists for this id, so a warning is logged and only the custom
       // factory is used.
       if( csfaModel == null ) {
           Logger.getLogger().warn( "Tainted data model factory is null!" );
           factory = ParameterizableCustomTaintedDataRule.getCustomFactory();
       } else {
           // Combine the custom factory with the rule's own model factory.
           factory = new CompositeTaintedDataModelFactory( new AbstractTaintedDataModelFactory[] {
                   ParameterizableCustomTaintedDataRule.getCustomFactory(),
                   csfaModel } );
       }

       // The legacy-message setting is looked up per complete rule id and passed into the bundle.
       final boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( sCompleteId );
       return new TaintedDataMatchersBundle( params, factory, bLegacyMessage );
   }
}
