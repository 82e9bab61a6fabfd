/*
 * Resolves the local sharing root directory once, at construction. The "sharing.local.rootDir"
 * preference from the context's store is used when it is not blank. Otherwise the directory is
 * "local" under the module's local storage directory. PATH_SEPARATOR is the platform file
 * separator used for share paths.
 */
package com.ellelia.xtest.share.internal.local;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.common.services.IStorableServiceContext;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

@SuppressWarnings("Duplicates")
public class LocalSharingSettings {

	/**
	 * Platform dependent: "\" on Windows, "/" elsewhere.
	 */
	public static final String PATH_SEPARATOR = File.separator;

	public static final String REPOSITORY_ROOT_DIR_KEY = "sharing.local.rootDir";

	private final File _rootDir;
	/**
	 * Set lazily by getStore, which is synchronized.
	 */
	private IParasoftPreferenceStore _store = null;
	private final IParasoftServiceContext _context;

	public LocalSharingSettings(IParasoftServiceContext context) {
		_context = context;
		// Fixed here, so later preference changes do not move the root.
		_rootDir = initRootDir();
	}

	/**
	 * Gets local cache root dir
	 * @return dir
	 */
	public File getRootDir() {
		return _rootDir;
	}

	private synchronized IParasoftPreferenceStore getStore() {
		if (_store == null) {
			if (_context instanceof IStorableServiceContext) {
				_store = ((IStorableServiceContext) _context).getStore();
			} else {
				// context does not provide a store, use a clean one
				_store = PPreferenceStore.getCleanInstance();
			}
		}
		return _store;
	}

	private File initRootDir() {
		String sDir = getStore().getString(REPOSITORY_ROOT_DIR_KEY);
		// A blank or whitespace-only value counts as unset.
		if (!UString.isEmptyTrimmed(sDir)) {
			return new File(sDir);
		}
		// Example: a storage directory D gives D/local.
		return new File(getDefaultRootDir(), "local");
	}

	private File getDefaultRootDir() {
		return FileUtil.getLocalStorageDir(_context, STATE_MODULE_ID);
	}

	private static final String STATE_MODULE_ID = "com.ellelia.xtest.share";

}
