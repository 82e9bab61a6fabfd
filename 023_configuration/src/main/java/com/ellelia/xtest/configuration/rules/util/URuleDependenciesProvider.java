/*
 * Finds the files a rule file depends on by scanning its raw bytes for embedded scripts and
 * referenced script files, then looking inside them for ".executeRuleEx(" calls that name further
 * rules. collectDependencies drives a recursive walk. For each file, getDependencies reads the
 * whole file, and getScripts and getPythonFiles cut script bodies and path strings out at fixed
 * marker byte sequences located by computePositionsInByteArray. checkPythonObjectUsingCharset and
 * findRuleFile then pull rule paths from each decoded line. The paths found are resolved against
 * the naming file's directory, canonicalized and fed back into the walk, with one shared set
 * stopping repeat visits. filterOutShallowDependencies is a separate step, and failures are logged
 * rather than thrown.
 */
package com.ellelia.xtest.configuration.rules.util;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.text.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class URuleDependenciesProvider {

  /**
   * Marker searched for in each decoded script line; the text after it goes to
   * StringUtil.getQuotation to read a dependent rule path.
   */
  private static final String _RULE_CALL_STR = ".executeRuleEx(";
  private static final String _UTF_16_BE = "UTF-16BE";
  private static final String _UTF_8 = "UTF-8";

  private URuleDependenciesProvider() {
  }

  /**
   * Starts the walk with an empty HashSet, so a file reached along several paths is stored and
   * explored once; the starting rule appears in the result only if some dependency leads back to
   * it.
   */
  public static Collection<File> collectDependencies( File ruleFile, boolean bExcludeNonExisting ) {
    return collectDependencies( ruleFile, bExcludeNonExisting, new HashSet<File>() );
  }

  private static Collection<File> collectDependencies( File ruleFile, boolean bExcludeNonExisting,
                                                       Collection<File> result ) {
    Logger.getLogger().debug( "Collecting dependencies for: " + ruleFile );
    try {
      String[] asDependentRulePaths = getDependencies( ruleFile );
      File parentDir = ruleFile.getParentFile();
      for( String sDependentRulePath : asDependentRulePaths ) {
        try {
          // Relative paths resolve against the directory of the file that named them, not the
          // starting rule; canonicalizing collapses spellings like ./x and ../d/x of one file into
          // one set entry.
          File absDependentRuleFile =
            new File( parentDir, sDependentRulePath ).getCanonicalFile();
          if( absDependentRuleFile.exists() ) {
            // Recursing only when add returns true ends cycles: if A names B and B names A, the
            // second visit to A finds it already in the set.
            if( result.add( absDependentRuleFile ) ) {
              collectDependencies( absDependentRuleFile, bExcludeNonExisting, result );
            }
          }
          else {
            // Missing files are never recursed into, and are kept only when bExcludeNonExisting is
            // false.
            if( !bExcludeNonExisting ) {
              result.add( absDependentRuleFile );
            }
          }
        }
        catch( IOException e ) {
          Logger.getLogger().warn( "Couldn't obtain canonical path for: " + sDependentRulePath );
        }
      }
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( "Cannot collect rule dependecies", thr );
    }
    return result;
  }

  /**
   * Keeps, in input order, the files lying under absParentDir; null entries and files elsewhere
   * are logged and dropped.
   */
  public static File[] filterOutShallowDependencies( File[] aDependentRuleFiles,
                                                     File absParentDir ) {
    List<File> result = new ArrayList<>();
    for( File dependentRuleFile : aDependentRuleFiles ) {
      if( dependentRuleFile == null ) {
        Logger.getLogger().error( "NULL dependency rule file" );
      }
      else if( isPathDeeperThan( dependentRuleFile, absParentDir ) ) {
        result.add( dependentRuleFile );
      }
      else {
        Logger.getLogger().warn( "Shallow dependency location! Skipping: " + dependentRuleFile );
      }
    }
    return result.toArray( new File[ result.size() ] );
  }

  /**
   * A plain string prefix test on canonical paths, so the base directory itself passes, and for
   * base /data/rules so does /data/rules2.
   */
  private static boolean isPathDeeperThan( File path, File basePath ) {
    boolean bResult = false;
    try {
      bResult = path.getCanonicalPath().startsWith( basePath.getCanonicalPath() );
    }
    catch( IOException e ) {
      // Falls back to comparing the paths as given.
      Logger.getLogger().warn( "Problem with comparing paths", e );
      bResult = path.getPath().startsWith( basePath.getPath() );
    }
    return bResult;
  }

  /**
   * Returns raw relative paths in discovery order, duplicates included: rule paths from embedded
   * scripts first, then for each referenced script file its own path followed by the rule paths
   * found inside it.
   */
  private static String[] getDependencies( File ruleFile ) {
    Collection<String> result = new ArrayList<>();
    InputStream stream = null;
    boolean bFoundProperEncoding = false;
    try {

      stream = new DataInputStream( new BufferedInputStream( new FileInputStream( ruleFile ) ) );
      // available() is taken as the file size and one read() is expected to fill the buffer; a
      // short read is only logged, and the partial buffer is still scanned.
      int iSizeOfFile = stream.available();
      byte[] byteBuffer = new byte[ iSizeOfFile ];
      int readedBytes = stream.read( byteBuffer );
      if( iSizeOfFile != readedBytes ) {
        Logger.getLogger().error(
          "file seems to be not readed properly: " + ruleFile.getAbsolutePath() );
      }

      Map<byte[], String> pythonScripts = getScripts( byteBuffer );
      for( Map.Entry<byte[], String> entry : pythonScripts.entrySet() ) {
        byte[] script = entry.getKey();
        String charset = entry.getValue();
        // The flag is overwritten per script and only chooses whether to log.
        bFoundProperEncoding = checkPythonObjectUsingCharset( script, charset, result );
        if( !bFoundProperEncoding ) {
          Logger.getLogger().info( "Cannot find cross rule txt part" );
        }
      }

      List<String> pythons = getPythonFiles( byteBuffer );
      Iterator<String> itPyths = pythons.iterator();
      File parentDir = ruleFile.getParentFile();
      boolean bHasParent = parentDir != null;
      while( itPyths.hasNext() ) {
        String sDepPath = itPyths.next();
        // The referenced script file is itself a dependency, added before any rule calls found in
        // it.
        result.add( sDepPath );

        File python = bHasParent ? new File( parentDir, sDepPath ) : new File( sDepPath );
        if( !checkPythonFile( python, result ) ) {
          Logger.getLogger().info(
            "Cannot find cross rule in dependant python file: " + python );
        }
      }
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    }
    finally {
      UIO.close( stream );
    }

    return result.toArray( new String[ result.size() ] );
  }

  /**
   * Keys are byte arrays, which HashMap compares by identity, so every script gets its own entry
   * and iteration order need not follow file order.
   */
  private static Map<byte[], String> getScripts( byte[] buffer ) {
    Map<byte[], String> mapOfScriptsWithCharsets = new HashMap<>();
    List<Integer> foundPositions = new ArrayList<>();
    computePositionsInByteArray( buffer, _A_BYTES_JUST_BEFORE_PYTHON_SCRIPT, foundPositions );
    if( foundPositions.size() > 0 ) {
      int[] tableOfScriptPositions = new int[foundPositions.size()];
      Iterator<Integer> it = foundPositions.iterator();
      byte b;
      int currentIndex = 0;
      while( it.hasNext() ) {
        int startScriptPosition = it.next().intValue() +
          _A_BYTES_JUST_BEFORE_PYTHON_SCRIPT.length;
        tableOfScriptPositions[ currentIndex ] = startScriptPosition;
        currentIndex++;
      }
      for( int i = 0; i < tableOfScriptPositions.length; i++ ) {
        String charset = _UTF_16_BE;
        int iStartScriptPosition = tableOfScriptPositions[ i ];
        // Example: marker ends at 140, buffer[140] is 5, buffer[141] is 1: start becomes 141, then
        // 142 with UTF-8, then 143, then 145. Had buffer[141] been 0, it would go 145, 146 and
        // 150, staying UTF-16BE.
        if( buffer[ iStartScriptPosition ] == 0 ) {
          iStartScriptPosition += 4;
        }
        else {
          iStartScriptPosition += 1;
        }

        if( buffer[ iStartScriptPosition ] == 0 ) {
          iStartScriptPosition += 4;
        }
        else {
          b = buffer[ iStartScriptPosition ];
          // byte is signed, so values 0x80 to 0xFF are negative and also select UTF-8.
          if( b <= 2 ) {
            charset = _UTF_8;
          }
          iStartScriptPosition += 1;
        }

        iStartScriptPosition += 1;
        if( _UTF_16_BE.equals( charset ) ) {
          iStartScriptPosition += 4;
        }
        else {
          iStartScriptPosition += 2;
        }

        // A script runs up to the index just past the next marker, or to the buffer end for the
        // last one, so its slice also holds the following marker's bytes.
        int iStopScriptPosioton;
        if( i == tableOfScriptPositions.length - 1 ) {
          iStopScriptPosioton = buffer.length;
        }
        else {
          iStopScriptPosioton = tableOfScriptPositions[ i + 1 ];
        }

        int iScriptLength = iStopScriptPosioton - iStartScriptPosition;
        byte[] aScripts = new byte[ iScriptLength ];

        int iIndexOfByteInBuffer = 0;
        int iScriptTableIdx = 0;
        // Copies only indices in [start, stop), so the slice is exactly stop minus start bytes
        // long.
        while( iIndexOfByteInBuffer < buffer.length ) {
          if( ( iIndexOfByteInBuffer >= iStartScriptPosition )
            && ( iIndexOfByteInBuffer < iStopScriptPosioton ) ) {
            aScripts[ iScriptTableIdx ] = buffer[ iIndexOfByteInBuffer ];
            iScriptTableIdx++;
          }
          iIndexOfByteInBuffer++;
        }
        mapOfScriptsWithCharsets.put( aScripts, charset );
      }
      return mapOfScriptsWithCharsets;
    }
    return mapOfScriptsWithCharsets;
  }

  /**
   * Appends the index of each match's first byte, left to right; existing entries stay, so two
   * calls on one list give the first pattern's hits followed by the second's.
   */
  private static void computePositionsInByteArray( byte[] aBuffer,
                                                   byte[] aPattern,
                                                   List<Integer> lPositions ) {
    int iBytesBeforeScriptIdxInTable = 0;
    int iPositionOfJustBeforeScriptString = -1;
    boolean bHaveSomething = false;

    for( int i = 0; i < aBuffer.length; i++ ) {
      if( !bHaveSomething ) {
        if( aBuffer[ i ] == aPattern[ 0 ] ) {
          iBytesBeforeScriptIdxInTable = 1;
          bHaveSomething = true;
          iPositionOfJustBeforeScriptString = i;
        }
      }
      else {
        if( aBuffer[ i ] == aPattern[ iBytesBeforeScriptIdxInTable ] ) {
          bHaveSomething = true;
          // A full match resets the state, so matches never overlap.
          if( iBytesBeforeScriptIdxInTable == aPattern.length - 1 ) {
            bHaveSomething = false;
            lPositions.add( Integer.valueOf( iPositionOfJustBeforeScriptString ) );
            iBytesBeforeScriptIdxInTable = 0;
          }
          else {
            iBytesBeforeScriptIdxInTable++;
          }
        }
        else {
          // The current byte is not retried as a new first byte after a mismatch.
          bHaveSomething = false;
          iBytesBeforeScriptIdxInTable = 0;
        }
      }
    }
  }

  private static List<String> getPythonFiles( byte[] buffer ) {

    List<byte[]> lPythonFiles = new ArrayList<>();
    List<Integer> foundPositions = new ArrayList<>();
    computePositionsInByteArray( buffer, _A_BYTES_JUST_BEFORE_PYTHON_PATH_1, foundPositions );
    computePositionsInByteArray( buffer, _A_BYTES_JUST_BEFORE_PYTHON_PATH_2, foundPositions );
    if( foundPositions.size() > 0 ) {
      int[] tableOfPathPositions = new int[foundPositions.size()];
      Iterator<Integer> it = foundPositions.iterator();

      int currentIndex = 0;
      while( it.hasNext() ) {
        // Both path markers have the same byte length ("util" and "file" are four letters each),
        // so the first marker's length gives the right start for hits of either.
        int startScriptPosition = it.next().intValue() +
          _A_BYTES_JUST_BEFORE_PYTHON_PATH_1.length;

        tableOfPathPositions[ currentIndex ] = startScriptPosition;
        currentIndex++;
      }

      for( int tableOfPathPosition : tableOfPathPositions ) {
        int iStartPathPosition = tableOfPathPosition;
        if( buffer[ iStartPathPosition ] == 0 ) {
          iStartPathPosition += 4;
        }
        else {
          iStartPathPosition += 1;
        }

        // two-byte big-endian unsigned length
        int iStringPathLength = ( 256 * ( buffer[ iStartPathPosition ] & 0xFF ) ) +
          ( buffer[ iStartPathPosition + 1 ] & 0xFF );
        // Example: length bytes 0x01 0x2C give 256 * 1 + 44 = 300 path bytes, starting right after
        // them.
        iStartPathPosition += 2;
        byte[] aPathString = new byte[ iStringPathLength ];

        int iScriptTableIdx = iStartPathPosition;
        // Only the copy is guarded: a length running past the buffer end drops that one path,
        // while an index error in the header reads above reaches the catch in getDependencies.
        try {
          for( int iIndexOfByteInString = 0; iIndexOfByteInString < iStringPathLength; iIndexOfByteInString++ ) {
            aPathString[ iIndexOfByteInString ] = buffer[ iScriptTableIdx ];
            iScriptTableIdx++;
          }
          lPythonFiles.add( aPathString );
        }
        catch( ArrayIndexOutOfBoundsException e ) {
          Logger.getLogger().error( "Error while extracting python file path", e );
        }
      }
    }

    // Each path is decoded in the native encoding from EncodingUtil and only its first line is
    // kept; an empty path gives null from readLine and is dropped.
    List<String> listOfFilePaths = new ArrayList<>( lPythonFiles.size() );
    Iterator<byte[]> it = lPythonFiles.iterator();
    while( it.hasNext() ) {
      byte[] path = it.next();
      InputStream stream = null;
      try {
        stream =
          new DataInputStream( new BufferedInputStream( new ByteArrayInputStream( path ) ) );
        InputStreamReader reader =
          new InputStreamReader( stream, EncodingUtil.getNativeEncoding() );
        BufferedReader bReader = new BufferedReader( reader );
        String line = bReader.readLine();
        if( line != null ) {
          listOfFilePaths.add( line );
        }
      }
      catch( IOException e ) {
        Logger.getLogger().error( e );
      }
      catch( IllegalArgumentException e ) {
        Logger.getLogger().error( "Cannot find python path" + e );
      }
      finally {
        UIO.close( stream );
      }
    }
    return listOfFilePaths;
  }

  /**
   * UTF-16BE is read only if the UTF-8 pass saw no rule call. A wrong guess finds nothing:
   * UTF-16BE text read as UTF-8 puts a NUL before every ASCII letter, so the call text never
   * matches.
   */
  private static boolean checkPythonFile( File pythonFile, Collection<String> result ) {
    if( checkPythonObjectUsingCharset( pythonFile, _UTF_8, result ) ||
      checkPythonObjectUsingCharset( pythonFile, _UTF_16_BE, result ) ) {
      return true;
    }
    return false;
  }

  /**
   * Accepts a File or a byte array; found paths are added as lines are read, so after an IO error
   * both the return value and result reflect the lines read before it.
   */
  private static boolean checkPythonObjectUsingCharset( Object python,
                                                        String charsetName,
                                                        Collection<String> result ) {
    boolean bSuccess = false;
    InputStream stream = null;
    InputStream innerStrem = null;
    try {
      if( python instanceof File ) {
        File pythonFile = (File) python;
        if( !pythonFile.exists() ) {
          return false;
        }
        innerStrem = new FileInputStream( pythonFile );
      }
      else if( python instanceof byte[] ) {
        byte[] aScript = (byte[]) python;
        innerStrem = new ByteArrayInputStream( aScript );
      }
      else {
        Logger.getLogger().
          error( "Invalid type of python object passed: " + python );
        return false;
      }
      stream = new DataInputStream( new BufferedInputStream( innerStrem ) );
      InputStreamReader reader = new InputStreamReader( stream, charsetName );
      BufferedReader bReader = new BufferedReader( reader );
      String line = null;
      while( ( line = bReader.readLine() ) != null ) {
        // Uses |= rather than || so every line is still scanned after the first hit.
        bSuccess |= findRuleFile( line, result );
      }
      return bSuccess;
    }
    catch( IOException e ) {
      Logger.getLogger().error( e );
      return bSuccess;
    }
    catch( IllegalArgumentException e ) {
      Logger.getLogger().error(
        "Cannot find" + charsetName + "charset, " + e );
      return bSuccess;
    }
    finally {
      UIO.close( stream );
    }
  }

  /**
   * Only the first occurrence in a line counts, and only past index 0. Returns true whenever the
   * call text is found, even if no path could be read; callers treat true as the sign that the
   * charset was right.
   */
  private static boolean findRuleFile( String line, Collection<String> result ) {
    boolean bProperCoding = false;
    int ruleCallPos = line.indexOf( _RULE_CALL_STR );
    if( ruleCallPos > 0 ) {
      bProperCoding = true;
      String ruleFilePath = StringUtil.getQuotation( line, ruleCallPos +
        _RULE_CALL_STR.length() );
      if( ruleFilePath != null ) {
        result.add( ruleFilePath );
      }
    }
    return bProperCoding;
  }

  /**
   * Markers encoded with the platform default charset; as static finals they are set during class
   * initialization, before any method here runs, despite being declared last.
   */
  private static final byte[] _A_BYTES_JUST_BEFORE_PYTHON_SCRIPT =
    "com.ellelia.scripting.ScriptingTextInput".getBytes();
  private static final byte[] _A_BYTES_JUST_BEFORE_PYTHON_PATH_1 =
    "com.ellelia.util.RelativeLocation".getBytes();
  private static final byte[] _A_BYTES_JUST_BEFORE_PYTHON_PATH_2 =
    "com.ellelia.file.RelativeLocation".getBytes();
}
