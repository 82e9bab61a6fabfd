/*
 * Stores a share in a SimpleCache by mapping a path tree onto flat cache keys. A file key is the
 * normalized path, the "///FILE///" marker, then the file name. Directories exist only as key
 * prefixes, so listDirs and getEntryAttributes derive structure from cache listings. Every method
 * first normalizes its path with LocalSharingSettings.PATH_SEPARATOR so that keys match across
 * calls. close marks the share closed and shuts down the cache.
 */
package com.ellelia.xtest.share.internal.local;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.cache.SimpleCache;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.ShareAttributes;
import com.ellelia.xtest.share.api.util.SharingPathUtil;

import java.util.HashSet;
import java.util.Set;

public class LocalShare implements IShare {

	private final SimpleCache _cache;
	private boolean _bClosed = false;

	public LocalShare(SimpleCache cache) {
		_cache = cache;
	}

	public String[] listFiles(String sPath) throws ShareAccessException {
		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		// Lists under the prefix of path plus marker, which is where putFile stores the files of
		// this path.
		return _cache.list(createFileKey(sPath, ""));
	}

	public String[] listDirs(String sPath) throws ShareAccessException {
		Set<String> result = new HashSet<String>();

		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		// Lists under the path itself, so the results mix file entries and deeper entries.
		String[] list = _cache.list(sPath);
		for (String sCandidatePath : list) {
			// Children starting with the file marker or the separator are taken to be file entries
			// and skipped; for the rest, only the first path segment is kept, and the set removes duplicates.
			if (sCandidatePath.startsWith(_FILE) || sCandidatePath.startsWith(LocalSharingSettings.PATH_SEPARATOR)) {
				// file
			} else {
				int separatorIndex = sCandidatePath.indexOf(LocalSharingSettings.PATH_SEPARATOR);
				// Index 0 cannot occur here because entries starting with the separator were
				// skipped above; -1 means a single segment. Example with "/": "a/b" and "a/c" both
				// add "a".
				if (separatorIndex > 0) {
					result.add(sCandidatePath.substring(0, separatorIndex));
				} else {
					result.add(sCandidatePath);
				}
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public void putFile(String sPath, String sName, byte[] abFile) {
		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		_cache.setBinaryData(createFileKey(sPath, sName), abFile);
	}

	public byte[] getFile(String sPath, String sName) {
		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		return _cache.getBinaryData(createFileKey(sPath, sName));
	}

	public void deletePath(String sPath) {
		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		// Deletes by the bare path prefix rather than a file key, unlike deleteEntry, which
		// removes one file key.
		_cache.deleteAll(sPath);
	}

	public void deleteEntry(String sPath, String sEntryName) throws ShareAccessException {
		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		_cache.delete(createFileKey(sPath, sEntryName));
	}

	public ShareAttributes getEntryAttributes(String sPath, String sEntryName) {
		sPath = SharingPathUtil.normalizePath(sPath, LocalSharingSettings.PATH_SEPARATOR);
		String[] asChildren = _cache.list(sPath);
		// An empty listing means the path is unknown, and null is returned rather than attributes.
		if (UArrays.isEmpty(asChildren)) {
			return null;
		}
		ShareAttributes result = new ShareAttributes();
		// The timestamp covers the whole path, not just the named entry.
		result.timestamp = _cache.getLastModificationTimeAll(sPath);
		result.type = ShareAttributes.ObjectType.Unknown;
		if (!UString.isEmptyTrimmed(sEntryName)) {
			// The marker plus the name, without the path, is compared against each child listed
			// for sPath. If none matches, the type stays Unknown.
			String sFile = createFileKey("", sEntryName);
			for (String sKey : asChildren) {
				if (sFile.equals(sKey)) {
					result.type = ShareAttributes.ObjectType.File;
					return result;
				}
			}
			return result;
		}
		// A blank entry name asks about the path itself, which has children and so is a Directory.
		result.type = ShareAttributes.ObjectType.Directory;
		return result;
	}

	public AsyncBoolResult isEditable(String sPath, AsyncParams asyncParams) {
		// Editability depends only on the cache, not on sPath.
		return AsyncBoolResult.getValue(asyncParams, _cache.canWrite());
	}

	public void close() {
		_bClosed = true;
		_cache.shutdown(true);
	}

	public boolean isClosed() {
		return _bClosed;
	}

	private static String createFileKey(String sNormalizedPath, String sName) {
		return sNormalizedPath + _FILE + sName;
	}

	/**
	 * Marker that separates path from file name in keys; listDirs relies on it to tell files from
	 * subdirectories.
	 */
	private static final String _FILE = "///FILE///";
}
