package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.process.ProcessRunner;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 
 *
 * Compilers utility class.
 *
 */

public final class UCompiler {

    /**
     * Disable default constructor
     */
    private UCompiler() {
    }

    /**
     * Inits all necessary resources.
     * @param config CC II config
     * @throws CompilersInitializationException 
     */
    public static void initializeCompilers( Properties config, IConsole console ) throws CompilersInitializationException {
        CompilersManager.init( config, console );
    }

    /**
     * 
     * @return List<Entry<sCompilerId, sCompilerName>>
     */
    public static List<Entry<String, String>> getCompilerId2CompilerNameSorted() {
        List<Entry<String, String>> id2Name = new ArrayList<>();
        String[] compilerIds = CompilersManager.getCompilerIdentifiers();
        for( String sId : compilerIds ) {
            String sName = CompilersManager.getCompilerName( sId );
            if( sName == null ) {
                Logger.getLogger().debug( "NULL name for compiler id: " + sId );
            } else {
                id2Name.add( new AbstractMap.SimpleEntry<>( sId, sName ) );
            }
        }
        return id2Name;
    }

    /**
     * Returns compiler configuration file.
     * This file store all regex for ppro.
     * @param sCompilerId
     * @param bCppMode true for c++ compilers
     * @return File or null if none found for the compiler corresponding to <code>sCompilerId</code> 
     */
    public static File getCompilerConfigFile( String sCompilerId, boolean bCppMode ) {
        return CompilersManager.getCompilerCfgFile( sCompilerId, bCppMode );
    }

    /**
     * Verifies that compilation mask contains compilers that are recognized by plugin.
     * @param sCompilerConfig compilation mask
     * @throws InvalidCompilerConfigException 
     */
    public static void validateCompilerConfig( String sCompilerConfig ) throws InvalidCompilerConfigException {
        if( sCompilerConfig == null || sCompilerConfig.trim().isEmpty() ) {
            throw new InvalidCompilerConfigException( InvalidCompilerConfigException.InvalidCompilerConfigReason.COMPILER_NOT_SET,
                                                      "Compiler not specified." );
        }
        // The parsed pattern is cached under the raw string, so an invalid pattern throws on every
        // call and is never cached.
        CompilerConfigPattern configPattern = _PATTERN_CACHE.get( sCompilerConfig );
        if( configPattern == null ) {
            configPattern = new CompilerConfigPattern( sCompilerConfig );
            _PATTERN_CACHE.put( sCompilerConfig, configPattern );
        }
        Set<String> validIds = new HashSet<>();
        for( String sId : CompilersManager.getCompilerIdentifiers() ) {
            validIds.add( sId );
        }
        Set<String> compilerIds = new HashSet<>();
        // The default id may be null when the pattern has no bare entry; null and AUTO are skipped
        // in the check below.
        compilerIds.add( configPattern.getDefaultCompilerId() );
        compilerIds.addAll( configPattern.getCompilerId2CompilerCommands().keySet() );
        for( String sId : compilerIds ) {
            if( sId != null //
                && !_AUTO_DETECTION_VALUE.equals( sId ) //
                && !validIds.contains( sId ) ) {
                throw new InvalidCompilerConfigException( InvalidCompilerConfigException.InvalidCompilerConfigReason.UNKNWOWN_COMPILER_DETECTED,
                                                          "Unknown compiler detected: " + sId );
            }
        }
    }

    /**
     * Returns compiler ID for supplied parameters.
     * Parsed config patterns are cached.
     * @param sPattern pattern
     * @param compilerCommand compiler command
     * @param workingDir working dir
     * @param environment environment
     * @return compiler id
     * @throws InvalidCompilerConfigException
     */
    public synchronized static String getCompilerID( String sPattern, String[] compilerCommand, String workingDir, String[] environment )
                                                                                                                                          throws InvalidCompilerConfigException {
        String sCompilerId;
        if( sPattern == null || sPattern.trim().isEmpty() ) {
            Logger.getLogger().debug( "Invalid compiler config pattern detected" );
            return null;
        }
        CompilerConfigPattern configPattern;
        configPattern = _PATTERN_CACHE.get( sPattern );
        if( configPattern == null ) {
            configPattern = new CompilerConfigPattern( sPattern );
            _PATTERN_CACHE.put( sPattern, configPattern );
        }
        sCompilerId = null;
        String sCommand = null;
        if( compilerCommand != null && compilerCommand.length > 0 ) {
            sCommand = compilerCommand[0];
            // The first command pattern that matches, in pattern order, decides the id; only the
            // executable (element 0) is compared, not its arguments.
            for( Entry<String, List<String>> entry : configPattern.getCompilerId2CompilerCommands().entrySet() ) {
                for( String pattern : entry.getValue() ) {
                    if( wildcardMatch( sCommand, pattern ) ) {
                        sCompilerId = entry.getKey();
                        break;
                    }
                }
                if( sCompilerId != null ) {
                    break;
                }
            }
        }
        // Auto-detection runs only when no explicit mapping matched and the default is AUTO; if
        // detection also fails, the id falls back to the default, i.e. the literal AUTO.
        if( sCompilerId == null && _AUTO_DETECTION_VALUE.equals( configPattern.getDefaultCompilerId() ) ) {
            sCompilerId = autoDetectCompilerID( compilerCommand, workingDir, environment );
        }

        if( sCompilerId == null ) {
            sCompilerId = configPattern.getDefaultCompilerId();
        }

        // Each distinct id/pattern/command combination is logged once per process; the set keeps
        // growing with every new combination.
        String sDebugMessage = "CompilerId=" + sCompilerId + " for [pattern=" + sPattern + "][command=" + sCommand + ']';
        if( !_DEBUG_MESSAGE_CACHE.contains( sDebugMessage ) ) {
            Logger.getLogger().debug( sDebugMessage );
            _DEBUG_MESSAGE_CACHE.add( sDebugMessage );
        }
        return sCompilerId;
    }

    /**
     * Returns autodetected compiler family. Method loads command line and working dir of the external process 
     * to call its command "gcc -v" or  "aCompiler --version" and finds
     * a mask with a family pattern in standard output or error output using regexp
     * @param commandLine  command line, command line[0] is a pointer to tool executable.
     * @param workingDir  working dir, the tool will be run with this working dir.
     * @param environment  environment, the tool will be run with this environment.
     * @return family name.
     */
    public static String autoDetectCompilerID( String[] commandLine, String workingDir, String[] environment ) {
        if( commandLine == null || commandLine.length < 1 ) {
            return null;
        }
        String sToolCommand = commandLine[0];
        if( sToolCommand == null ) {
            return null;
        }
        String sCompilerId = null;
        List<String> compilerOptions = null;
        if( commandLine.length > 1 ) {
            compilerOptions = new ArrayList<>();
            for( int i = 1; i < commandLine.length; i++ ) {
                compilerOptions.add( commandLine[i] );
            }
        }
        File file = new File( sToolCommand );
        // Takes only the file name of the absolute path to look up candidate ids; e.g.
        // "/usr/bin/gcc" gives "gcc".
        int idx = file.getAbsolutePath().lastIndexOf( File.separatorChar );
        String sCompilerExec = sToolCommand;
        if( idx != -1 ) {
            sCompilerExec = file.getAbsolutePath().substring( idx + 1 );
        }
        String[] asCompilerIdentifiers = CompilersManager.getCompilerIdentifiers( sCompilerExec );
        // No candidate ids for this executable name means nothing can be detected, so no process
        // is started.
        if( asCompilerIdentifiers.length <= 0 ) {
            return null;
        }

        // Candidates are tried in order and each one runs its own version command; the first one
        // whose output matches a family pattern wins.
        for( int i = 0; i < asCompilerIdentifiers.length; ++i ) {
            sCompilerId = checkCompilerId( sToolCommand, asCompilerIdentifiers, workingDir, environment, i );
            if( sCompilerId != null ) {
                sCompilerId = verifyArchitecture( sCompilerId, compilerOptions, sToolCommand, workingDir, environment );
                break;
            }
        }

        return sCompilerId;
    }

    /**
     * 
     * @param workingDir working dir
     * @param environment environment
     * @return map <command, compiler family>
     */
    public static Map<String, String> autoDetectCompilersOnPath( String workingDir, String[] environment ) {
        String[] compilerIDs = CompilersManager.getCompilerIdentifiers();
        Set<String> allExecutables = new LinkedHashSet<>();
        for( String id : compilerIDs ) {
            // Both the C and C++ executables of every id are probed; the set removes duplicates so
            // each executable is run only once, in first-seen order.
            allExecutables.add( CompilersManager.getCompilerExecutable( id, false ) );
            allExecutables.add( CompilersManager.getCompilerExecutable( id, true ) );
        }
        Map<String, String> exec2id = new LinkedHashMap<>();
        for( String exec : allExecutables ) {
            String id = autoDetectCompilerID( new String[]{ exec }, workingDir, environment );
            if( id != null ) {
                exec2id.put( exec, id );
            }
        }
        return exec2id;
    }

    /**
     * Gets the name of the compiler for a given id
     * @param id compiler id
     * @return compiler name
     */
    public static String getCompilersName( String id ) {
        return CompilersManager.getCompilerName( id );
    }

    /**
     * Gets the source code compilation option for specified compiler as defined in compilers data file
     *
     * @param sCompilerId the compiler id string
     * @param bCpp true for C++ compilers
     * @param bCppTestOption forces CppTest decide language compilation option
     * @return the source code compilation option
     */
    public static String getLanguageCompilationOption( String sCompilerId, boolean bCpp, boolean bCppTestOption ) {
        if( bCpp ) {
            return bCppTestOption ? _CPPTEST_CPP_FILE_OPTION
                                 : CompilersManager.getCppCompilationOption( sCompilerId );
        } else {
            return bCppTestOption ? _CPPTEST_C_FILE_OPTION
                                 : CompilersManager.getCCompilationOption( sCompilerId );
        }
    }

    /**
     * Gets the source code compilation option for specified compiler as defined in compilers data file
     *
     * @param sCompilerId the compiler id string
     * @param bCpp true for C++ compilers
     * @return the source code compilation option
     */
    public static String getLanguageCompilationOption( String sCompilerId, boolean bCpp ) {
        return getLanguageCompilationOption( sCompilerId, bCpp, false );
    }

    /**
     * Add proper configuration entries. If compiler does not support multi-thread preprocessing
     * then static analyzer has to be configured to use a lock file.
     * @param sCompilerId compiler id
     * @param preferences problem detector configuration
     * @param configEntries problem detector configuration output
     */
    public static void configureMultiThreadPpro( String sCompilerId, Properties preferences, Collection<String> configEntries ) {
        if( sCompilerId == null || preferences == null || configEntries == null ) {
            Logger.getLogger().error( "Cannot configure multithreaded ppro, NULL arguments passed" );
            return;
        }

        if( !CompilersManager.isMultiThreadPreprocessingEnabled( sCompilerId ) ) {
            File file_lock = new File( ConfigurationUtil.getDataStorageRoot( preferences ), "ppro.lock" );
            String option = IStaticAnalyzerConsts.OPT_PREPROCESSOR_EXECUTABLE_LOCK_FILE.getPsrcFormat( new String[]{file_lock.getAbsolutePath()} );
            Logger.getLogger().debug( "Disabling multithread ppro, adding option: " + option );
            configEntries.add( option );
        }

    }

    /**
     * Decides if toolCommand compiler string matches given pattern.
     * @param compilerExec compiler string
     * @param pattern pattern
     * @return true - if matches, false - otherwise
     */
    private static boolean wildcardMatch( String compilerExec, String pattern ) {
        // On Windows command names are case-insensitive, so both sides are lowercased before
        // matching and caching.
        if( UArch.isWindowsOS() ) {
            compilerExec = compilerExec.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        Boolean result = null;
        // Results are cached per pattern and then per command; the cache is a plain HashMap that
        // is never cleared and is only reached through the synchronized getCompilerID.
        Map<String, Boolean> exec2result = _WILDCARD_MATCH_CACHE.get( pattern );
        if( exec2result == null ) {
            _WILDCARD_MATCH_CACHE.put( pattern, exec2result = new HashMap<>() );
        }

        result = exec2result.get( compilerExec );
        if( result != null ) {
            return result;
        }

        // A pattern with '*' is split into literal pieces that must occur in order; e.g. "*gcc*"
        // against "x86-gcc-4" finds "gcc" at index 4 and matches. Without '*' the pattern must
        // equal the command exactly.
        if( pattern.contains( _ALL_MATCH_WILDCARD ) ) {
            String[] cards = wildcardSplit( pattern );
            boolean wildStart = pattern.startsWith( _ALL_MATCH_WILDCARD );
            boolean wildEnd = pattern.endsWith( _ALL_MATCH_WILDCARD );
            int idx;
            String checkedString = compilerExec;
            for( int i = 0; i < cards.length; i++ ) {
                String card = cards[i];
                // Each piece is searched only in the remainder after the previous piece, so pieces
                // cannot overlap or appear out of order.
                idx = checkedString.indexOf( card );
                if( idx == -1 ) {
                    result = false;
                    break;
                } else if( i == 0 && !wildStart ) {
                    if( idx != 0 ) {
                        result = false;
                        break;
                    }
                } else if( i == cards.length - 1 && !wildEnd ) {
                    if( !checkedString.endsWith( card ) ) {
                        result = false;
                        break;
                    }
                }
                // Cuts off the matched piece so the next search starts after it.
                checkedString = checkedString.substring( idx + card.length() );
            }
            // Reaching here with no mismatch means every piece was found; a pattern made only of
            // '*' yields no pieces and matches anything.
            if( result == null ) {
                result = true;
            }
        } else {
            result = pattern.equals( compilerExec );
        }
        // Both true and false results are cached, so a command is matched against a given pattern
        // only once.
        exec2result.put( compilerExec, result );
        return result;
    }

    /**
     * 
     * @param pattern pattern
     * @return wildcard substrings of a given pattern
     */
    private static String[] wildcardSplit( String pattern ) {
        List<String> result = new ArrayList<>();
        StringBuffer buffer = new StringBuffer();
        char[] chars = pattern.toCharArray();
        for( char c : chars ) {
            // Consecutive or leading/trailing '*' produce no empty pieces, because only non-empty
            // buffers are added; e.g. "**a**b*" gives ["a", "b"].
            if( c == '*' ) {
                if( buffer.length() > 0 ) {
                    result.add( buffer.toString() );
                    buffer = new StringBuffer();
                }
            } else {
                buffer.append( c );
            }
        }
        if( buffer.length() > 0 ) {
            result.add( buffer.toString() );
            buffer = new StringBuffer();
        }
        return result.toArray( new String[result.size()] );
    }

    /**
     * If the compiler family is a gcc one then verify architecture obtained from compilation options.
     * @param sFamily family name
     * @param compilerOptions compilers options
     * @param toolCommand command
     * @param workingDir working dir
     * @param environment environment
     * @return family name
     */
    private static String verifyArchitecture( String sFamily, List<String> compilerOptions, String toolCommand, String workingDir, String[] environment ) {
        // Only gcc families get the 32/64-bit adjustment; every other family is returned
        // unchanged.
        if( !sFamily.startsWith( GCC_FAMILY_PREFIX ) ) {
            return sFamily;
        }
        String sResult = null;
        boolean bGcc64 = false;
        boolean bGcc32 = false;
        if( compilerOptions != null && compilerOptions.size() > 0 ) {

            String[] asCompilerOptions = compilerOptions.toArray( new String[compilerOptions.size()] );
            if( asCompilerOptions != null ) {
                // Only the first -m64 or -m32 found among the options counts.
                for( String sArg : asCompilerOptions ) {
                    if( GCC_64_ARG.equals( sArg ) ) {
                        bGcc64 = true;
                        break;
                    }

                    if( GCC_32_ARG.equals( sArg ) ) {
                        bGcc32 = true;
                        break;
                    }
                }
            }
        }

        // gcc -dumpmachine
        if( !sFamily.endsWith( GCC_FAMILY_64_BIT_POSTFIX ) && !bGcc32 && !bGcc64 ) {
            ProcessRunner processRunner = new ProcessRunner( new String[]{ toolCommand, "-dumpmachine" },
                                                             workingDir,
                                                             environment,
                                                             null );
            processRunner.setName( _COMPILER_DETECTION_JOB_ID );
            StringWriter stdOut = new StringWriter();
            StringWriter stdErr = new StringWriter();
            processRunner.setStdoutWriter( new PrintWriter( stdOut ), false, false );
            processRunner.setStderrWriter( new PrintWriter( stdErr ), false, false );

            try {
                processRunner.runProcess();
                bGcc64 = (stdOut.toString().contains( "64" ) || stdErr.toString().contains( "64" ));
            } catch( IOException ioe ) {
                Logger.getLogger().debug( ioe.getMessage() );
            } finally {
                // A non-zero exit code discards the 64-bit result, and this also covers the case
                // where an IOException left the output incomplete.
                if( processRunner.getExitCode() != 0 ) {
                    Logger.getLogger().debug( toolCommand + " -dumpmachine exit code: " + processRunner.getExitCode() );
                    bGcc64 = false;
                }
                processRunner = null;
            }
        }

        if( sFamily.endsWith( GCC_FAMILY_64_BIT_POSTFIX ) ) {
            if( bGcc32 ) {
                sResult = sFamily.substring( 0, sFamily.length() - GCC_FAMILY_64_BIT_POSTFIX.length() );
            }
        } else if( !bGcc32 && (bGcc64 || (JVM_ARCH_64 && !UArch.isWindowsOS())) ) {
            sResult = sFamily + GCC_FAMILY_64_BIT_POSTFIX;
        }

        // The adjusted name is used only if it exists as a family; a null or unknown result keeps
        // the detected family.
        if( CompilersManager.isValidFamilyId( sResult ) ) {
            return sResult;
        }

        return sFamily;
    }

    /**
     * Builds the command line used for compiler-family detection.
     * @param sToolCmd - the tool command passed by a user.
     * @param sCompilerId compiler id string
     * @return command line that can be run with parameters like 'aCompiler.exe --version'
     */
    private static String[] getCompilerVersionCmdArgs( String sToolCmd, String sCompilerId ) {
        String compilerVersionCommand = CompilersManager.getCompilerVersionCmd( sCompilerId );
        StringTokenizer splitter = new StringTokenizer( compilerVersionCommand );
        List<String> commandLine = new ArrayList<>();
        while( splitter.hasMoreTokens() ) {
            // Every "$(exe)" token in the configured version command is replaced by the user's
            // tool command; tokens are split on whitespace, so a tool path with spaces stays one
            // token.
            commandLine.add( splitter.nextToken().replace( "$(exe)", sToolCmd ) );
        }
        return commandLine.toArray( new String[commandLine.size()] );
    }

    /**
     * Check compiler id
     * @param sToolCommand tool command
     * @param asCompilerIdentifiers array of compiler ids
     * @param workingDir working dir
     * @param asEnvironment environment
     * @param idx index of compiler id
     * @return <code>null</code> or compiler id
     */
    private static String checkCompilerId( String sToolCommand, String[] asCompilerIdentifiers, String workingDir, String[] asEnvironment, int idx ) {
        CompilerChecker stdOutChecker;
        CompilerChecker stdErrChecker;
        String[] asCmdline = getCompilerVersionCmdArgs( sToolCommand, asCompilerIdentifiers[idx] );
        if( asCmdline == null || asCmdline.length == 0 ) {
            return null;
        }
        // With an "echo" version command chc12 cannot be told apart by its output, so this
        // candidate is skipped.
        if( "chc12".equals( sToolCommand ) && "echo".equals( asCmdline[0] ) ) {
            Logger.getLogger().debug( "Detection of compiler chc12 skipped ( case with \"echo\" version commandline)" );
            return null;
        }
        Logger.getLogger().debug( "Detecting compiler config for " + Arrays.asList( asCmdline ).toString() );
        stdOutChecker = new CompilerChecker();
        stdErrChecker = new CompilerChecker();

        ProcessRunner processRunner = new ProcessRunner( asCmdline, workingDir, asEnvironment, null );
        processRunner.setName( _COMPILER_DETECTION_JOB_ID );
        processRunner.setStdoutWriter( stdOutChecker, false, false );
        processRunner.setStderrWriter( stdErrChecker, false, false );
        String sOutDetection = null;
        String sErrDetection = null;

        try {
            processRunner.runProcess();

            // Output is checked even when the exit code is non-zero, since some compilers print
            // version text with an error status; stdout wins over stderr.
            sOutDetection = stdOutChecker.getCompilerFamilyId( asCompilerIdentifiers );
            sErrDetection = stdErrChecker.getCompilerFamilyId( asCompilerIdentifiers );
        } catch( IOException ioe ) {
            Logger.getLogger().debug( ioe.getMessage() );
        } finally {
            if( processRunner.getExitCode() != 0 ) {
                Logger.getLogger().debug( "Detector exit code: " + processRunner.getExitCode() );
            }
            stdOutChecker.close();
            stdErrChecker.close();
            processRunner = null;
        }
        return (sOutDetection != null ? sOutDetection : sErrDetection);
    }

    private static final Map<String, Map<String, Boolean>> _WILDCARD_MATCH_CACHE = new HashMap<>();
    private static final Map<String, CompilerConfigPattern> _PATTERN_CACHE = new HashMap<>();
    private static final Set<String> _DEBUG_MESSAGE_CACHE = new HashSet<>();

    private static class CompilerChecker extends PrintWriter {

        CompilerChecker() {
            super( new StringWriter() );
        }

        public String getCompilerFamilyId( String[] asCompilerIdentifiers ) {
            // The checker is a PrintWriter over a StringWriter, so the collected output is read
            // from its inner writer after the process ends.
            String sReceivedOutput = out.toString();

            for( int i = 0; i < asCompilerIdentifiers.length; ++i ) {
                String sPattern = CompilersManager.getCompilerFamilyPattern( asCompilerIdentifiers[i] );
                if( checkFamilyPattern( sPattern, sReceivedOutput ) ) {
                    return asCompilerIdentifiers[i];
                }
            }
            return null;
        }

        private static boolean checkFamilyPattern( String sCompilerPattern,
                                                   String sOutput ) {
            try {
                Pattern pattern = Pattern.compile( sCompilerPattern );
                // Line separators are removed first because matches() must cover the whole output,
                // and without the DOTALL flag '.' would not cross lines.
                sOutput = UString.removeLineSeparatorChar( sOutput );
                Matcher matcher = pattern.matcher( sOutput );
                return matcher.matches();
            } catch( PatternSyntaxException pse ) {
                Logger.getLogger().error( "Invalid regeular expression: " + sCompilerPattern, pse );
                return false;
            }
        }
    } // class CompilerChecker

    private static class CompilerConfigPattern {

        CompilerConfigPattern( String sPattern ) throws InvalidCompilerConfigException {
            _sPattern = sPattern;
            _compilerId2CompilerCommands = new LinkedHashMap<>();
            computeCompilerIds();
        }

        /**
         * Returns pattern specific default compiler id (or AUTO for detection of compiler) 
         * 
         * @return String
         */
        String getDefaultCompilerId() {
            return _sDefaultCompilerId;
        }

        Map<String, List<String>> getCompilerId2CompilerCommands() {
            return _compilerId2CompilerCommands;
        }

        @Override
        public boolean equals( Object obj ) {
            return obj instanceof CompilerConfigPattern && ((CompilerConfigPattern)obj)._sPattern.equals( _sPattern );
        }

        @Override
        public int hashCode() {
            return _sPattern.hashCode();
        }

        private void computeCompilerIds() throws InvalidCompilerConfigException {
            // The pattern is ';'-separated entries; "id:command" entries map command patterns to
            // an id, and a bare entry names the default id (or AUTO). E.g. "gcc_x:*gcc*; AUTO"
            // maps "*gcc*" to gcc_x and defaults to AUTO.
            String[] asPatterns = _sPattern.split( _FAMILY_PATTERN_SEPARATOR );
            for( String sPattern : asPatterns ) {
                // Entries are trimmed, so spaces around ';' are ignored; the id and command inside
                // an entry are not trimmed.
                sPattern = sPattern.trim();
                if( sPattern.contains( _KEY_VALUE_DELIMITER ) ) {
                    // Only the first ':' separates id from command, so a command pattern may
                    // itself contain ':'.
                    String sCompilerId = sPattern.substring( 0, sPattern.indexOf( _KEY_VALUE_DELIMITER ) );
                    String sCompilerCommand = sPattern.substring( sPattern.indexOf( _KEY_VALUE_DELIMITER ) + 1 );
                    List<String> commands = _compilerId2CompilerCommands.get( sCompilerId );
                    if( commands == null ) {
                        // LinkedHashMap keeps entries in pattern order, which decides which id
                        // wins in getCompilerID when several command patterns match.
                        _compilerId2CompilerCommands.put( sCompilerId, commands = new ArrayList<>() );
                    }
                    commands.add( sCompilerCommand );
                } else {
                    // Repeating the same default is accepted; two different bare entries are
                    // rejected. An empty bare entry, e.g. from a trailing ';', counts as a default
                    // too.
                    if( _sDefaultCompilerId == null || _sDefaultCompilerId.equals( sPattern ) ) {
                        _sDefaultCompilerId = sPattern;
                    } else {
                        String sMessage = "Duplicated default compiler detected ("
                                          + _sDefaultCompilerId
                                          + " and "
                                          + sPattern
                                          + ')';
                        throw new InvalidCompilerConfigException( InvalidCompilerConfigException.InvalidCompilerConfigReason.INVALID_CONFIGURATION_DETECTED,
                                                                  sMessage );
                    }
                }
            }
        }

        private final String _sPattern;
        private final Map<String, List<String>> _compilerId2CompilerCommands;
        private String _sDefaultCompilerId = null;

    } // class CompilerConfigPattern

    private static final String _COMPILER_DETECTION_JOB_ID = "CompilerDetectionProcess";
    private static final String GCC_64_ARG = "-m64"; //NON-NLS not a literal
    private static final String GCC_32_ARG = "-m32"; //NON-NLS not a literal
    private static final String GCC_FAMILY_PREFIX = "gcc_"; //NON-NLS not a literal
    private static final String GCC_FAMILY_64_BIT_POSTFIX = "-64"; //NON-NLS not a literal

    private static final String SUN_DATA_MODEL_PROPERTY = "sun.arch.data.model"; //NON-NLS not a literal
    private static final String OS_ARCH_PROPERTY = "os.arch";

    /**
     * Prefers the JVM data-model property; if it is missing, any "64" in os.arch counts as a
     * 64-bit JVM.
     */
    private static final boolean JVM_ARCH_64 = System.getProperty( SUN_DATA_MODEL_PROPERTY ) != null ? "64".equals( System.getProperty( SUN_DATA_MODEL_PROPERTY ) ) : (System.getProperty( OS_ARCH_PROPERTY, "" ).indexOf( "64" ) >= 0);

    private static final String _FAMILY_PATTERN_SEPARATOR = ";"; //NON-NLS not a literal

    private static final String _KEY_VALUE_DELIMITER = ":"; //NON-NLS

    private static final String _ALL_MATCH_WILDCARD = "*"; //NON-NLS
    private static final String _AUTO_DETECTION_VALUE = "AUTO"; //NON-NLS not a literal

    private static final String _CPPTEST_C_FILE_OPTION = "--cpptest_c_file"; //NON-NLS
    private static final String _CPPTEST_CPP_FILE_OPTION = "--cpptest_cpp_file"; //NON-NLS
}
