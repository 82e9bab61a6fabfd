package com.ellelia.xtest.scontrol.util;

import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;

/**
 * Utility methods for {@link IRepositoryPath}.
 */
public final class RepositoryPathUtil {

  private RepositoryPathUtil() {
    // prevent instantiation
  }

  /**
   * @see #toRepositoryPath(IRepositoryProperties, String)
   * @param sc A source control object.
   * @param sPath The external language path such as Subversion URI, Perforce depot path, or Perforce path.
   * @return {@link IRepositoryPath}, for unsupported source control vendors
   *          {@link RepositoryPath#RepositoryPath(String) path} representing the specified value.
   */
  public static IRepositoryPath toRepositoryPath( ISourceControl sc, String sPath ) {
    IRepositoryProperties props = sc.getRepositoryDescription().getRepositoryProperties();
    return toRepositoryPath( props, sPath );
  }

  /**
   * @param props An {@link IRepositoryProperties repository description}.
   * @param sPath The external language path such as Subversion URI, Perforce depot path, or Perforce path.
   * @return {@link IRepositoryPath}, for unsupported source control vendors
   *          {@link RepositoryPath#RepositoryPath(String) path} representing the specified value.
   */
  public static IRepositoryPath toRepositoryPath( IRepositoryProperties props, String sPath ) {
    // The vendor id picks the helper; an unknown vendor yields null.
    final ISourceControlHelper helper = ScmUtil.getHelper( props.getVendorId() );
    if (helper == null) {
      Logger.getLogger().warn( "Null "+ISourceControlHelper.class.getSimpleName()+" for: " + props );
      // Without a helper, a generic path built from the raw string is returned instead of failing.
      return new RepositoryPath( sPath );
    }
    else {
      return helper.toRepositoryPath( sPath );
    }
  }

}
