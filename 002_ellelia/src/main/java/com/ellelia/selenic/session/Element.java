/*
 * Value type for an element's locator, term and xpath, written to JSON with null fields left out.
 * equals compares all three fields and treats two nulls as equal.
 */
package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Element {

  private String locator, term, xpath;

  /**
   * The no-argument constructor and setters let a JSON binder build instances field by field.
   */
  public Element() {
  }

  public Element(String locator, String term, String xpath) {
    this.locator = locator;
    this.term = term;
    this.xpath = xpath;
  }

  public void setLocator(String locator) {
    this.locator = locator;
  }

  public String getLocator() {
    return locator;
  }

  public String getTerm() {
    return term;
  }

  public void setTerm(String term) {
    this.term = term;
  }

  public String getXpath() {
    return xpath;
  }

  public void setXpath(String xpath) {
    this.xpath = xpath;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Element))
      return false;
    Element other = (Element)obj;
    if (!Objects.equals(locator, other.locator))
      return false;
    if (!Objects.equals(term, other.term))
      return false;
    if (!Objects.equals(xpath, other.xpath))
      return false;
    return true;
  }

}
