/*
 * Exposes a rule body as a tree of named elements, each with an attribute map and child elements.
 */
package com.ellelia.xtest.configuration.api.rules;

import java.util.List;
import java.util.Map;

public interface IRuleDescriptionBody {

  List<Element> getElements();

  List<Element> getElements(String ns_and_name);

  public interface Element {
    String getName();

    Map<String, String> getAttributes();

    List<Element> getChildren();
  }
}
