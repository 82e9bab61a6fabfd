package com.ellelia.xtest.configuration.rules;

/**
 * Constants used across the rule metadata management system.
 */
public interface IRuleConstants {

  /**
   * Shared names for the rule metadata files and the XML tags and attributes read from them.
   */
  static final String RULE_NAME = "rules"; //$NON-NLS-1$

  static final String CAT_FILE_NAME = "categories.properties"; //$NON-NLS-1$
  static final String CATEGORY_TAG = "category"; //$NON-NLS-1$
  static final String RULE_TAG = "rule"; //$NON-NLS-1$
  static final String ID_ATTR = "id"; //$NON-NLS-1$
  static final String NAME_ATTR = "name"; //$NON-NLS-1$
  static final String DESCRIPTION_ATTR = "description"; //$NON-NLS-1$
  static final String SEVERITY_ATTR = "severity"; //$NON-NLS-1$
  static final String HEADER_ATTR = "header"; //$NON-NLS-1$
  static final String SCOPE_ATTR = "scope"; //$NON-NLS-1$
  static final String QUICKFIX_ATTR = "quickfix"; //$NON-NLS-1$
  static final String IMPL_ATTR = "impl"; //$NON-NLS-1$
  static final String AUTOGEN_ATTR = "autogen"; //$NON-NLS-1$

  static final String RULE_FILE_ELEMENT_NAME = "file"; //$NON-NLS-1$
  static final String RULE_FILE_PATH_ELEMENT_ATTR = "path"; //$NON-NLS-1$

  static final String RULES_FILE_NAME = "rules.xml"; //$NON-NLS-1$
  static final String RULEMAP_FILE_NAME = "rulemap.xml"; //$NON-NLS-1$
  
  /**
   * Unlike the other constants, this one has no non-translation marker.
   */
  static final String RULES_ZIP = "rules.zip";
}
