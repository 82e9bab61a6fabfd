/*
 * Names the XML elements and attributes the rule file parser recognizes, plus resource names for
 * rule files; categories are named by the name attribute and rules by the id attribute.
 */
package com.ellelia.xtest.flowanalysis.rules.parser;

public interface IRuleConstants {

  String RULE_NAME = "rules";
  String CAT_FILE_NAME = "categories.properties";

  String CATEGORY_TAG = "category";
  String RULE_TAG = "rule";

  String ID_ATTR = "id";
  String NAME_ATTR = "name";
  String DESCRIPTION_ATTR = "description";
  String SEVERITY_ATTR = "severity";
  String HEADER_ATTR = "header";
  String SCOPE_ATTR = "scope";
  String IMPL_ATTR = "impl";
  String AUTOGEN_ATTR = "autogen";

  String RULE_FILE_ELEMENT_NAME = "file";
  String RULE_FILE_PATH_ELEMENT_ATTR = "path";

}
