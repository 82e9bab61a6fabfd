/*
 * Turns a locator into a list of Selenium locators by trying a CSS form first and then an XPath
 * form. A form is kept only when it has content, so the list can be empty. Two locators are equal
 * here only when they are the same runtime class, and subclasses add their own field checks.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLocator implements ILocator {
  @Override
  public boolean equals(Object obj) {
    return (this == obj) || ((obj != null) && (getClass() == obj.getClass()));
  }

  @Override
  public List<SeleniumLocator> getPreferred() {
    List<SeleniumLocator> result = new ArrayList<>();
    addIfNotNull(result, SeleniumLocatorType.CSS, toCSS());
    addIfNotNull(result, SeleniumLocatorType.XPATH, toXPath());
    return result;
  }

  /**
   * Returns true only when the term passes StringUtil.hasContent and was added, so subclasses can
   * chain calls with || to stop at the first kind that applies.
   */
  public static boolean addIfNotNull(List<SeleniumLocator> result, SeleniumLocatorType type, String term) {
    return StringUtil.hasContent(term) && result.add(new SeleniumLocator(type, term));
  }
}
