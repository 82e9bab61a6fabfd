/*
 * Supplies the settings shared by every precondition engine: the input provider, a null-comparison
 * flag and a lazily built matcher for methods that return non-null values. Subclasses supply the
 * method matcher through the abstract factory, and this class wraps it the first time it is asked
 * for.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

/**
 * Base settings for precondition engine.
 */
public abstract class BasePreconditionSettings implements IPreconditionSettings {

   private IPreconditionInputProvider _inputProvider;
   private NonNullMethodArgumentMatcher _nonNullMethoArgumentMatcher;

   private boolean _bshouldUtaReduceNullComparison;

   /**
    * Called at most once per settings object, from getNonNullMethodArgumentMatcher, the first time
    * the matcher is needed.
    */
   protected abstract AbstractMethodMatcher cereateNonNullMethodMatcher();

   /**
    * @param inputProvider - any input source for set of locations and initial states
    */
   public BasePreconditionSettings( IPreconditionInputProvider inputProvider ) {
      _inputProvider = inputProvider;
      // The global property is read once at construction, so later changes to it do not affect
      // this settings object.
      _bshouldUtaReduceNullComparison = FAGlobalProperties.INSTANCE.shouldUtaReduceNullComparison();
   }

   @Override
   public IPreconditionInputProvider getInputProvider() {
      return _inputProvider;
   }

   @SuppressWarnings( "javadoc" )
   @Override
   public synchronized final NonNullMethodArgumentMatcher getNonNullMethodArgumentMatcher() {
      // Lazy creation under the synchronized method means concurrent callers share one matcher and
      // the subclass factory is never run twice.
      if( _nonNullMethoArgumentMatcher == null ) {
         _nonNullMethoArgumentMatcher = new NonNullMethodArgumentMatcher( this.cereateNonNullMethodMatcher() );
      }
      return _nonNullMethoArgumentMatcher;
   }

   /**
    * Global properties select whether conditions involving null comparisons
    * should be reduced.
    */
   @Override
   public boolean shouldUtaReduceNullComparison() {
      return _bshouldUtaReduceNullComparison;
   }
}
