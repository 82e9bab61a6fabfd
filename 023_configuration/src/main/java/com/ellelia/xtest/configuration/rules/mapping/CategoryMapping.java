package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;

/**
 * Category entry of a rule map: a category id and its description.
 */
public class CategoryMapping implements ICategoryMapping {

  private final String _sCategoryId;
  private final String _sDescription;

  public CategoryMapping( String sCategoryId, String sDescription ) {
    _sCategoryId = sCategoryId;
    _sDescription = sDescription;
  }

  @Override
  public String getCategoryId() {
    return _sCategoryId;
  }

  @Override
  public String getDescription() {
    return _sDescription;
  }

  @Override
  public String toString() {
    // e.g. "CAT = Category description"; used for display and logging.
    return _sCategoryId + " = " + _sDescription; //$NON-NLS-1$
  }
}
