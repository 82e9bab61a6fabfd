/*
 * Configures precondition analysis for typical Flow Analysis use. It uses the shared
 * NullReferenceArgument for null, loads the whole code model, and passes the rule state through to
 * the null-comparison creator. The non-null method matcher is built from the XML models for the
 * RETURN_NON_NULL aspect. Each strategy and provider getter builds a new object on every call,
 * while the matcher is built only once through the base class cache.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings;

import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.DefaultOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.IOperatorPresentationProvider;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.IConditionsCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.provider.npe.DefaultNullComparisonConditionCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.DefaultCoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.UModelInterpreter;

/**
 * DefaultPreconditionSettings provides parameters needed for performing precondition analysis
 * in a manner suitable for typical Flow Analysis use.
 * 
 */
@SuppressWarnings("javadoc")
public class DefaultPreconditionSettings extends BasePreconditionSettings {

   private ILanguageDialect _dialect;

   public DefaultPreconditionSettings(
      IPreconditionInputProvider inputProvider, ILanguageDialect dialect ) {
      super( inputProvider );
      _dialect = dialect;
   }

   @Override
   public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state) {
      // Unlike the C/C++ settings, the rule state is forwarded, so the conditions this creator
      // builds depend on the rule that asks for them.
      return new DefaultNullComparisonConditionCreator( getNullReferenceArgument(), this, state );
   }

   @Override
   public ICoverableLinesStrategy getCoverableLinesStrategy() {
      return new DefaultCoverableLinesStrategy();
   }

   @Override
   public IOperatorPresentationProvider getOperatorPresentationProvider() {
      return new DefaultOperatorPresentationProvider();
   }

   @Override
   public Argument getNullReferenceArgument() {
      // The same singleton is returned on every call, so callers may compare against it by
      // identity.
      return NullReferenceArgument.INSTANCE;
   }

   @Override
   public ILanguageDialect getLanguageDialect() {
      return _dialect;
   }

   @Override
   public boolean shouldEnterToCodeModel() {
      // Returns true, so the whole code model is loaded into memory.
      return true;
   }

   @Override
   protected AbstractMethodMatcher cereateNonNullMethodMatcher() {
      // Building the model is costly, and this runs only once per settings object through the base
      // class cache.
      ModelAspectId aspect = ModelAspectId.RETURN_NON_NULL;
      // Interpreters are requested for a one-element aspect array, so the first entry is the
      // interpreter for RETURN_NON_NULL.
      IModelInterpreter moelInterpreter = UModelInterpreter.getModelInterpreters( new ModelAspectId[] { aspect } )[0];
      // Builds the modelers from the XML models registered for this aspect, interpreted by the
      // interpreter obtained above.
      IModelersBuilder builder = UModels.buildModel( UModels.getXmlModels(aspect), moelInterpreter );
      // The modeler for the aspect serves as the method matcher that decides which calls are
      // declared to return non-null.
      return builder.getModeler( aspect );
   }
}
