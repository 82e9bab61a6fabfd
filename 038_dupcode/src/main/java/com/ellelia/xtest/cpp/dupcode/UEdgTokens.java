package com.ellelia.xtest.cpp.dupcode;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * Class contains all constants related to uedg token file and some utilities.
 */
public class UEdgTokens 
{
	/**
	 * Token file version.
	 */
	public static final int VERSION = 1;
	
	/**
	 * Lines of this type are accepted and ignored without the debug message other unknown types
	 * get.
	 */
	private static final String HEADER = "HEADER";
	
	/// UEDG token declaration strings.
	private static final String TOKEN_NAME = "T";

	/**
	 * Data of these lines is either a new identifier name or, when it starts with a digit, the
	 * number of an identifier read earlier.
	 */
	private static final String IDENTIFIER_NAME = "I";
	
	private static final String _TOKEN_START_COL_PROP = "c";

	/**
	 * Optional inclusive end column; when absent it is derived from the token length.
	 */
	private static final String _TOKEN_END_COL_PROP = "e";

	/**
	 * Data of this line is the id of the file whose tokens follow.
	 */
	private static final String START_FILE_NAME = "SF";

	/**
	 * Data of this line is the line number given to every following token until the next such
	 * line.
	 */
	private static final String START_LINE_NAME = "SL";

	/**
	 * Registers a file: the data is its path, the id comes from the property below.
	 */
	private static final String FILE_NAME = "F";
	
	/**
	 * Property holding the numeric id that SF lines and tokens refer to.
	 */
	private static final String _FILE_ID_PROP = "id";
	
	private UEdgTokens()
	{
		// nothing to do here, move along        
	}
	
	/**
	 * Read all final output tokens from uedg filer, skipping all other stuff.
	 * Treat all tokens as simple tokens.
	 */
	public static Map<String, Queue<SimpleToken>> readTokens(File fileWithTokens)
	{
		// One tokenizer holds the cursor state and results for the whole scan, so it is not shared
		// between files.
		FileTokenizer obTokenizer = new FileTokenizer();
		Map<String, Queue<SimpleToken>> lstTokenLists = null;
			
		try {
			// Only IOException is handled below; on it the partly filled result is dropped and an
			// empty map returned.
			IOUtil.scanFile(fileWithTokens, "UTF-8", obTokenizer, false);
			lstTokenLists = obTokenizer.getTokens();
			// Controlled by a system property read once when the class loads.
			if (_DEBUG_DUMP_TOKENS) {
				debugDumpTokens(lstTokenLists);
			}
		} catch (IOException ex) {
			Logger.getLogger().error(ex.getMessage());
			lstTokenLists = new HashMap<String, Queue<SimpleToken>>();
		}
		
		return lstTokenLists;
	}
	
	
	/**
	 * The three pipe-separated fields of one input line; sData may itself contain '|' because the
	 * split stops at three parts.
	 */
	public static class TokenRawData {
		/** Token type */
		public String sType = null;
		/** Token properties */
		public String sProperties = null;
		/** Token data */
		public String sData = null;
	}
	
	
	/**
	 * Tokenizer class to fill input tokens by single file.
	 * It uses very simple/raw UEdg tokenizer to read files. Only final tokens are saved for later processing.
	 */
	private static class FileTokenizer implements IOUtil.ILineProcessor {

		/**
		 * Tokens per file path, in the order they appear in the input.
		 */
		private final Map<String, Queue<SimpleToken>> _tokens;

		/**
		 * File id to path, filled only by F lines; each id may be registered once.
		 */
		private final Map<Integer, String> _files;
		
		/**
		 * Identifier table numbered from 1 in order of appearance, used to resolve numeric
		 * back-references.
		 */
		private final Map<Integer, String> _identifiers;
		
		/**
		 * Set by SF lines; tokens before any SF line go to id 0, which then must have been
		 * registered by an F line.
		 */
		private int _currentFileId = 0;
		
		/**
		 * Set by SL lines; every token gets this as both start and end line, so tokens never span
		 * lines.
		 */
		private int _currentLine   = 0;
		
		/**
		 * Id whose list is held in _lastFileTokenList; only meaningful while that list is
		 * non-null.
		 */
		private int _lastFileId = 0;

		/**
		 * Nesting depth driven by compound-statement start and end flags, clamped at 0 and stored
		 * on each token.
		 */
		private int _scopeLevel = 0;

		private Queue<SimpleToken> _lastFileTokenList = null;

		public FileTokenizer()
		{
			_tokens       = new HashMap<String, Queue<SimpleToken>>();
			_files        = new HashMap<Integer, String>();
			_identifiers  = new HashMap<Integer, String>();
		}

		public Map<String, Queue<SimpleToken>> getTokens()
		{
			return _tokens;
		}

		/**Process single line of uedg file*/
		public boolean processLine(String sLine) throws IOException
		{
			// Null comes back for empty and '#' lines, which are skipped; a line without three
			// fields throws and ends the scan.
			TokenRawData trd = getTokenRawData(sLine);
			if (trd != null) {
				if (TOKEN_NAME.equals(trd.sType)) {
					processTokenInfo(trd.sProperties, trd.sData, false);
				} else if (IDENTIFIER_NAME.equals(trd.sType)) {
					processTokenInfo(trd.sProperties, trd.sData, true);
				} else if (FILE_NAME.equals(trd.sType)) {
					processFileInfo(trd.sProperties, trd.sData);
				} else if (START_FILE_NAME.equals(trd.sType)) {
					processStartFileInfo(trd.sProperties, trd.sData);
				} else if (START_LINE_NAME.equals(trd.sType)) {
					processStartLineInfo(trd.sProperties, trd.sData);
				} else if (!HEADER.equals(trd.sType)) {
					Logger.getLogger().debug("Unexpected token type: " + trd.sType);
				}
			}
			return true;
		}
		
		/**
		 * Process simple (T) and identifer (I) token.
		 * @param sProperties basic properites.
		 * @param sName token name/data.
		 * @param bIdentifier true if token is an identifier.
		 * @throws IOException on fatal error.
		 */
		private void processTokenInfo(String sProperties, String sName, boolean bIdentifier) throws IOException
		{
			// Property keys left in this map after the column keys are removed are treated as flag
			// attributes.
			final Map<String, String> mapProps = readProperties(sProperties);
			int iFlags = 0;
						
			if (bIdentifier) {
				if (sName.length() > 0 && Character.isDigit(sName.charAt(0))) {
					sName = _identifiers.get(Integer.parseInt(sName));
				} else {
					// The key is size plus one and entries are never removed, so keys stay
					// consecutive; a name repeated literally gets a new number each time.
					_identifiers.put(_identifiers.size() + 1, sName);
				}
				iFlags |= CppLightTokenFlags.IDENTIFIER_FLAG.getFlagValue();
			}
			
			final int iFileId  = _currentFileId;
			final int iStartL  = _currentLine,
			          iStartC  = Integer.parseInt(mapProps.remove(_TOKEN_START_COL_PROP));
			final int iEndL    = _currentLine, 
			          iEndC    = mapProps.containsKey(_TOKEN_END_COL_PROP) ? Integer.parseInt(mapProps.remove(_TOKEN_END_COL_PROP)) : iStartC + sName.length() - 1;
			
			// Only keys matter; values are ignored and keys absent from the table add no flag.
			for (Map.Entry<String, String> me : mapProps.entrySet()) {
				Integer iFlag = _ATTRIBUTE_TO_FLAG_MAP.get(me.getKey());
				if (iFlag != null) {
					iFlags |= iFlag.intValue();
				}
			}
			
 			// Level changes before the token is stored, so an opening token carries the deeper
 			// level and a closing token the outer one.
 			if ((iFlags & CppLightTokenFlags.START_COMPOUND_STATEMENT_FLAG.getFlagValue()) != 0) {
 				++_scopeLevel;
 			} else if ((iFlags & CppLightTokenFlags.END_COMPOUND_STATEMENT_FLAG.getFlagValue()) != 0) {
 				--_scopeLevel;
 				if (_scopeLevel < 0) {
 					// Unbalanced closings are logged and clamped so later tokens keep a
 					// non-negative level.
 					Logger.getLogger().warn("Scope level less than 0 at " + iFileId + ':' + iStartL + ':' + iStartC);
 					_scopeLevel = 0;
 				}
			} else if (sName.length() > 0 && (iFlags & CppLightTokenFlags.IDENTIFIER_FLAG.getFlagValue()) == 0) {
				// A non-identifier token starting with a letter or underscore, such as "while", is
				// flagged as keyword; "+" or "42" are not. Tokens that set either compound flag
				// skip this check.
				final char cFirst = sName.charAt(0);
				if (cFirst == '_'
				 || (cFirst >= 'a' && cFirst <= 'z')
				 || (cFirst >= 'A' && cFirst <= 'Z')) {
					iFlags |= CppLightTokenFlags.KEYWORD_FLAG.getFlagValue();
				}
			}

			// The current file id must have been registered by an F line, otherwise the scan fails
			// with IOException.
			final Queue<SimpleToken> lstTokensForFile = getTokenListForFile(iFileId);
			if (lstTokensForFile != null) {
				lstTokensForFile.add(new SimpleToken(1, 
				                                     iStartL, iStartC, iEndL, iEndC, 
				                                     iStartL, iFlags, _scopeLevel, sName));
			} else {
				throw new IOException("Invalid file id: " + iFileId);
			}
		}
		
		/**
		 * Process file information token.
		 * 
		 * @param sProperties basic properties.
		 * @param sFileName file path.
		 * @throws IOException on error.
		 */
		private void processFileInfo(String sProperties, String sFileName) throws IOException 
		{
			final Map<String, String> mapProps = readProperties(sProperties);
			final int iFileId  = Integer.parseInt(mapProps.get(_FILE_ID_PROP));
			
			final Queue<SimpleToken> lstTokensForFile = getTokenListForFile(iFileId);
			// A second F line for an id already registered is an error.
			if (lstTokensForFile == null) {
				createTokenListForFile(iFileId, sFileName);
			} else {
				throw new IOException("Invalid file id: " + iFileId);				
			}
		}
		
		/**
		 * Process start of the file information token.
		 * 
		 * @param sProperties basic properties.
		 * @param sFileId id of next file.
		 * @throws IOException on error.
		 */
		private void processStartFileInfo(String sProperties, String sFileId) throws IOException 
		{
			// The id is not checked here; it is checked only when the next token needs its list.
			final int iFileId = Integer.parseInt(sFileId);
			_currentFileId = iFileId;
		}

		/**
		 * Process start of the line information token.
		 * 
		 * @param sProperties basic properties.
		 * @param sLineId id of line where token appears.
		 * @throws IOException on error.
		 */
		private void processStartLineInfo(String sProperties, String sLineId) throws IOException 
		{
			// Stays in effect for every following token until the next SL line.
			final int iLine = Integer.parseInt(sLineId);
			_currentLine = iLine;
		}
		
		/**
		 * Returns the token queue for a registered id, or null when no F line registered it.
		 */
		private Queue<SimpleToken> getTokenListForFile(int iFileId)
		{
			Queue<SimpleToken> lstTokens;
			
			// The last looked-up list is cached to avoid two map lookups per token. The cache is
			// used only once a list has been stored in it, so id 0 is looked up like any other.
			if (_lastFileId == iFileId && _lastFileTokenList != null) {
				lstTokens = _lastFileTokenList;
			} else {
				final String sFileName = _files.get(iFileId);
				lstTokens = sFileName != null ?
				            _tokens.get(sFileName) : null;
				// Only found lists are cached, so an unknown id is looked up again each time.
				if (lstTokens != null) {
					_lastFileId        = iFileId;
					_lastFileTokenList = lstTokens;
				}
			}
			
			return lstTokens;
		}
		
		private void createTokenListForFile(int iFileId, String sFileName)
		{
			_files.put(Integer.valueOf(iFileId), sFileName);
			// A new empty queue per path; a path registered again under another id replaces the
			// queue stored for it.
			_tokens.put(sFileName, new ArrayDeque<SimpleToken>());
		}
		
		/// uedg token flags mapping
		private static final Map<String, Integer> _ATTRIBUTE_TO_FLAG_MAP = new HashMap<String, Integer>();
		static {
			// Each s_ or e_ key adds a start or end flag. B adds a declaration flag on top of
			// logical scope, C marks functions, E compound statements (which drive _scopeLevel), X
			// to a variable declarations and references, and most other letters only logical
			// scope.
			_ATTRIBUTE_TO_FLAG_MAP.put("s_A", Integer.valueOf(CppLightTokenFlags.START_CLASS_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_A", Integer.valueOf(CppLightTokenFlags.END_CLASS_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_B", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue() | CppLightTokenFlags.START_DECLARATION_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_B", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()   | CppLightTokenFlags.END_DECLARATION_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_C", Integer.valueOf(CppLightTokenFlags.START_FUNCTION_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_C", Integer.valueOf(CppLightTokenFlags.END_FUNCTION_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_D", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_D", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_E", Integer.valueOf(CppLightTokenFlags.START_COMPOUND_STATEMENT_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_E", Integer.valueOf(CppLightTokenFlags.END_COMPOUND_STATEMENT_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_F", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_F", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_G", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_G", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_H", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_H", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_I", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_I", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_J", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_J", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_K", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_K", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_L", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_L", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_M", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_M", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_N", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_N", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_O", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_O", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_P", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_P", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_Q", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_Q", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_R", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_R", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_S", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_S", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_T", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_T", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_U", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_U", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_V", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_V", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_W", Integer.valueOf(CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_W", Integer.valueOf(CppLightTokenFlags.END_LOGICAL_SCOPE_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_X", Integer.valueOf(CppLightTokenFlags.START_LOCAL_VARIABLE_DECL_NAME_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_X", Integer.valueOf(CppLightTokenFlags.END_LOCAL_VARIABLE_DECL_NAME_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_Y", Integer.valueOf(CppLightTokenFlags.START_GLOBAL_VARIABLE_DECL_NAME_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_Y", Integer.valueOf(CppLightTokenFlags.END_GLOBAL_VARIABLE_DECL_NAME_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_Z", Integer.valueOf(CppLightTokenFlags.START_LOCAL_VARIABLE_REF_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_Z", Integer.valueOf(CppLightTokenFlags.END_LOCAL_VARIABLE_REF_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("s_a", Integer.valueOf(CppLightTokenFlags.START_GLOBAL_VARIABLE_REF_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("e_a", Integer.valueOf(CppLightTokenFlags.END_GLOBAL_VARIABLE_REF_FLAG.getFlagValue()));
			// The keys fc, fpc and ic all set the numeric-constant flag.
			_ATTRIBUTE_TO_FLAG_MAP.put("fc",  Integer.valueOf(CppLightTokenFlags.NUM_CONSTANT_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("fpc", Integer.valueOf(CppLightTokenFlags.NUM_CONSTANT_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("ic",  Integer.valueOf(CppLightTokenFlags.NUM_CONSTANT_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("cc",  Integer.valueOf(CppLightTokenFlags.STRING_CONSTANT_FLAG.getFlagValue()));
			// String literals get both the literal and the string-constant flag.
			_ATTRIBUTE_TO_FLAG_MAP.put("sl",  Integer.valueOf(CppLightTokenFlags.STRING_LITERAL_FLAG.getFlagValue() | CppLightTokenFlags.STRING_CONSTANT_FLAG.getFlagValue()));
			_ATTRIBUTE_TO_FLAG_MAP.put("bl",  Integer.valueOf(CppLightTokenFlags.BOOL_CONSTANT_FLAG.getFlagValue()));
			// Setting the identifier flag this way on a T token also keeps it out of the keyword
			// guess.
			_ATTRIBUTE_TO_FLAG_MAP.put("i",   Integer.valueOf(CppLightTokenFlags.IDENTIFIER_FLAG.getFlagValue()));
			// Explicit keyword marking, independent of the first-character guess.
			_ATTRIBUTE_TO_FLAG_MAP.put("keyword",   Integer.valueOf(CppLightTokenFlags.KEYWORD_FLAG.getFlagValue()));
		}
		
	}
	
	/**
	 * Logs each file's tokens joined together, starting a new log line at each token with the
	 * logical-scope start flag, prefixed with that token's scope level.
	 */
	private static void debugDumpTokens(Map<String, Queue<SimpleToken>> mapTokens)
	{
	    for (Map.Entry<String, Queue<SimpleToken>> me : mapTokens.entrySet()) {
	        int iScopeLevel = 0;
	        StringBuffer sbTokens = new StringBuffer();
	        for (SimpleToken st : me.getValue()) {
	            iScopeLevel = st._scopeLevel;
	            if ((st._flags & CppLightTokenFlags.START_LOGICAL_SCOPE_FLAG.getFlagValue()) != 0) {
	            	if (sbTokens.length() > 0) {
	            		Logger.getLogger().debug(sbTokens.toString());
	            		sbTokens.setLength(0);
	            	}
	            	sbTokens.append(iScopeLevel).append(':');
	            }
	            sbTokens.append(st._sName);
	        }
            // Flushes tokens after the last scope start, or all tokens when none had the flag.
            if (sbTokens.length() > 0) {
            	Logger.getLogger().debug(sbTokens.toString());
            	sbTokens.setLength(0);
            }
	    }
	}
	
	/**
	 * Read and parse properties from input string.
	 * String sProperties should have format key1=value1:key2=value2...:keyN=valueN 
	 * @param sProperties input string with properties.
	 * @return Map of properties.
	 */
	public static Map<String, String> readProperties(String sProperties)
	{
		final Map<String, String> result = new HashMap<String, String>();
		
		// StringTokenizer skips empty segments, so "c=3::e=5" gives two entries and an empty
		// string gives an empty map.
		final StringTokenizer stProperties = new StringTokenizer(sProperties, ":");
		while (stProperties.hasMoreTokens()) { 
			final String   sProperty = stProperties.nextToken();
			final int      iPos      = sProperty.indexOf('=');
			// The split is at the first '=', so values may contain '='; a repeated key keeps its
			// last value, and parts without '=' are logged and dropped.
			if (iPos > -1) {
				result.put(sProperty.substring(0, iPos), sProperty.substring(iPos + 1));
			} else {
				Logger.getLogger().error("Invalid property definition: " + sProperty);
			}
		}
		
		return result;
	}
	
	/**
	 * The tokens file lives in the data storage directory for this package's storage id and the
	 * source file's identifier.
	 */
	public static File getTokensDataFile(IFileTestableInput input, ITestConfigurationServiceContext context) {
		final File fileDataDir = ConfigurationUtil.getDataStorage(context.getPreferences(), 
		                                                          _STORAGE_ID, 
		                                                          ScopeUtil.getSourceFileIdentifier(input));
		return new File(fileDataDir, TOKENS_DATA_FILE_NAME);
	}
	
	/**
	 * Storage id shared with getTokensDataFile, so other code can address the same storage.
	 */
	public static String getStorageId() {
		return _STORAGE_ID;
	}
	
	public static TokenRawData getTokenRawData(String sLine) throws IOException
	{
		TokenRawData trd = null;
		
		// Null, empty and '#'-led lines yield null instead of data.
		if (sLine != null && sLine.length() > 0 && sLine.charAt(0) != '#') {
			// Limit 3 keeps extra pipes in the data: "T|c=1|a|b" gives data "a|b".
			final String[] asStrings = sLine.split("\\|", 3);
			if (asStrings != null && asStrings.length == 3) { 
				trd = new TokenRawData();
				trd.sType       = asStrings[0];
				trd.sProperties = asStrings[1];
				trd.sData       = asStrings[2];
			} else {
				// Lines with fewer than two '|' separators are treated as corrupt input.
				throw new IOException("Cannot read line: " + sLine);
			}
		}

		return trd;
	}
	
	public static final String TOKENS_DATA_FILE_NAME = "tokens.data";
	
	/**
	 * The package name serves as the storage id.
	 */
	private static final String _STORAGE_ID = UEdgTokens.class.getPackage().getName();
	
	/**
	 * Any value other than "true", ignoring case, leaves dumping off.
	 */
	private static final boolean _DEBUG_DUMP_TOKENS = Boolean.valueOf(System.getProperty("com.ellelia.xtest.cpp.dupcode.UEdgTokens.debugDumpTokens", "false")).booleanValue();
}
