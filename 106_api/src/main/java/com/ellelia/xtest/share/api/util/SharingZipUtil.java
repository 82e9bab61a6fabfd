package com.ellelia.xtest.share.api.util;

import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;

import java.io.IOException;

/**
 * Util class that handles compression and decompression of stored file
 * contents.
 */
public final class SharingZipUtil {

  //////////////////////////////////////////////////////////////////////////////
  // Public static methods

  /**
   * Compresses the given contents (unless the name already denotes a zip file)
   * and stores them in the share.
   * 
   * @param share
   *          share to store the file in.
   * @param sNamespace
   *          namespace to use.
   * @param sName
   *          name of the file to store. It is converted to a zip name if it
   *          does not denote a zip file.
   * @param abContents
   *          raw contents of the file.
   * @return the name under which the file was stored.
   * @throws IOException
   *           if there was a problem creating a compressed version.
   * @throws ShareAccessException
   *           if accessing the repository throws unexpectedly
   */
  public static String putZippedFile( IShare share, String sNamespace, String sName, byte [] abContents )
  throws IOException, ShareAccessException
  {
    // compress if not a zip file
    if( !ZipUtils.isZipFile( sName ) ) {
      // The contents are compressed before the name is changed, because toZipByteArray is given
      // the original name.
      abContents = ZipUtils.toZipByteArray( sName, abContents );
      sName = ZipUtils.getZipName( sName );
    }
    // A name that already denotes a zip file is stored unchanged, with its contents taken as
    // already compressed.
    share.putFile( sNamespace, sName, abContents );
    // Callers need the returned name to read or delete the entry later, since it can differ from
    // the one passed in.
    return sName;
  }

  /**
   * Retrieves the zipped file from the share and returns its unzipped content.
   * 
   * @param share
   *          share to read the file from.
   * @param sNamespace
   *          namespace to use.
   * @param sName
   *          name of the file to retrieve content from. It is converted to a
   *          zip name if it does not denote a zip file.
   * @return the unzipped content of the file or <code>null</code> if the file was not
   *         found or is empty.
   * @throws IOException
   *           if there was a problem decompressing the content.
   * @throws ShareAccessException
   *           if accessing the repository throws unexpectedly
   */
  public static byte [] getZippedFile( IShare share, String sNamespace, String sName )
  throws IOException, ShareAccessException
  {
    byte [] abContents = null;
    // The name is mapped the same way as in putZippedFile, so a file stored there is found under
    // the name it was stored under.
    if( !ZipUtils.isZipFile( sName ) ) {
      sName = ZipUtils.getZipName( sName );
    }
    byte [] abZipped = share.getFile( sNamespace, sName );
    // A missing entry and a zero-length entry both give null rather than an attempt to unzip
    // nothing.
    if ((abZipped != null) && (abZipped.length > 0)) {
      abContents = ZipUtils.unzipContents( abZipped );
    }
    return abContents;
  }

  /**
   * Deletes the given zipped file.
   * 
   * @param share
   *          share to delete the file from.
   * @param sNamespace
   *          the namespace to use.
   * @param sName
   *          the name of the file to delete. It is converted to a zip name if it
   *          does not denote a zip file.
   * @throws ShareAccessException
   *           if accessing the repository throws unexpectedly
   */
  public static void deleteZippedFile( 
    IShare share, String sNamespace, String sName ) throws ShareAccessException 
  {
    // Uses the same name mapping as putZippedFile, so the stored entry is the one removed.
    if( !ZipUtils.isZipFile(sName ) ){
      sName = ZipUtils.getZipName( sName );
    }
    share.deleteEntry( sNamespace, sName );
  }

  //////////////////////////////////////////////////////////////////////////////
  // Private constructor

  private SharingZipUtil() {
    // disabled
  }
}
