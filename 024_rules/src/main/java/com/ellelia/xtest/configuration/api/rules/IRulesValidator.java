/*
 * Checks rule descriptions, categories, deprecations and a rule map, and returns each result as
 * its valid part plus a list of error messages. The deprecation check also receives the rule list,
 * and the rule-map check receives both rules and categories, so each can be judged against them.
 * The nested result classes only fix the type parameter of one generic holder.
 */
package com.ellelia.xtest.configuration.api.rules;

import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;

import java.util.Collections;
import java.util.List;

public interface IRulesValidator {

  RulesValidationResult validateRules(List<IRuleDescription> rules);

  CategoriesValidationResult validateCategories(List<ICategoryDescription> categories);

  DeprecationsValidationResult validateDeprecations(List<IRuleDescription> rules,
                                                    List<IDeprecatedRuleDescription> deprecatedRules);

  RuleMapValidationResult validateRuleMap(List<IRuleDescription> rules, List<ICategoryDescription> categories,
                                          IRuleMap ruleMapEntries);

  public static class ValidationResult<T> {
    private final T _valid;
    private final List<String> _errors;

    /**
     * Package-private, so code outside this package builds results through the public subclass
     * constructors; the errors list is kept as given, not copied.
     */
    ValidationResult(T valid, List<String> errors) {
      this._valid = valid;
      this._errors = errors;
    }

    public T getValid() {
      return _valid;
    }

    /**
     * Returns a read-only view over the stored list, so later changes to the list passed in still
     * show through, and a null list makes this call throw.
     */
    public List<String> getErrors() {
      return Collections.unmodifiableList(_errors);
    }
  }

  public static class RulesValidationResult extends ValidationResult<List<IRuleDescription>> {
    public RulesValidationResult(List<IRuleDescription> rules, List<String> errors) {
      super(rules, errors);
    }
  }

  public static class CategoriesValidationResult extends ValidationResult<List<ICategoryDescription>> {
    public CategoriesValidationResult(List<ICategoryDescription> categories, List<String> errors) {
      super(categories, errors);
    }
  }

  public static class DeprecationsValidationResult extends ValidationResult<List<IDeprecatedRuleDescription>> {
    public DeprecationsValidationResult(List<IDeprecatedRuleDescription> rules, List<String> errors) {
      super(rules, errors);
    }
  }

  public static class RuleMapValidationResult extends ValidationResult<IRuleMap> {
    public RuleMapValidationResult(IRuleMap rulemap, List<String> errors) {
      super(rulemap, errors);
    }
  }
}
