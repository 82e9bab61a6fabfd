package com.ellelia.xtest.common.ui.testassist.analysis;

import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;

/**
 * Supplies defaults for subclasses: severity 3, no important nodes, and hints made of a header
 * plus whatever buildHints adds.
 */
public abstract class AbstractPostRunVisitorResult implements IPostRunVisitorResult {

  // used to pass readable category information to results
  private final String _sCategoryName;

  // identifiers for categories
  public static final String CATEGORY_CLEAN_ENVIRONMENT = "Clean test environment";
  /**
   * These category strings are shown to the user, since getHints uses the category name as the
   * HTML header.
   */
  public static final String CATEGORY_EXCEPTIONS = "Exceptions / assertion errors";
  public static final String CATEGORY_TEST_ISOLATION = "Test isolation";
  public static final String CATEGORY_GOOD_PRACTICES = "Good practices";

  /**
   * Create post-run result for a category.
   * 
   * @param sCategoryName the name of the category for this result
   */
  protected AbstractPostRunVisitorResult( String sCategoryName ) {
    _sCategoryName = sCategoryName;
  }

  @Override
  public String getCategoryName() {
    return _sCategoryName;
  }

  @Override
  public int getSeverity() {
    // A default of 3; ExceptionsVisitor overrides it with 2.
    return 3;
  }

  @Override
  public FlowTreeNode[] getImportantNodes() {
    // A null return means the result has no important nodes, so callers must check for null before
    // reading the array.
    return null;
  }

  @Override
  public String getHints() {
    // The order matters: the header goes first, then the subclass hints, then build() closes the
    // body and html tags.
    HintsBuilder builder = new HintsBuilder();
    builder.header( getCategoryName() );
    buildHints( builder );
    return builder.build();
  }

  /**
   * Description and links.
   * To be implemented by subclasses.
   * @param aHintsBuilder builder to add the hints to
   */
  protected void buildHints( HintsBuilder aHintsBuilder ) {
    // default implementation with empty text
  }
}
