/*
 * Placeholder argument for an unknown value: a single shared instance that reports "unknown" for
 * every text form, has no related values, arguments or variable descriptions, and marks its
 * presentation as incorrect. Evaluation and copying return the same instance, so it passes through
 * an evaluator unchanged.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DummyArgument implements IArgument {

   /**
    * The private constructor leaves INSTANCE as the only object of this class.
    */
   private DummyArgument() {}

   @Override
   public List<ILValue> getRelatedLValues() {
      return Collections.emptyList();
   }

   @Override
   public List<IArgument> getRelatedLArguments() {
      return Collections.emptyList();
   }

   @Override
   public Set<VariableDescription> getVariableDescriptions()
      throws PreconditionException {
      return Collections.emptySet();
   }

   @Override
   public String getPresentation() {
      return "unknown";
   }

   @Override
   public String getWrapedPresentation() throws PreconditionException {
      return "unknown";
   }

   @Override
   public IArgument evaluate( ArgumentEvaluator evaluator )
      throws PreconditionException {
      return this;
   }

   @Override
   public boolean presentationIsCorrect() {
      // Returning false makes any ConditionArgument that holds this placeholder report its own
      // presentation as incorrect too.
      return false;
   }

   @Override
   public String getKind() throws PreconditionException {
      return "unknown";
   }

   @Override
   public String getSignature() throws PreconditionException {
      return "unknown";
   }

   @Override
   public IArgument copy() {
      return this;
   }

   @Override
   public boolean contains( IArgument argument ) {
      // False even for itself, unlike AbstractBaseArgument.contains, which matches an argument
      // equal to the node.
      return false;
   }

   public static final DummyArgument INSTANCE = new DummyArgument();
}
