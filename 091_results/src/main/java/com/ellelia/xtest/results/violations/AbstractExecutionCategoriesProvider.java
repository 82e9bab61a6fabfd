/*
 * Builds a fixed catalog of execution categories for subclasses. The constructor runs two hooks in
 * turn: the first fills a map of root groups keyed by string, and the second fills a list of
 * subcategories with that map passed in so each one can find its parent group. getCategories hands
 * back that list. The two nested classes are immutable holders of ids and labels, one for leaf
 * categories and one for groups.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IExecutionCategoriesProvider;
import com.ellelia.xtest.results.api.IExecutionCategory;
import com.ellelia.xtest.results.api.IExecutionCategoryGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides predefined categories and groups.
 */
public abstract class AbstractExecutionCategoriesProvider implements IExecutionCategoriesProvider {

  private final Map<String,IExecutionCategoryGroup> _categories = new HashMap<String,IExecutionCategoryGroup>();
  private final List<IExecutionCategory> _subCategories;
  
  /**
   * Both hooks run inside the superclass constructor, before subclass field initializers, so they
   * can rely only on their arguments. During addRootCategories the list field is still null, so
   * getCategories would return null at that point.
   */
  protected AbstractExecutionCategoriesProvider() {
    addRootCategories(_categories);
    _subCategories = new ArrayList<IExecutionCategory>();
    addSubCategories(_subCategories,_categories);
  }

  /**
   * @see com.ellelia.xtest.results.api.IExecutionCategoriesProvider#getCategories()
   */
  @Override
  public List<IExecutionCategory> getCategories() {
    // Returns the field itself, so any change a caller makes to this list changes what later calls
    // see.
    return _subCategories;
  }
  
  protected abstract void addRootCategories(Map<String,IExecutionCategoryGroup> categories);
  
  protected abstract void addSubCategories(List<IExecutionCategory> categories,Map<String,IExecutionCategoryGroup> map);
  
  protected static class BuiltinCategory implements IExecutionCategory {
    private final String _sId;
    private final IExecutionCategoryGroup _parent;
    private final String _sLabel;
    private final String _sShortLabel;
    
    /**
     * Arguments come short label first, then full label, the same order as in BuiltinRootCategory.
     */
    protected BuiltinCategory(String sId,IExecutionCategoryGroup parent,String sShortLabel,String sLabel) {
      _sId = sId;
      _parent = parent;
      _sShortLabel = sShortLabel;
      _sLabel = sLabel;
    }
    
    /**
     * @see com.ellelia.xtest.results.api.IExecutionCategory#getCategoryId()
     */
    @Override
    public String getCategoryId() {
      return _sId;
    }

    /**
     * @see com.ellelia.xtest.results.api.IExecutionCategory#getCategoryGroup()
     */
    @Override
    public IExecutionCategoryGroup getCategoryGroup() {
      return _parent;
    }

    public String getLabel() {
      return _sLabel;
    }

    public String getShortLabel() {
      return _sShortLabel;
    }

  }
  
  protected static class BuiltinRootCategory implements IExecutionCategoryGroup {
    private final String _sId;
    private final String _sShortLabel;
    private final String _sLabel;
    private final String _sDescription;
    
    protected BuiltinRootCategory(String sId,String sShortLabel,String sLabel,String sDescription) {
      _sId = sId;
      _sShortLabel = sShortLabel;
      _sLabel = sLabel;
      _sDescription = sDescription;
    }
    
    /**
     * @see com.ellelia.xtest.results.api.IExecutionCategoryGroup#getCategoryGroupId()
     */
    @Override
    public String getCategoryGroupId() {
      return _sId;
    }

    public String getShortLabel() {
      return _sShortLabel;
    }

    public String getLabel() {
      return _sLabel;
    }

    public String getDescription() {
      return _sDescription;
    }

  }
  
}
