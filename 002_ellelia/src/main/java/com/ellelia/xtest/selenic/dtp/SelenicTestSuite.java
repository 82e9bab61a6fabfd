/*
 * Top-level test suite with a name, an id and string attributes; it has no parent, location or
 * author. Test cases point to a suite through their own parent link.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.testcases.api.ITestArtifact;
import com.ellelia.xtest.testcases.api.ITestLocation;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelenicTestSuite implements ITestSuite {
  private final String name;
  private final String id;
  private final Map<String, String> attributes = new HashMap<>();

  /**
   * Arguments are name then id, the reverse of SelenicTestCase's id-then-name order, so callers
   * must not swap them.
   */
  public SelenicTestSuite(String name, String id) {
    this.name = name;
    this.id = id;
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ITestSuite getParentSuite() {
    return null;
  }

  @Override
  public ITestLocation getTestLocation() {
    return null;
  }

  @Override
  public ITestArtifact[] getTests() {
    return null;
  }

  @Override
  public void addAttribute(String name, String value) {
    // Adding a null value removes the attribute, so stored values are never null;
    // getAttributeNames returns a live view of these keys.
    if (value != null) {
      attributes.put(name, value);
    } else {
      attributes.remove(name);
    }
  }

  @Override
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public Set<String> getAttributeNames() {
    return attributes.keySet();
  }
}
