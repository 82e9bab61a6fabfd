package com.ellelia.xtest.flowanalysis.precondition.condition;

import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Set;

/**
 * ICondition can be implemented for information related to Precondition in implementing classes
 */
public interface ICondition {

  /**
   * Presentation generated for Condition result. Example output: argument1 == 10
   *
   * @return Condition presentation value
   */
  public String getPresentation();

  /**
   * Callers such as PreconditionOutputPath's copy constructor rely on this to avoid sharing
   * mutable conditions.
   */
  ICondition copy();

  Set<VariableDescription> getVariableDescriptions();

  String getLocationFileName();

  int getLocationLine();

  /**
   * False marks a condition whose data is incomplete; one such condition makes a whole path
   * incomplete.
   */
  boolean isCorrect();
}
