package com.ellelia.selenic.locator.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompoundLocatorTest {

  @Test
  public void nestedChainFollowedByAStepKeepsTheSeparator() {
    CompoundLocator nested = new CompoundLocator(false);
    nested.addLast(new TagNameLocator("table"), new TagNameLocator("tr"));
    CompoundLocator chain = new CompoundLocator(true);
    chain.addLast(nested, new TagNameLocator("td"));
    assertEquals("table > tr > td", chain.toCSS());
  }
}
