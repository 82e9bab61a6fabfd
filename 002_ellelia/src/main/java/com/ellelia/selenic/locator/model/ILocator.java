/*
 * Something that can be rendered as XPath and as CSS, and that gives a list of preferred Selenium
 * locators. The match type is exact unless an implementation overrides it.
 */
package com.ellelia.selenic.locator.model;

import com.ellelia.selenic.util.StringMatch;

import java.util.List;

public interface ILocator {
  String toXPath();

  String toCSS();

  default StringMatch.MatchType getMatchType() {
    return StringMatch.MatchType.EXACT;
  }

  List<SeleniumLocator> getPreferred();
}
