/*
 * Pairs a Selenium locator strategy with its search term. Equality and hash code depend on both
 * the type and the term.
 */
package com.ellelia.selenic.locator.model;

public class SeleniumLocator {
  private final SeleniumLocatorType type;
  private final String term;

  public SeleniumLocator(SeleniumLocatorType type, String term) {
    this.type = type;
    this.term = term;
  }

  public SeleniumLocatorType getType() {
    return type;
  }

  /**
   * Returns the strategy's string from the enum, such as "css selector", and not the term.
   */
  public String getLocator() {
    return type.getValue();
  }

  public String getTerm() {
    return term;
  }

  @Override
  public String toString() {
    return type + ": " + term; //$NON-NLS-1$
  }

  @Override
  public int hashCode() {
    // Builds the hash from the type's string value and the term, matching the fields that equals
    // compares.
    return type.getValue().hashCode() + term.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }

    SeleniumLocator other = (SeleniumLocator)obj;
    return type.equals(other.type) && term.equals(other.term);
  }
}
