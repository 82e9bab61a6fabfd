/*
 * Builds the default compiler option sets implied by a project's general settings
 * (UseDebugLibraries, CharacterSet, UseOfMfc, UseOfAtl, AppContainerApplication,
 * ConfigurationType, WholeProgramOptimization) as PropertySheetOptions.
 * getBuiltInPropertySheetOptions starts from getCommonOptions and merges the specialised sets in a
 * fixed order. The mergeOptions overloads copy options into a plain map and resolve macros against
 * what the map already holds. It also provides two helpers for the SAX handlers: evaluating
 * MSBuild Condition attributes and decoding %XX escapes in element text.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import com.ellelia.xtest.cpp.util.build.IBuiltInMacroResolver;
import com.ellelia.xtest.cpp.util.build.VcOptionsUtil;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class OptionsUtil {

	/**
	 * Option key written by both getCommonOptions and getMFCOptions, so both sets can produce a
	 * RuntimeLibrary value.
	 */
	private final static String RUNTIME_LIBRARY = "RuntimeLibrary"; //$NON-NLS-1$

	private final static String PREPROCESSOR_DEFINITIONS = "PreprocessorDefinitions"; //$NON-NLS-1$
	private final static String MULTIBYTE = "Multibyte"; //$NON-NLS-1$
	private final static String UNICODE = "Unicode"; //$NON-NLS-1$
	private final static String DYNAMIC = "Dynamic"; //$NON-NLS-1$
	private final static String STATIC = "Static"; //$NON-NLS-1$

	private final static String USE_OF_ATL = "UseOfAtl"; //$NON-NLS-1$
	private final static String USE_OF_MFC = "UseOfMfc"; //$NON-NLS-1$
	private final static String CHARACTER_SET = "CharacterSet"; //$NON-NLS-1$
	private final static String USE_DEBUG_LIBRARIES = "UseDebugLibraries"; //$NON-NLS-1$

	private final static String MULTI_THREADED = "MultiThreaded"; //$NON-NLS-1$
	private final static String MULTI_THREADED_DEBUG = "MultiThreadedDebug"; //$NON-NLS-1$
	private final static String DEFAULT = "Default"; //$NON-NLS-1$

	private final static String WHOLE_PROGRAM_OPTIMIZATION = "WholeProgramOptimization"; //$NON-NLS-1$

	private OptionsUtil(){
		// Prevents this class from being instantiated
	}

	/**
	 * The match ignores case: Unicode adds _UNICODE and UNICODE, and Multibyte adds _MBCS. Any
	 * other value, including null, gives an empty option set rather than an error.
	 */
	public static PropertySheetOptions getCharacterSetOptions( String sOptionValue ){
		PropertySheetOptions options = new PropertySheetOptions();
		if( UNICODE.equalsIgnoreCase( sOptionValue ) ){
			options.addCompilerOption( PREPROCESSOR_DEFINITIONS, "_UNICODE;UNICODE;%(PreprocessorDefinitions)" ); //$NON-NLS-1$
		}else if( MULTIBYTE.equalsIgnoreCase( sOptionValue ) ){
			options.addCompilerOption( PREPROCESSOR_DEFINITIONS, "_MBCS;%(PreprocessorDefinitions)" ); //$NON-NLS-1$
		}
		return options;
	}

	/**
	 * Static picks the static runtime, MultiThreadedDebug when UseDebugLibraries is 'true' (any
	 * case) and MultiThreaded otherwise; Dynamic defines _AFXDLL instead. generalOptions must not
	 * be null, because it is read before sOptionValue is checked.
	 */
	public static PropertySheetOptions getMFCOptions( String sOptionValue, Map<String,String> generalOptions ){
		boolean bDebugLibraries = "true".equalsIgnoreCase(generalOptions.get(USE_DEBUG_LIBRARIES)); //$NON-NLS-1$
		PropertySheetOptions options = new PropertySheetOptions();
		if( STATIC.equalsIgnoreCase( sOptionValue ) ){
			options.addCompilerOption( RUNTIME_LIBRARY, bDebugLibraries ? MULTI_THREADED_DEBUG : MULTI_THREADED );
		}else if( DYNAMIC.equalsIgnoreCase( sOptionValue ) ){
			options.addCompilerOption( PREPROCESSOR_DEFINITIONS, "_AFXDLL;%(PreprocessorDefinitions)" ); //$NON-NLS-1$
		}
		return options;
	}

	/**
	 * Static maps to _ATL_STATIC_REGISTRY and Dynamic to _ATL_DLL; any other value, null included,
	 * gives no options.
	 */
	public static PropertySheetOptions getATLOptions( String sOptionValue ){
		PropertySheetOptions options = new PropertySheetOptions();
		if( STATIC.equalsIgnoreCase( sOptionValue ) ){
			options.addCompilerOption( PREPROCESSOR_DEFINITIONS, "_ATL_STATIC_REGISTRY;%(PreprocessorDefinitions)" ); //$NON-NLS-1$
		} else if( DYNAMIC.equalsIgnoreCase( sOptionValue ) ){
			options.addCompilerOption( PREPROCESSOR_DEFINITIONS, "_ATL_DLL;%(PreprocessorDefinitions)" ); //$NON-NLS-1$
		}
		return options;
	}

	/**
	 * A fixed set used when AppContainerApplication is true. Unlike the other sets here, the new
	 * definitions come after the %(PreprocessorDefinitions) reference.
	 */
	public static PropertySheetOptions getAppContainerApplicationOptions() {
		PropertySheetOptions options = new PropertySheetOptions();
		options.addCompilerOption( "PreprocessorDefinitions", "%(PreprocessorDefinitions);WINAPI_FAMILY=WINAPI_FAMILY_APP;__WRL_NO_DEFAULT_LIB__" );
		options.addCompilerOption( "CompileAsWinRT", "true" );
		options.addCompilerOption( "MultiProcessorCompilation", "true" );
		options.addCompilerOption( "WinRTNoStdLib", "true" );
		options.addCompilerOption( "MinimalRebuild", "false" );
		options.addCompilerOption( "WarningLevel", "3" );
		options.addCompilerOption( "ExceptionHandling", "Sync" );
		return options;
	}

	/**
	 * Baseline compiler options for every configuration; only UseDebugLibraries is read. 'true'
	 * gives the debug DLL runtime, fast runtime checks, disabled optimization and minimal rebuild.
	 * Any other value, or none, gives the release DLL runtime with default checks. Every entry
	 * after the branch is fixed.
	 */
	public static PropertySheetOptions getCommonOptions( Map<String,String> generalOptions ){
		boolean bDebugLibraries = "true".equalsIgnoreCase(generalOptions.get(USE_DEBUG_LIBRARIES)); //$NON-NLS-1$
		PropertySheetOptions options = new PropertySheetOptions();

		if (bDebugLibraries) {
			options.addCompilerOption( RUNTIME_LIBRARY, "MultiThreadedDebugDll" ); //$NON-NLS-1$
			options.addCompilerOption( "BasicRuntimeChecks", "EnableFastChecks" ); //$NON-NLS-1$
			options.addCompilerOption( "Optimization", "Disabled" ); //$NON-NLS-1$ //$NON-NLS-2$
			options.addCompilerOption( "MinimalRebuild", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// The release branch sets no Optimization; getCommonOptionsForFile adds MaxSpeed later
			// when BasicRuntimeChecks is Default.
			options.addCompilerOption( RUNTIME_LIBRARY, "MultiThreadedDll" ); //$NON-NLS-1$
			options.addCompilerOption( "BasicRuntimeChecks", DEFAULT ); //$NON-NLS-1$
			options.addCompilerOption( "MinimalRebuild", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		}

		options.addCompilerOption( "AssemblerOutput", "NoListing" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "UndefineAllPreprocessorDefinitions", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "BrowseInformation", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "CompileAs", DEFAULT ); //$NON-NLS-1$
		options.addCompilerOption( "DisableLanguageExtensions", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "ErrorReporting", "Queue" ); //$NON-NLS-1$//$NON-NLS-2$
		options.addCompilerOption( "ExpandAttributedSource", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "ExceptionHandling", "Sync" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "EnableFiberSafeOptimizations", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "EnableEnhancedInstructionSet", "NotSet" ); //$NON-NLS-1$ //$NON-NLS-2$

		options.addCompilerOption( "FloatingPointModel", "Precise" ); //$NON-NLS-1$//$NON-NLS-2$
		options.addCompilerOption( "ForceConformanceInForLoopScope", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "GenerateXMLDocumentationFiles", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "InlineFunctionExpansion", DEFAULT ); //$NON-NLS-1$
		options.addCompilerOption( "IntrinsicFunctions", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "IgnoreStandardIncludePath", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "OmitDefaultLibName", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "FavorSizeOrSpeed", "Neither" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "WholeProgramOptimization", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "ObjectFileName", "$(IntDir)" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "PrecompiledHeader", "NotUsing" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "PrecompiledHeaderFile", "StdAfx.h" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "PrecompiledHeaderOutputFile", "$(IntDir)$(TargetName).pch" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "ProgramDataBaseFileName", "$(IntDir)vc$(PlatformToolsetVersion).pdb" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "PreprocessToFile", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "PreprocessKeepComments", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "PreprocessSuppressLineNumbers", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "ShowIncludes", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "SuppressStartupBanner", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "BufferSecurityCheck", "true" );//$NON-NLS-1$//$NON-NLS-2$
		options.addCompilerOption( "StructMemberAlignment", DEFAULT ); //$NON-NLS-1$
		options.addCompilerOption( "SmallerTypeCheck", "false" ); //$NON-NLS-1$//$NON-NLS-2$
		options.addCompilerOption( "TreatWarningAsError", "false" ); //$NON-NLS-1$//$NON-NLS-2$
		options.addCompilerOption( "TreatWChar_tAsBuiltInType", "true" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "UseFullPaths", "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "WarningLevel", "Level1" ); //$NON-NLS-1$//$NON-NLS-2$
		options.addCompilerOption( "DebugInformationFormat", "ProgramDatabase" ); //$NON-NLS-1$ //$NON-NLS-2$
		options.addCompilerOption( "OmitFramePointers", "false" ); //$NON-NLS-1$ //$NON-NLS-2$

		return options;
	}

	/**
	 * Computes per-file extras from a file's options. Optimization becomes MaxSpeed when
	 * BasicRuntimeChecks is missing or Default, and CallingConvention becomes Cdecl when
	 * CLRSupport is missing or false. For example, {BasicRuntimeChecks=EnableFastChecks,
	 * CLRSupport=true} gives an empty map. fileOptions is only read; the result is always a new
	 * HashMap.
	 */
	public static Map<String,String> getCommonOptionsForFile( Map<String,String> fileOptions ){
		Map<String,String> options = new HashMap<String,String>();
		String sBasicRuntimeChecks = fileOptions.get( "BasicRuntimeChecks" ); //$NON-NLS-1$
		if( sBasicRuntimeChecks == null || DEFAULT.equalsIgnoreCase(sBasicRuntimeChecks) ){
			options.put( "Optimization", "MaxSpeed" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String sClrSupport = fileOptions.get( "CLRSupport" ); //$NON-NLS-1$
		if( sClrSupport == null || "false".equalsIgnoreCase(sClrSupport) ){ //$NON-NLS-1$
			options.put( "CallingConvention", "Cdecl" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return options;
	}

	public static PropertySheetOptions getDynamicLinkLibraryOptions() {
		PropertySheetOptions options = new PropertySheetOptions();
		options.addCompilerOption( PREPROCESSOR_DEFINITIONS, "_WINDLL;%(PreprocessorDefinitions)" );
		return options;
	}

	/**
	 * Merges in this order: the character set, MFC, ATL, app container and DLL sets, each only
	 * when its general option is present or matches. For example, {UseDebugLibraries=true,
	 * CharacterSet=Unicode, ConfigurationType=Application} gives the debug common options plus the
	 * Unicode definitions and no _WINDLL.
	 */
	public static PropertySheetOptions getBuiltInPropertySheetOptions( Map<String,String> generalOptions ){
		PropertySheetOptions options = getCommonOptions(generalOptions);

		String sCharacterSet = generalOptions.get(CHARACTER_SET);
		if( sCharacterSet != null ){
			options.merge( OptionsUtil.getCharacterSetOptions(sCharacterSet) );
		}
		String sUseOfMfc = generalOptions.get(USE_OF_MFC);
		if( sUseOfMfc != null ){
			options.merge( OptionsUtil.getMFCOptions(sUseOfMfc, generalOptions) );
		}
		String sUseOfAtl = generalOptions.get(USE_OF_ATL);
		if( sUseOfAtl != null ){
			options.merge( OptionsUtil.getATLOptions(sUseOfAtl) );
		}

		if( "true".equalsIgnoreCase( generalOptions.get( "AppContainerApplication" ) ) ) {
			options.merge( OptionsUtil.getAppContainerApplicationOptions() );
		}

		String sConfigurationType = generalOptions.get("ConfigurationType"); //$NON-NLS-1$
		// Case-sensitive, unlike the other value checks in this method.
		if( "DynamicLibrary".equals( sConfigurationType ) ) {//$NON-NLS-1$
			options.merge( OptionsUtil.getDynamicLinkLibraryOptions() );
		}

		String sWholeProgramOptimization = generalOptions.get(WHOLE_PROGRAM_OPTIMIZATION);
		// default builtin is 'false'
		if( sWholeProgramOptimization != null && !"false".equalsIgnoreCase(sWholeProgramOptimization) ){
			options.addCompilerOption( WHOLE_PROGRAM_OPTIMIZATION, "true" ); //$NON-NLS-1$
		}

		return options;
	}

	/**
	 * A null or empty option set leaves mergeTo untouched; otherwise the set's option map goes to
	 * the map overload.
	 */
	public static void mergeOptions( Map<String,String> mergeTo, PropertySheetOptions options ){
		if( options == null || options.getOptions().size() == 0 ){
			return;
		}
		mergeOptions( mergeTo, options.getOptions() );
	}

	/**
	 * The resolver gets mergeTo's entries once, before any put, so macros in incoming values
	 * resolve against the target's earlier contents. Map.put then overwrites existing keys with
	 * the resolved values.
	 */
	public static void mergeOptions( Map<String,String> mergeTo, Map<String,String> mergeFrom ){
		if( mergeFrom == null || mergeFrom.size() == 0 ){
			return;
		}
		VcOptionsUtil.BuiltInMacroResolver resolver = new VcOptionsUtil.BuiltInMacroResolver( true );
		resolver.addAll( mergeTo );
		for( Map.Entry<String,String> fromEntry : mergeFrom.entrySet() ) {
			mergeTo.put(fromEntry.getKey(), resolver.resolveVariables(fromEntry.getValue()) );
		}
	}

	/**
	 * Checks if the configuration condition in attributes is ok.
	 * @param attributes
	 * @param resolver
	 * @return true if Condition attribute is fulfilled or if it doesn't exists
	 */
	static boolean checkConfigCondition( Attributes attributes, IBuiltInMacroResolver resolver ) {
		String sCondition = attributes.getValue( "Condition" ); //$NON-NLS-1$
		if( UString.isEmptyStringTrimmed( sCondition ) ){
			return true;
		}
		// After resolution the condition is compared as literal text; for example,
		// '$(Configuration)|$(Platform)'=='Debug|Win32' becomes a comparison of two plain strings.
		if( resolver != null ){
			sCondition = resolver.resolveVariables( sCondition, true );
		}
		// Both sides are compared exactly as they stand, quotes and any spaces included. idx > 0
		// needs a non-empty left side, so an operator at position 0 falls through to the next
		// check.
		int idx = sCondition.indexOf("=="); //$NON-NLS-1$
		if(  idx > 0  ){
			return sCondition.substring( 0, idx ).equals( sCondition.substring( idx + 2 ) );
		} else {
			idx = sCondition.indexOf("!="); //$NON-NLS-1$
			if( idx > 0 ){
				return !sCondition.substring( 0, idx ).equals( sCondition.substring( idx + 2 ) );
			} else {
				// Only a condition that starts with Exists (any case) can pass without an
				// operator, and only when the named path is an existing regular file; a directory
				// gives false. Every other form returns false.
				if( sCondition.toLowerCase().startsWith( "exists" ) ){ //$NON-NLS-1$
					// Takes the text between the parentheses of Exists(...) and strips quotes
					// only when that text is wrapped in them.
					int iOpen = sCondition.indexOf( '(' );
					int iClose = sCondition.lastIndexOf( ')' );
					if( iOpen >= 0 && iClose > iOpen ){
						sCondition = sCondition.substring( iOpen + 1, iClose ).trim();
					}
					// For example, Exists('x.props') becomes 'x.props' and then x.props; a
					// relative path is checked against the process's current directory.
					if( sCondition.startsWith( "'" ) && sCondition.endsWith( "'" ) ){ //$NON-NLS-1$//$NON-NLS-2$
						sCondition = sCondition.substring( sCondition.indexOf( '\'' ) + 1, sCondition.lastIndexOf( '\'' ) );
					}
					return new File(sCondition).isFile();
				}
			}
		}
		return false;
	}

	/**
	 * Replaces hex-encoded characters ( %XX ) in the string; %( sequences are left as they are.
	 * @return the decoded string, or null for null input
	 */
	static String decodeCharacters( String sEncodedString ){
		if( sEncodedString == null ){
			return null;
		}
		int idx = sEncodedString.indexOf( '%' );
		// The loop needs two characters after '%', so a '%' in either of the last two positions
		// stays as it is.
		while( idx >= 0 && idx <= sEncodedString.length() - 3 ){
			// '%(' starts an MSBuild metadata reference such as %(PreprocessorDefinitions) and is
			// not decoded.
			if( sEncodedString.charAt( idx + 1 ) != '(' ){
				try{
					// Example: a%3Bb reads hex 3B as 59 and becomes a;b.
					char ch = (char) Integer.parseInt( sEncodedString.substring( idx + 1, idx + 3 ), 16 );
					sEncodedString = sEncodedString.substring( 0, idx ) + ch + sEncodedString.substring( idx + 3 );
				}catch( NumberFormatException e ){
					com.ellelia.xtest.cpp.util.Logger.getLogger().warn( "String decoding problem for " + sEncodedString ); //$NON-NLS-1$
				}
			}
			// The search resumes after idx, so a decoded '%' is not decoded again: %2541 becomes
			// %41.
			idx = sEncodedString.indexOf( '%', idx + 1 );
		}

		return sEncodedString;
	}

}
