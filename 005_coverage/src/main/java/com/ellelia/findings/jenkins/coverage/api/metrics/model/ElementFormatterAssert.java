/*
 * Chainable AssertJ checks on the two option lists an ElementFormatter exposes, its criticality
 * items and its type items. Each list gets the same four checks (contains, contains only, does not
 * contain, is empty), and the first three come with both a varargs and a Collection overload.
 * Every check first fails on a null formatter, then on a null argument, and passes the comparison
 * to AssertJ's shared Iterables helper with this assertion's info, so any custom description set
 * on the assertion shows up in failure messages.
 */
package com.ellelia.findings.jenkins.coverage.api.metrics.model;

import hudson.util.ListBoxModel.Option;

import java.util.Collection;

import org.assertj.core.api.AbstractObjectAssert;
import org.assertj.core.internal.Iterables;
import org.assertj.core.util.CheckReturnValue;

public class ElementFormatterAssert extends AbstractObjectAssert<ElementFormatterAssert, ElementFormatter> {

  public ElementFormatterAssert(ElementFormatter actual) {
    super(actual, ElementFormatterAssert.class);
  }

  @CheckReturnValue
  public static ElementFormatterAssert assertThat(ElementFormatter actual) {
    return new ElementFormatterAssert(actual);
  }

  /**
   * Passes if every given option appears among the criticality items, in any order; extra items in
   * the formatter are allowed.
   */
  public ElementFormatterAssert hasCriticalityItems(Option... criticalityItems) {
    isNotNull();
    // failWithMessage throws an AssertionError, so a null array stops the check before the helper
    // is reached.
    if (criticalityItems == null) {
      failWithMessage("Expecting criticalityItems parameter not to be null.");
    }
    Iterables.instance().assertContains(info, actual.getCriticalityItems(), criticalityItems);
    return this;
  }

  public ElementFormatterAssert hasCriticalityItems(Collection<? extends Option> criticalityItems) {
    isNotNull();
    if (criticalityItems == null) {
      failWithMessage("Expecting criticalityItems parameter not to be null.");
      return this;
    }
    // The collection is turned into an array so that the same helper as in the varargs overload
    // does the check.
    Iterables.instance().assertContains(info, actual.getCriticalityItems(), criticalityItems.toArray());
    return this;
  }

  /**
   * Stricter than hasCriticalityItems: the formatter's items must also all be among the given
   * options, so both sides hold the same values, with order ignored.
   */
  public ElementFormatterAssert hasOnlyCriticalityItems(Option... criticalityItems) {
    isNotNull();
    if (criticalityItems == null) {
      failWithMessage("Expecting criticalityItems parameter not to be null.");
    }
    Iterables.instance().assertContainsOnly(info, actual.getCriticalityItems(), criticalityItems);
    return this;
  }

  public ElementFormatterAssert hasOnlyCriticalityItems(Collection<? extends Option> criticalityItems) {
    isNotNull();
    if (criticalityItems == null) {
      failWithMessage("Expecting criticalityItems parameter not to be null.");
      return this;
    }
    Iterables.instance().assertContainsOnly(info, actual.getCriticalityItems(), criticalityItems.toArray());
    return this;
  }

  /**
   * Fails as soon as any one of the given options is found among the criticality items.
   */
  public ElementFormatterAssert doesNotHaveCriticalityItems(Option... criticalityItems) {
    isNotNull();
    if (criticalityItems == null) {
      failWithMessage("Expecting criticalityItems parameter not to be null.");
    }
    Iterables.instance().assertDoesNotContain(info, actual.getCriticalityItems(), criticalityItems);
    return this;
  }

  public ElementFormatterAssert doesNotHaveCriticalityItems(Collection<? extends Option> criticalityItems) {
    isNotNull();
    if (criticalityItems == null) {
      failWithMessage("Expecting criticalityItems parameter not to be null.");
      return this;
    }
    Iterables.instance().assertDoesNotContain(info, actual.getCriticalityItems(), criticalityItems.toArray());
    return this;
  }

  public ElementFormatterAssert hasNoCriticalityItems() {
    isNotNull();
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have criticalityItems but had :\n  <%s>";
    // Only asks the iterator for a first element, so the check passes on an empty list and reports
    // the full list when it is not empty.
    if (actual.getCriticalityItems().iterator().hasNext()) {
      failWithMessage(assertjErrorMessage, actual, actual.getCriticalityItems());
    }
    return this;
  }

  /**
   * Same contains check as hasCriticalityItems, applied to the type items.
   */
  public ElementFormatterAssert hasTypeItems(Option... typeItems) {
    isNotNull();
    if (typeItems == null) {
      failWithMessage("Expecting typeItems parameter not to be null.");
    }
    Iterables.instance().assertContains(info, actual.getTypeItems(), typeItems);
    return this;
  }

  public ElementFormatterAssert hasTypeItems(Collection<? extends Option> typeItems) {
    isNotNull();
    if (typeItems == null) {
      failWithMessage("Expecting typeItems parameter not to be null.");
      return this;
    }
    Iterables.instance().assertContains(info, actual.getTypeItems(), typeItems.toArray());
    return this;
  }

  /**
   * Same as hasOnlyCriticalityItems but for the type items: no expected option may be missing, and
   * no other item may be present.
   */
  public ElementFormatterAssert hasOnlyTypeItems(Option... typeItems) {
    isNotNull();
    if (typeItems == null) {
      failWithMessage("Expecting typeItems parameter not to be null.");
    }
    Iterables.instance().assertContainsOnly(info, actual.getTypeItems(), typeItems);
    return this;
  }

  public ElementFormatterAssert hasOnlyTypeItems(Collection<? extends Option> typeItems) {
    isNotNull();
    if (typeItems == null) {
      failWithMessage("Expecting typeItems parameter not to be null.");
      return this;
    }
    Iterables.instance().assertContainsOnly(info, actual.getTypeItems(), typeItems.toArray());
    return this;
  }

  /**
   * Fails if any of the given options is found among the type items.
   */
  public ElementFormatterAssert doesNotHaveTypeItems(Option... typeItems) {
    isNotNull();
    if (typeItems == null) {
      failWithMessage("Expecting typeItems parameter not to be null.");
    }
    Iterables.instance().assertDoesNotContain(info, actual.getTypeItems(), typeItems);
    return this;
  }

  public ElementFormatterAssert doesNotHaveTypeItems(Collection<? extends Option> typeItems) {
    isNotNull();
    if (typeItems == null) {
      failWithMessage("Expecting typeItems parameter not to be null.");
      return this;
    }
    Iterables.instance().assertDoesNotContain(info, actual.getTypeItems(), typeItems.toArray());
    return this;
  }

  /**
   * Empty check on the type items, using the same first-element test as hasNoCriticalityItems.
   */
  public ElementFormatterAssert hasNoTypeItems() {
    isNotNull();
    String assertjErrorMessage = "\nExpecting :\n  <%s>\nnot to have typeItems but had :\n  <%s>";
    if (actual.getTypeItems().iterator().hasNext()) {
      failWithMessage(assertjErrorMessage, actual, actual.getTypeItems());
    }
    return this;
  }

}
