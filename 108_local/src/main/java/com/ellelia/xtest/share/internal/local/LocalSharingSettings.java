/*
 * Resolves the root directory for local shares from the service context, once at construction.
 */
package com.ellelia.xtest.share.internal.local;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

public class LocalSharingSettings
{

  private final IParasoftServiceContext _context;
  private final File _rootDir;

  public LocalSharingSettings(IParasoftServiceContext context) {
    _context = context;
    _rootDir = initRootDir();
  }

  public File getRootDir()
  {
    return _rootDir;
  }

  private File initRootDir()
  {
    // The first non-blank value wins. The order is the preference "local.share.dir", then the same
    // key in the context's store when the context is storable, else a "local" subfolder of the
    // module's local storage directory. Null or whitespace-only values fall through to the next
    // source.
    String dir = _context.getPreferences().getProperty( "local.share.dir" );
    if( !UString.isEmptyTrimmed( dir ) ) {
      return new File( dir );
    }
    if( _context instanceof IStorableServiceContext ) {
      IStorableServiceContext storable = (IStorableServiceContext)_context;
      dir = storable.getStore().getString( "local.share.dir" );
      if( !UString.isEmptyTrimmed( dir ) ) {
        return new File( dir );
      }
    }
    return new File( getDefaultRootDir(), "local" );
  }

  private File getDefaultRootDir()
  {
    return FileUtil.getLocalStorageDir( _context, STATE_MODULE_ID );
  }
  
  private static final String STATE_MODULE_ID = "com.ellelia.xtest.share";
}
