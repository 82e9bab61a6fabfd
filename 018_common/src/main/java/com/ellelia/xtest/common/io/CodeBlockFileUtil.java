/*
 * Matches blocks of a parsed source file to methods by folding declaration, body and environment
 * hashes into one full hash. The blocks form a tree with parent and child links and line ranges.
 * getMethodFullHash finds the block that covers a method's executable lines and hashes it.
 * detectModifiedMethods collects every full hash the newer file can produce and reports reference
 * methods whose stored hash is missing. Both sides build hashes through toFullHash with the same
 * -1 placeholders, and -1 itself means "not found".
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.api.io.ICodeBlockInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CodeBlockFileUtil
{

  /**
   * Returns the keys of refMethodInfoMap whose hash occurs nowhere in modFileInfo; an empty map
   * gives an empty set.
   */
  public static Set<String> findModifiedMethods( CodeBlockFileInfo modFileInfo, Map<String,Integer> refMethodInfoMap )
  {
    return detectModifiedMethods( modFileInfo, refMethodInfoMap );
  }

  /**
   * Uses the same one-line range lookup as hashing, so the result is a class or function scope, or
   * null when no top-level block spans the line.
   */
  public static ICodeBlockInfo findCodeBlock( CodeBlockFileInfo fileInfo, int line )
  {
    return findMethodScopeCandidate( fileInfo.blocks, line, line );
  }

  /**
   * A non-numeric or null string becomes -1, the same value used for a missing hash.
   */
  public static int parseMethodFullHash( String methodFullHash )
  {
    try {
      return Integer.parseInt( methodFullHash );
    }
    catch( NumberFormatException nfe ) {
      Logger.getLogger().error( "Failed to parse method hash data.", nfe );
      return -1;
    }
  }

  private static Set<String> detectModifiedMethods( CodeBlockFileInfo modFileInfo,
                                                    Map<String,Integer> refMethodInfoMap )
  {
    Set<String> modifiedMethods = new HashSet<String>();
    // Computing all hashes once makes each reference lookup a single set probe.
    Set<Integer> fullHashes = getAllFullHashes( modFileInfo );
    for( Map.Entry<String,Integer> entry : refMethodInfoMap.entrySet() ) {
      Integer methodFullHash = entry.getValue();
      if( !fullHashes.contains( methodFullHash ) ) {
        // Add those methods that could not be detected as present in the newer version
        modifiedMethods.add( entry.getKey() );
      }
    }
    return modifiedMethods;
  }

  private static Set<Integer> getAllFullHashes( CodeBlockFileInfo modFileInfo )
  {
    Set<Integer> result = new HashSet<Integer>();
    for( CodeBlockInfo codeBlock : modFileInfo.getCodeBlocks() ) {
      collectAllFullHashes( codeBlock, result );
    }
    return result;
  }

  /**
   * A class scope adds two variants, declaration plus environment with body -1 and declaration
   * plus body with environment -1, matching the two forms getMethodFullHash returns for a class
   * candidate. A function scope takes the envHash of its nearest enclosing class, or -1 without
   * one. Recursion covers every descendant.
   */
  static void collectAllFullHashes( CodeBlockInfo codeBlock,
                                            Set<Integer> result )
  {
    if( codeBlock.isClassScope ) {
      result.add( toFullHash( codeBlock.declHash, -1, codeBlock.envHash ) );
      result.add( toFullHash( codeBlock.declHash, codeBlock.bodyHash, -1 ) );
    }
    else if( codeBlock.isPotentialFuncScope ) {
      CodeBlockInfo classScope = codeBlock.parent;
      while( classScope != null && !classScope.isClassScope ) {
        classScope = classScope.parent;
      }
      int envHash = classScope != null ? classScope.envHash : -1;
      result.add( toFullHash( codeBlock.declHash, codeBlock.bodyHash, envHash ) );
    }
    for( CodeBlockInfo childBlock : codeBlock.children ) {
      collectAllFullHashes( childBlock, result );
    }
  }

  private static CodeBlockInfo findMinimalScope( List<CodeBlockInfo> scopes, int startLine, int endLine )
  {
    for( CodeBlockInfo scopeInfo : scopes ) {
      if( (scopeInfo.declarationStartLine <= startLine) && (scopeInfo.closeBraceLine >= endLine) ) {
        CodeBlockInfo smallerScopeInfo = findMinimalScope( scopeInfo.children, startLine, endLine );
        return (smallerScopeInfo != null) ? smallerScopeInfo : scopeInfo;
      }
    }
    return null;
  }

  /**
   * From the innermost covering block, climbs through parents that start and end on this block's
   * closing-brace line, remembering the last class or function scope passed. It then climbs to the
   * nearest class or function scope and falls back to the remembered one if none exists.
   */
  private static CodeBlockInfo findMethodScopeCandidate( List<CodeBlockInfo> scopes, int startLine, int endLine ) {
    CodeBlockInfo methodScope = findMinimalScope( scopes, startLine, endLine );
    if( methodScope == null ) {
      return null;
    }
    CodeBlockInfo lastCorrectMethodScope = null;
    while( true ) {
      if( methodScope.isClassScope || methodScope.isPotentialFuncScope ) {
        lastCorrectMethodScope = methodScope;
      }
      CodeBlockInfo parent = methodScope.parent;
      if( parent != null && parent.declarationStartLine == methodScope.closeBraceLine && parent.closeBraceLine == methodScope.closeBraceLine ) {
        methodScope = parent;
        continue;
      }
      break;
    }
    while( methodScope != null && !methodScope.isClassScope && !methodScope.isPotentialFuncScope ) {
      methodScope = methodScope.parent;
    }
    if( methodScope == null ) {
      methodScope = lastCorrectMethodScope;
    }
    return methodScope;
  }

  /**
   * Returns the enum only when exactly one candidate matches; none or several gives null.
   */
  private static CodeBlockInfo findEnumScopeForValueOfMethod( List<CodeBlockInfo> scopes, String methodId ) {
    List<CodeBlockInfo> candidates = findEnumScopeForValueOfMethodSlave( scopes, methodId );
    if( candidates.size() == 1 ) {
      return candidates.get( 0 );
    }
    return null;
  }

  private static List<CodeBlockInfo> findEnumScopeForValueOfMethodSlave( List<CodeBlockInfo> scopes, String methodId ) {
    List<CodeBlockInfo> result = new ArrayList<CodeBlockInfo>();
    for( CodeBlockInfo scope : scopes ) {
      // Matches by substring on the qualified name followed by "#valueOf#"; the search descends
      // only into class scopes.
      if( scope.isEnumScope && methodId.indexOf( getQualifiedTypeName( scope ) + "#valueOf#" ) != -1 ) {
        result.add( scope );
      }
      if( scope.isClassScope ) {
        result.addAll( findEnumScopeForValueOfMethodSlave( scope.children, methodId ) );
      }
    }
    return result;
  }

  /**
   * A class scope with a parent is prefixed by its parent's name and '$'. For example, Color under
   * top-level Outer gives "Outer$Color".
   */
  private static String getQualifiedTypeName( CodeBlockInfo scope ) {
    if( scope.parent != null && scope.isClassScope ) {
      return getQualifiedTypeName( scope.parent ) + '$' + scope.typeName;
    }
    else {
      return scope.typeName;
    }
  }

  /**
   * sortedLineNumbers must be ascending, because the first and last entries define the covering
   * range.
   */
  static int getMethodFullHash( CodeBlockFileInfo fileInfo, String methodId, int[] sortedLineNumbers )
  {
    if( sortedLineNumbers.length == 0 ) {
      Logger.getLogger().error( "ModifiedMethodsDetector: Expected at least one executable line" );
      return -1;
    }

    CodeBlockInfo candidate = null;
    if( sortedLineNumbers.length == 1 && sortedLineNumbers[0] == 1 && methodId != null &&
        methodId.indexOf( "#valueOf#" ) != -1 ) {
      candidate = findEnumScopeForValueOfMethod( fileInfo.blocks, methodId );
      if( candidate != null ) {
        return toMethodFullHash( methodId, candidate, null, candidate );
      }
    }

    if( candidate == null ) {
      int firstExecutableLine = sortedLineNumbers[0];
      int lastExecutableLine = sortedLineNumbers[ sortedLineNumbers.length - 1 ];
      candidate = findMethodScopeCandidate( fileInfo.blocks, firstExecutableLine, lastExecutableLine );
    }
    if( candidate == null ) {
      return -1;
    }
    // A function candidate takes its own declaration and body hashes, plus the environment of the
    // nearest class, or -1 when there is none.
    if( !candidate.isClassScope ) {
      CodeBlockInfo classScope = candidate.parent;
      while( classScope != null && !classScope.isClassScope ) {
        // find the enclosing class scope (will be null if there is none)
        classScope = classScope.parent;
      }
      return toMethodFullHash( methodId, candidate, candidate, classScope );
    }
    else {
      // For a class candidate, finds its first child function scope.
      ArrayList<CodeBlockInfo> nestedScopes = candidate.children;
      int nestedScopeIdx = 0;
      while( nestedScopeIdx < nestedScopes.size() && !nestedScopes.get( nestedScopeIdx ).isPotentialFuncScope ) {
        nestedScopeIdx++;
      }
      // With no child function, the hash is the class declaration and environment with body -1.
      if( nestedScopeIdx == nestedScopes.size() ) {
        return toMethodFullHash( methodId, candidate, null, candidate );
      }
      else {
        // potentially a lambda method scope was found or part of a signature of a C# single line method was found,
        // checking whether all the executable lines belong to a single potential function scope
        CodeBlockInfo nestedScope = nestedScopes.get( nestedScopeIdx );
        CodeBlockInfo nestedCandidate = null;
        for( int executableLine : sortedLineNumbers ) {
          while( nestedScope.closeBraceLine < executableLine ) {
            do {
              nestedScopeIdx++;
            }
            while( nestedScopeIdx < nestedScopes.size() && !nestedScopes.get( nestedScopeIdx ).isPotentialFuncScope );
            if( nestedScopeIdx == nestedScopes.size() ) {
              nestedScope = null;
              break;
            }
            nestedScope = nestedScopes.get( nestedScopeIdx );
          }
          if( nestedScope == null ) {
            break;
          }
          if( executableLine >= nestedScope.declarationStartLine ) {
            if( nestedCandidate == null ) {
              nestedCandidate = nestedScope;
            }
            else if( !nestedCandidate.equals( nestedScope ) ) {
              return toMethodFullHash( methodId, candidate, candidate, null );
            }
          }
        }

        // No line fell inside a child, so the hash uses the class declaration and environment.
        if( nestedCandidate == null ) {
          return toMethodFullHash( methodId, candidate, null, candidate );
        }
        else {
          // All claimed lines sit in one child, so it is hashed like a method, with the class as
          // its environment.
          return toMethodFullHash( methodId, nestedCandidate, nestedCandidate, candidate );
        }
      }
    }
  }

  private static int toMethodFullHash( String methodId, CodeBlockInfo declHashBlock,
                                       CodeBlockInfo bodyHashBlock, CodeBlockInfo envHashBlock )
  {
    int bodyHash = (bodyHashBlock != null) ? bodyHashBlock.bodyHash : -1;
    int envHash = (envHashBlock != null) ? envHashBlock.envHash : -1;
    int fullHash = toFullHash( declHashBlock.declHash, bodyHash, envHash );
    return fullHash;
  }

  /**
   * Example: decl 2, body 3, env 4 gives 31*2+17*3+4 = 117. Overflow wraps silently, and a result
   * of -1 is shifted to -2 so it is never mistaken for "not found".
   */
  private static int toFullHash( int declHash, int bodyHash, int envHash )
  {
    int hash = 31 * declHash + 17 * bodyHash + envHash;
    if( hash == -1 ) {
      // return other than -1 if hash is -1 because this value is used to denote not found
      return hash - 1;
    }
    else {
      return hash;
    }
  }

}
