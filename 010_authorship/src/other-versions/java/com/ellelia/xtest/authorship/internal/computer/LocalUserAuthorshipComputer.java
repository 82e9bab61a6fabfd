/*
 * Answers every author query with the user name from general preferences, whatever file, line or
 * range is given. Only getDefaultAuthor substitutes the unknown-author name when no user name is
 * set. The lastAuthor and topAuthor variants may return null, which makes AuthorshipService try
 * its next computer. It is enabled by default.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractLocalAuthorshipComputer;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Implementation of scope computer that gives local user as a last author.
 *
 */
public class LocalUserAuthorshipComputer extends AbstractLocalAuthorshipComputer {

  public LocalUserAuthorshipComputer(IParasoftServiceContext context) {
    super(context);
  }

  /*
   * Implements  IAuthorshipComputer method.
   */
  @Override
  public String getDefaultAuthor() {
    // Falls back to the unknown-author name, which AuthorshipService's getDefaultAuthor skips, so
    // an unset user name never becomes the default author.
    String sAuthor = GeneralPreferences.get(_context).getUserName();
    if (sAuthor == null) {
      sAuthor = AuthorsPreferencesUtil.getUnknownAuthorName();
    }
    return sAuthor;
  }

  /*
   * Implements  IAuthorshipComputer method.
   */
  @Override
  public String lastAuthor(ITestableInput ifile, int line) {
    return lastAuthor(ifile);
  }

  /*
   * Implements  IAuthorshipComputer method.
   */
  @Override
  public String lastAuthor(ITestableInput ifile, int startLine, int endLine) {
    return lastAuthor(ifile);
  }

  /*
   * Implements  IAuthorshipComputer method.
   */
  @Override
  public String lastAuthor(ITestableInput ifile) {
    return GeneralPreferences.get(_context).getUserName();
  }

  /*
   * Implements  IAuthorshipComputer method.
   */
  @Override
  public String topAuthor(ITestableInput file, int startLine, int endLine)
      throws AuthorshipComputerException {
    return lastAuthor(file);
  }

  // ISupportedComputer impl

  /*
   * Implements  ISupportedComputer interface method.
   */
  @Override
  public String getKey() {
    // This key is what AuthorshipService lists in its unsupported-operation messages.
    return "scope.local";
  }

  /*
   * Implements  ISupportedComputer interface method.
   */
  @Override
  public String getName() {
    return Messages.LocalUserScopeComputer_Name;
  }

  /*
   * Implements  ISupportedComputer interface method.
   */
  @Override
  public boolean isDefaultEnabled() {
    return true;
  }

  @Override
  public String getDescription() {
    return Messages.LocalUserScopeComputer_ToolTip;
  }

}
