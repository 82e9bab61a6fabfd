package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.rules.util.RuleUtil;

/**
 * Description of a rule category: its full id (parent ids joined with the separator) and its
 * description.
 */
public class CategoryDescription implements ICategoryDescription {

  private final String _sCategoryId;
  /**
   * The only field that can change, through setDescription.
   */
  private String _sDescription;
  private final char _separator;

  public CategoryDescription( String sCategoryId, String sDescription, char separator ) {
    _sCategoryId = sCategoryId;
    _sDescription = sDescription;
    _separator = separator;
  }

  /**
   * Creates a copy of the category.
   */
  public CategoryDescription( ICategoryDescription category ) {
    // Copies the id, description and separator; the copy has the same parent id.
    this( category.getCategoryId(), category.getDescription(), category.getSeparator() );
  }

  @Override
  public String getCategoryId() {
    return _sCategoryId;
  }

  /**
   * @return the id of the parent category, <code>null</code> for a top level category
   */
  @Override
  public String getParentId() {
    // The parent is computed from the id on every call and never stored.
    return RuleUtil.getParentId( _sCategoryId, _separator );
  }

  @Override
  public String getDescription() {
    return _sDescription;
  }

  public void setDescription( String sDescription ) {
    _sDescription = sDescription;
  }

  @Override
  public char getSeparator() {
    return _separator;
  }

  @Override
  public String toString() {
    return "Category: " + _sCategoryId; //$NON-NLS-1$
  }
}
