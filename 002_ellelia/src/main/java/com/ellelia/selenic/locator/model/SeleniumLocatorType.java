/*
 * Lists the locator strategies and the strategy string that each one is sent as.
 */
package com.ellelia.selenic.locator.model;

/**
 * Defines possible Selenium locator types.
 */
public enum SeleniumLocatorType {
  ID("id"),
  NAME("name"),
  CLASS_NAME("class name"),
  TAG_NAME("tag name"),
  LINK_TEXT("link text"),
  PARTIAL_LINK_TEXT("partial link text"),
  CSS("css selector"),
  XPATH("xpath");

  private String value;

  SeleniumLocatorType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Matching ignores case, so "XPath" resolves to XPATH; an unknown value or a null one returns
   * null.
   */
  public static SeleniumLocatorType fromString(String val) {
    for (SeleniumLocatorType b : SeleniumLocatorType.values()) {
      if (b.value.equalsIgnoreCase(val)) {
        return b;
      }
    }

    return null;
  }
}
