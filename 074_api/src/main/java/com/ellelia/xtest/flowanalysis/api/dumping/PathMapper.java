package com.ellelia.xtest.flowanalysis.api.dumping;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.flowanalysis.api.Messages;
import com.ellelia.xtest.flowanalysis.common.IOUtil;
import com.ellelia.xtest.flowanalysis.common.cache.GlobalObjectPools;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The purpose of this class is to map a potential path into a real path on a disk.
 * <p> In particular, this class can be used to replace relative/symbolic paths stored in DFS (data flow store) to files that can be found on disk. 
 * <p> The possible mapping is configured via the <i>flowanalysis.storage.path.mappings</i> property.
 * The value of this property should have the following format:
 * <p><i>key1=path1;key2=path2;...</i>
 * <p>Where <i>'key'</i> is a symbolic or relative path stored in DFS. <i>'path'</i> is an absolute path
 * to the directory that is possible to resolve a relative/symbolic path.
 * <p>For instance, the value of <i>flowanalysis.storage.path.mappings</i> can be
 * <p><i>_STARTDIR=c:/Agent/builds/agent</i>
 * <p>A path under that directory is then stored as <i>@{_STARTDIR}/Flowname.db</i>
 *
 */
public class PathMapper {
	
	private PathMapper() {
		//prevent from instantiation
	}
	
	/**
	 * The mappings are static, so they are shared, and getInstance always returns this one object.
	 */
	private static final PathMapper _INSTANCE = new PathMapper();
	/**
	 * Replaced wholesale by initializeMappings rather than cleared, so a reader iterating the old
	 * map keeps seeing a consistent snapshot.
	 */
	private static Map<String,String> _MAPPINGS = new ConcurrentHashMap<String,String>();

	/**
	 * ";" is not a regex metacharacter, so split uses it literally.
	 */
	private static final String INPUTS_SEPARATOR = ";";
	/**
	 * split takes a regex; the escaped "=" splits "k=a=b" into three parts, which is then rejected
	 * as improper.
	 */
	private static final String KEY_VALUE_SEPARATOR = "\\=";
	private static final String KEY_FORMAT = "@{%s}";

	public static PathMapper getInstance(){
		return _INSTANCE;
	}
	
	/**
	 * propertyValue must have the following format:
	 * <p> <i>key1=path1;key2=path2;...</i>
	 * <br> where <i>key</i> is a symbolic or relative path stored in DFS, <i>path</i> is absolute path that will be used instead of <i>key</i> 
	 */
	public static void initializeMappings(IConsole console, final String sMappings){
		// Every call discards earlier mappings; a null argument leaves no mappings at all, so both
		// unifyPath and recoverPath return paths unchanged apart from normalization.
		_MAPPINGS = new ConcurrentHashMap<String,String>();
		if(sMappings == null)
			return;
		// split drops trailing empty strings, so a trailing ";" is ignored. "a=x;;b=y", however,
		// yields an empty entry that is reported as improper.
		String[] keyValues = sMappings.split(
				INPUTS_SEPARATOR);
		for(String keyValue: keyValues){
			String[] aInput = keyValue.split(KEY_VALUE_SEPARATOR);
			// "k=" splits into just "k" because the trailing empty part is dropped, so an empty
			// path is reported as improper too.
			if(aInput.length == 2){
				// Only existing directories are accepted; a missing path or a plain file is
				// reported and skipped, not stored.
				File mappingDir = new File(aInput[1]);
				if(!mappingDir.exists()){
					// Problems are only reported, and the remaining entries are still processed.
					console.writeln(UFormat.format(Messages.PATH_MAPPER_DIR_DOES_NOT_EXISTS,
							new Object[]{"flowanalysis.storage.path.mappings",
							mappingDir}), MessageSeverity.HIGH);
				} else if(!mappingDir.isDirectory()){
					console.writeln(UFormat.format(Messages.PATH_MAPPER_IS_NOT_A_DIR,
							new Object[]{"flowanalysis.storage.path.mappings",
							mappingDir}), MessageSeverity.HIGH);
				}else {
					// Keys are stored already wrapped, e.g. "_STARTDIR" becomes "@{_STARTDIR}",
					// which is the prefix unifyPath writes and recoverPath looks for.
					final String sKey = String.format(KEY_FORMAT, aInput[0]);
					// A duplicate key is reported but the later entry still overwrites the earlier
					// one.
					if(_MAPPINGS.get(sKey) != null){
						console.writeln(UFormat.format(Messages.PATH_MAPPER_KEY_IS_DUPLICATED,
								new Object[]{"flowanalysis.storage.path.mappings",
								aInput[0]}), MessageSeverity.HIGH);
					}
					// The path is stored as written and normalized on each lookup, so its
					// canonical form is worked out again every time.
					_MAPPINGS.put(sKey, aInput[1]);
				}
			} else {
				console.writeln(UFormat.format(
						Messages.PATH_MAPPER_IMPROPER_MAPPING,
						new Object[]{"flowanalysis.storage.path.mappings"}
				), MessageSeverity.HIGH);
			}
		}
	}
	
	/**
	 * Replaces a leading mapped directory with its key, e.g. "c:/agent/builds/agent/Flowname.db"
	 * becomes "@{_STARTDIR}/Flowname.db"; the result is interned in the global string pool. With
	 * several matching mappings, the first found in map iteration order wins, which is not
	 * defined.
	 */
	public String unifyPath(String sPath){
		if(sPath == null){
			return sPath;
		}
		for(Map.Entry<String,String> entry: _MAPPINGS.entrySet()){
			String sValue = normalize(entry.getValue());
			// Normalizing inside the loop keeps the path in the same form as each mapped directory
			// before comparing prefixes.
			sPath = normalize(sPath);
			if(sPath.length() >= sValue.length() && sPath.startsWith(sValue)){
				// The key replaces exactly the characters of the normalized directory, so the
				// remainder keeps its normalized form.
				return GlobalObjectPools.INSTANCE.strings().get(entry.getKey() + sPath.substring(sValue.length()));
			}
		}
		// With no matching prefix the normalized path is returned, not the original text.
		return GlobalObjectPools.INSTANCE.strings().get(sPath);
	}
	
	/**
	 * Inverse of unifyPath: a path starting with a key gets the normalized directory back; other
	 * paths are returned as given.
	 */
	public String recoverPath(String sPath){
		if(sPath == null){
			return sPath;
		}
		for(Map.Entry<String,String> entry: _MAPPINGS.entrySet()){
			if(sPath.startsWith(entry.getKey())){
				// replace substitutes every occurrence of the key, not only the leading one.
				return sPath.replace(entry.getKey(), normalize(entry.getValue()));
			}
		}
		// Unlike in unifyPath, an unmatched path is neither normalized nor pooled.
		return sPath;
	}
	
	/**
	 * On Windows paths are lowercased first so prefix matching ignores case; the result is always
	 * canonical.
	 */
	private static String normalize(String sPath){
		// Lowercasing comes first, so on Windows both the mapped directory and the path are
		// compared in lower case.
		if(USystem.isWindowsOS()){
			sPath = sPath.toLowerCase();
		}
		return IOUtil.getCanonicalPath(new File(sPath));
	}
	
}
