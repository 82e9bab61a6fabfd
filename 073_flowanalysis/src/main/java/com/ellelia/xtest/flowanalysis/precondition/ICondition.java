package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.Set;

/**
 * Represents a condition at some point in the code.
 * 
 */
public interface ICondition {

  /**
   * Null object representing condition which can't be completed.
   */
  public static final ICondition NOT_COMPLETED = new ICondition() {

    // Reports itself as incorrect, so callers that check correctness can tell this placeholder
    // from a real condition.
    public boolean isCorrect() {
      return false;
    }

    public String getPresentation() {
      // Uses "?" for both presentation and file name, and -1 as the line, since there is no real
      // source location.
      return "?";
    }

    public String getLocationFileName() {
      return "?";
    }

    public int getLocationLine() {
      return -1;
    }

    public Set<VariableDescription> getVariableDescriptions() {
      return Collections.emptySet();
    }

    public ConditionKind getKind() {
      return ConditionKind.NORMAL;
    }

    // Has no state, so the shared instance is returned instead of a new object.
    public ICondition copy() {
      return this;
    }
  };

  /**
   * Returns the collection of meaningful variables related to the conditions and their values.
   */
  public Set<VariableDescription> getVariableDescriptions();

  /**
   * Returns human-readable representation in infix notation.
   * 
   * @return human-readable representation
   */
  public String getPresentation();

  /**
   * Returns file name containing the instruction providing the condition.
   * 
   * @return file name containing the instruction providing the condition
   */
  public String getLocationFileName();

  /**
   * Returns instruction location line related to the instruction providing the condition.
   * 
   * @return instruction location line related to the instruction providing the condition
   */
  public int getLocationLine();

  /**
   * Returns True if all operators and arguments of the condition are correctly translated. For example,
   * if some operator is unknown then it cannot be translated and this method returns False.
   * 
   * @return True if all operators and arguments of the condition are correctly translated
   */
  public boolean isCorrect();

  /**
   * Returns kind of the condition.
   * 
   * @return kind of the condition
   */
  public ConditionKind getKind();

  /**
   * Returns new object, which is copy of the current condition.
   * 
   * @return new object, which is copy of the current condition
   */
  public ICondition copy();
}
