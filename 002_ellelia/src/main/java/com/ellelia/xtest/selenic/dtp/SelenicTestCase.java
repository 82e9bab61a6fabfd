/*
 * Represents one test inside a suite: an id, a name, an optional source file path and mutable
 * string attributes. The parent suite is the one passed in, and a location is built from the path
 * only when requested.
 */
package com.ellelia.xtest.selenic.dtp;

import com.ellelia.xtest.testcases.api.ITest;
import com.ellelia.xtest.testcases.api.ITestLocation;
import com.ellelia.xtest.testcases.api.ITestSuite;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SelenicTestCase implements ITest {

  private final SelenicTestSuite selenicTestSuite;
  private final String sourceFilePath;
  private final String id;
  private final String name;
  /**
   * Never holds null values, because adding null removes the name instead.
   */
  private final Map<String, String> attributes = new HashMap<>();

  public SelenicTestCase(SelenicTestSuite selenicTestSuite, String id, String name, String sourceFilePath) {
    this.selenicTestSuite = selenicTestSuite;
    this.id = id;
    this.name = name;
    this.sourceFilePath = sourceFilePath;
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
    return selenicTestSuite;
  }

  @Override
  public ITestLocation getTestLocation() {
    // Builds a new location object on each call; with no path, the test has no location.
    if (sourceFilePath != null) {
      return new SelenicTestLocation(new File(sourceFilePath));
    }
    return null;
  }

  @Override
  public void addAttribute(String name, String value) {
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
    // The key set is a live view of the map, so later additions and removals show through it.
    return attributes.keySet();
  }
}
