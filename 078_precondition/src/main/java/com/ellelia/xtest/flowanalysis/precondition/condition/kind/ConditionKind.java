package com.ellelia.xtest.flowanalysis.precondition.condition.kind;

/**
 * The kind of a condition, ordered by rank. The two shared instances compare by identity.
 */
public abstract class ConditionKind {
  
  // Describes ConditionKind of regular entered conditions
  public static final ConditionKind NORMAL = new ConditionKind() {
    @Override
    public int getRank(){
      return ConditionKindRank.NORMAL;
    }
  };
  
  // Describes ConditionKind of dereference entered conditions
  public static final ConditionKind DEREFERENCE_NONNULL = new ConditionKind() {
    @Override
    public int getRank(){
      return ConditionKindRank.DEREFERENCE_NONNULL;
    }
  };
  
  abstract public int getRank();
}
