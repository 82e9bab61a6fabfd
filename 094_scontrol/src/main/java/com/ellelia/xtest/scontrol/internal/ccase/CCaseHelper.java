/*
 * Adapts the shared source control helper to ClearCase. Branch and display names are derived from
 * revision strings via CCaseUtil and RevisionSpec, editing needs a checkout first, and the
 * annotate calculator is not used. Repository paths go through CCasePath, with a plain
 * RepositoryPath as fallback.
 */
package com.ellelia.xtest.scontrol.internal.ccase;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

/**
 * Clearcase source control helper.
 */

public class CCaseHelper extends AbstractSourceControlHelper
{
   /**
    * Constructs clearcase source control helper.
    */

   public CCaseHelper()
   {
      super();
   }

   /**
    * Return the branch name for the provided revision specifier.
    */
   public String getBranchName( String sRevision )
   {
      return CCaseUtil.getBranchName( sRevision );
   }

   @Override
   public String getDisplayName( String sRevision )
   {
      // Only the name part of the parsed RevisionSpec is shown.
      RevisionSpec spec = RevisionSpec.parse( sRevision );
      return spec.getName();
   }

   public boolean needsCheckoutBeforeEdit()
   {
      return true;
   }

   public boolean isUsingAnnotateCalculator()
   {
      return false;
   }

   @Override
   public IRepositoryPath toRepositoryPath( String sRepositoryPath )
   {
      // A null from CCasePath.parse is logged and the text is wrapped unchanged, so callers still
      // get a path object.
      IRepositoryPath path = CCasePath.parse( sRepositoryPath );
      if( path != null ) {
         return path;
      }
      Logger.getLogger().warn( "Cannot parse ccase repository path: " + sRepositoryPath );
      return new RepositoryPath( sRepositoryPath );
   }
}
