package com.ellelia.xtest.results.reassignments;

import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Marks violations with their reassigned author.
 */
public class ReassignMarker implements IReassignMarker
{
  /**
   * Stores the reassigned author in the violation's attributes.
   * @param violation XMl wrapper for violation
   * @return author or null
   */
  @Override
  public String reassign( IViolation violation, IParasoftServiceContext ctx )
  {

    // The author is written to the "auth" attribute only when one was found, so an existing value
    // is not overwritten with null.
    String sReassignedAuthor = markReassigned( ctx, violation );
    if( sReassignedAuthor != null ) {
      violation.addAttribute( "auth", sReassignedAuthor ); //$NON-NLS-1$
    }
    return sReassignedAuthor;
  }

  /**
   * Determines the reassigned author, mapped through the authors preferences if available.
   * @param ctx the service context
   * @param violation XMl wrapper for violation
   * @return author or null
   */
  private static String markReassigned( IParasoftServiceContext ctx, IViolation violation )
  {
    String sAuthor = ReassignmentsUtil.getReassignedAuthor( violation, ctx );
    // Blank or whitespace-only authors count as no reassignment and give null.
    if( UString.isEmptyTrimmed( sAuthor ) ) {
      return null;
    }

    // Without an authors preferences service, the raw reassigned author is returned unmapped.
    IAuthorsPreferences authorsService = AuthorsPreferencesUtil.getAuthorsPreferences( ctx );
    if( authorsService == null ) {
      return sAuthor;
    }
    return authorsService.getMappedAuthor( sAuthor );
  }

}
