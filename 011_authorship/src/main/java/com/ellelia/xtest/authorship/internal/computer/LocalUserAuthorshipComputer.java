package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.authorship.computer.AbstractLocalAuthorshipComputer;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Provides authorship for local user.
 */
public class LocalUserAuthorshipComputer extends AbstractLocalAuthorshipComputer {

  //---------------------------------------------------------------------------
  // Main
  //---------------------------------------------------------------------------

  /**
   * Constructor.
   */
  public LocalUserAuthorshipComputer(IParasoftServiceContext context)
  {
    super(context);
  }

  /**
   * Returns the user name specified in General Preferences.  Falls back
   * to the unknown author name.
   */
  @Override
  public String getDefaultAuthor()
  {
    String sAuthor = GeneralPreferences.get(_context).getUserName();
    // The fallback applies only when the user name is null; an empty name is returned as is.
    if(sAuthor == null) {
      sAuthor = AuthorsPreferencesUtil.getUnknownAuthorName();
    }
    return sAuthor;
  }

  /**
   * Returns the local Java user in General Preferences specified as author.
   */
  @Override
  public String lastAuthor(ITestableInput file, int line)
  {
    // The line number plays no part, because every line of every file is credited to the local
    // user.
    return lastAuthor(file);
  }

  /**
   * Returns the local Java user in General Preferences specified as author.
   */
  @Override
  public String lastAuthor(ITestableInput file, int beginLine, int endLine)
  {
    // The line range is ignored, for the same reason.
    return lastAuthor(file);
  }

  /**
   * Returns the local Java user in General Preferences specified as author.
   */
  @Override
  public String lastAuthor(ITestableInput ifile)
  {
    // This returns the raw user name with no unknown-author fallback, so it may be null where
    // getDefaultAuthor would not be.
    return GeneralPreferences.get(_context).getUserName();
  }
  
  /**
   * Returns the local Java user in General Preferences specified as author.
   */
  @Override
  public String topAuthor(ITestableInput file, int beginLine, int endLine)
    throws AuthorshipComputerException
  {
    // The top author is the same single local user; the range is ignored.
    return lastAuthor(file);
  }
  
  //---------------------------------------------------------------------------
  // Basic service properties
  //---------------------------------------------------------------------------

  /**
   * Service identification.
   */
  @Override
  public String getKey()
  {
    // This key is what getComputer matches, so changing it breaks lookups by key.
    return "scope.local"; //$NON-NLS-1$
  }
  
  /**
   * Service name.
   */
  public String getName()
  {
    return Messages.LocalUserScopeComputer_Name;
  }

  /**
   * Whether the service is enabled by default.
   */
  @Override
  public boolean isDefaultEnabled()
  {
    return true;
  }
  
  /**
   * Service description.
   */
  public String getDescription() 
  {
    return Messages.LocalUserScopeComputer_ToolTip;
  }
}
