package com.ellelia.xtest.authorship.internal.authors.storage;

import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.preferences.PreferenceStoreUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.ISharingRepository;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.util.FirstEnabledRepositoryContainer;
import com.ellelia.xtest.share.api.util.PrefixedShare;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SharedMappingsStorage {

  public SharedMappingsStorage( IParasoftServiceContext context ) {
    _repository = new RepositoryContainerImpl( context );
  }

  /**
   * Set the share id.
   * 
   * @param sShareId
   */
  public void setShareId( String sShareId ) {
    _sShareId = sShareId;
  }

  /**
   * Set share path. It combines repository path and file name.
   * 
   * @param sPath path in the form like DIRECTORY_NAME/FILENAME
   */
  public void setSharePath( String sPath ) {
    // "authors/mapping" gives directory "authors" and file "mapping"; a bare name leaves the
    // directory null, which the share lookup treats as empty.
    File file = new File( sPath );
    _sDirectory = file.getParent();
    _sFileName = file.getName();
  }

  /**
   * Reads the mappings stored in the share and writes to a property preference store.
   */
  public IParasoftPreferenceStore readMappings() {
    // The store starts empty, so a missing or unreadable share yields an empty store rather than
    // null.
    IParasoftPreferenceStore result = PPreferenceStore.getCleanInstance();

    Properties properties = getStoredProperties();
    if( properties != null ) {
      PreferenceStoreUtil.addPropertiesToStore( result, properties );
    }

    return result;
  }

  /**
   * Returns null when no repository is enabled, the file is absent or empty, or reading fails;
   * failures are logged, never thrown.
   */
  protected Properties getStoredProperties() {
    ByteArrayInputStream stream = null;
    try {
      PrefixedShare baseShare = _repository.getShare( _sShareId, _sDirectory );
      if( baseShare == null ) {
        return null;
      }

      byte[] aFileData = baseShare.getFile( _sFileName );
      if( aFileData == null || aFileData.length <= 0 ) {
        return null;
      }
      stream = new ByteArrayInputStream( aFileData );

      Properties properties = new Properties();
      // Properties.load reads the bytes as ISO 8859-1 with escape sequences, not as the reader's
      // line format.
      properties.load( stream );
      return properties;
    } catch( ShareAccessException ex ) {
      Logger.getLogger().error( ex );
    } catch( IOException ex ) {
      Logger.getLogger().error( ex );
    } finally {
      IOUtils.close( stream );
    }
    return null;
  }

  private String _sShareId = "xtest"; //$NON-NLS-1$
  private String _sDirectory = DIRECTORY_NAME;
  private String _sFileName = AUTHORS_MAPPING_FILE_NAME;
  private RepositoryContainerImpl _repository = null;

  private static final String DIRECTORY_NAME = "authors"; //$NON-NLS-1$
  private static final String AUTHORS_MAPPING_FILE_NAME = "mapping"; //$NON-NLS-1$

  /**
   * Takes the first enabled repository supplied by the base container.
   */
  private static final class RepositoryContainerImpl extends FirstEnabledRepositoryContainer {

    /**
     * Creates the container.
     * @param context service context
     */
    public RepositoryContainerImpl( IParasoftServiceContext context ) {
      super( context );
    }

    /**
     * Access the share with the given id and path.
     * @param shareId share id
     * @param shareDirectoryPath share directory path, null is treated as empty
     * @return prefixed share object, or null if no repository is available
     * @throws ShareAccessException
     */
    public PrefixedShare getShare( String shareId, String shareDirectoryPath )
      throws ShareAccessException {
      ISharingRepository repository = getRepository();
      if( repository == null )
        return null;

      shareDirectoryPath = UString.getNotNull( shareDirectoryPath );
      return PrefixedShare.newShareForPath( repository, shareId, shareDirectoryPath );
    }
  }
}
