/*
 * Contract for nodes of a precondition expression tree: each node exposes its child arguments and
 * the l-values it refers to, produces several text forms, and can be evaluated, copied and
 * searched for a sub-argument. Two shared constant nodes, TRUE and FALSE, are defined here; they
 * have no children, evaluate and copy to themselves, and contain no other argument.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface IArgument {

   List<ILValue> getRelatedLValues();

   /**
    * Direct children only; AbstractBaseArgument.contains walks them recursively and skips null
    * entries.
    */
   List<IArgument> getRelatedLArguments();

   Set<VariableDescription> getVariableDescriptions() throws PreconditionException;

   String getPresentation();

   String getWrapedPresentation() throws PreconditionException;

   /**
    * AbstractBaseArgument implements this by passing itself to the evaluator, while the constants
    * and DummyArgument return themselves.
    */
   IArgument evaluate( ArgumentEvaluator evaluator ) throws PreconditionException;

   boolean presentationIsCorrect();

   String getKind() throws PreconditionException;

   String getSignature() throws PreconditionException;

   /**
    * Constant nodes return themselves, while ConditionArgument copies each operand.
    */
   IArgument copy();

   boolean contains( IArgument argument );

   /**
    * Interface fields are implicitly static and final, so TRUE and FALSE are single shared
    * objects; neither overrides equals, so comparing against them is by identity.
    */
   public static IArgument TRUE = new IArgument() {

      @Override
      public boolean presentationIsCorrect() {
         return true;
      }

      @Override
      public String getPresentation() {
         return "true";
      }

      @Override
      public String getSignature() {
         return "true";
      }

      @Override
      public String getWrapedPresentation() {
         return getPresentation();
      }

      @Override
      public String getKind() {
         // The kind names the constant, while presentation and signature give the literal true.
         return "TrueConstant";
      }

      @Override
      public IArgument copy() {
         return this;
      }

      @Override
      public IArgument evaluate( ArgumentEvaluator evaluator ) {
         return this;
      }

      @Override
      public List<ILValue> getRelatedLValues() {
         return Collections.emptyList();
      }

      @Override
      public Set<VariableDescription> getVariableDescriptions() {
         return Collections.emptySet();
      }

      @Override
      public List<IArgument> getRelatedLArguments() {
         return Collections.emptyList();
      }

      // toString gives the upper-case name, unlike getPresentation, which gives the lowercase
      // literal.
      @Override
      public String toString() {
         return "TRUE";
      }

      @Override
      public boolean contains( IArgument argument ) {
         return false;
      }
   };

   public static IArgument FALSE = new IArgument() {

      @Override
      public boolean presentationIsCorrect() {
         return true;
      }

      @Override
      public String getPresentation() {
         return "false";
      }

      @Override
      public String getSignature() {
         return "false";
      }

      @Override
      public String getWrapedPresentation() {
         return getPresentation();
      }

      @Override
      public String getKind() {
         return "FalseConstant";
      }

      @Override
      public IArgument evaluate( ArgumentEvaluator evaluator ) {
         return this;
      }

      @Override
      public IArgument copy() {
         return this;
      }

      @Override
      public List<ILValue> getRelatedLValues() {
         return Collections.emptyList();
      }

      @Override
      public Set<VariableDescription> getVariableDescriptions() {
         return Collections.emptySet();
      }

      @Override
      public List<IArgument> getRelatedLArguments() {
         return Collections.emptyList();
      }

      @Override
      public String toString() {
         return "FALSE";
      }

      @Override
      public boolean contains( IArgument argument ) {
         return false;
      }
   };

}
