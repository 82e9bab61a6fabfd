/*
 * Splits source text into tokens and builds a tree of brace-delimited code blocks, tagging each
 * one, where its declaration shows it, as a class, enum, namespace, function candidate, try, catch
 * or C#-style property, and recording its line numbers, token positions and hashes of its
 * declaration, body and surrounding member text. build(File) reads a file and caches the result
 * per file and modification time, and build(byte[], String) decodes bytes; both hand the text to
 * build(String). build(String) tokenizes with parse, then makes one pass that opens and closes
 * blocks and classifies each by scanning back over its declaration, then merges try/catch runs,
 * then hashes. All these steps share one token list, and the markers inserted around annotations
 * shift later indices, so every stored token id refers to that final list. Files whose extension
 * starts with "kt" get null.
 */
package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfo;
import com.ellelia.xtest.common.api.io.ICodeBlockFileInfoBuilder;
import com.ellelia.xtest.common.encoding.EncodingUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class CodeBlockFileInfoBuilder implements ICodeBlockFileInfoBuilder {
    /**
     * Maps a file-and-timestamp key to its parsed result. The keys are created inside build and
     * held by nothing but this map, so under WeakHashMap rules an entry can vanish at any garbage
     * collection, and the file is then simply read and parsed again. An edit that changes
     * lastModified produces a key that is not equal to the old one, so the old result is not
     * returned for it.
     */
    private final Map<CacheKey, ICodeBlockFileInfo> _fileInfoCache = new WeakHashMap<>();


    /**
     * {@inheritDoc}
     */
    @Override
    public ICodeBlockFileInfo build( File file ) {
        // An extension starting with "kt", such as "kt" or "kts", returns null before any cache
        // lookup or file read.
        String extension = PathUtil.getExtension( file );
        if( isKotlinFileExtension( extension ) ) {
            return null;
        }
        // The key captures the file's lastModified at this moment, so a lookup made after the file
        // changed misses the cache and forces a fresh parse.
        CacheKey cacheKey = new CacheKey( file );
        ICodeBlockFileInfo sourceFileInfo = _fileInfoCache.get( cacheKey );
        if( sourceFileInfo == null ) {
            // Only cache misses are timed. This meter wraps both the read and the parse, so the
            // meter inside build(String) measures a part of this span.
            PerformanceMeter meter = Profiler.getDefault().getMeter( CodeBlockFileInfoBuilder.class,
                "CodeBlockFileInfoBuilder.build(File)" );
            meter.start();
            try {
                String sourceCode = FileUtil.readFile( file );
                sourceFileInfo = build( sourceCode );
                // Only a successful parse is stored. On IOException the error is logged, nothing
                // is cached and null is returned, so the next call tries the read again.
                _fileInfoCache.put( cacheKey, sourceFileInfo );
            } catch( IOException err ) {
                Logger.getLogger().error( err );
            }
            // The catch does not rethrow, so the meter is stopped after both outcomes.
            meter.stop();
        }

        return sourceFileInfo;
    }


    /**
     * A null charset decodes with EncodingUtil's native encoding. An unknown charset name is
     * logged and the bytes are decoded with the one-argument String constructor, which uses the
     * JVM default charset. Results from this overload are not cached.
     */
    public ICodeBlockFileInfo build( byte[] fileContent, String charset ) {
        String sourceCode = null;
        try {
            sourceCode = charset == null
                ? new String( fileContent, EncodingUtil.getNativeEncoding() )
                : new String( fileContent, charset );
        } catch( UnsupportedEncodingException uee ) {
            Logger.getLogger().error( uee );
            sourceCode = new String( fileContent );
        }
        return build( sourceCode );
    }


    /**
     * Turns source text into a block tree in one forward pass over the tokens. A "{" or the first
     * token after "=>" opens a block, and a "}" or the end of an expression body closes it. For
     * each new block a backward scan over its declaration decides its kind. Blocks still open at
     * the end are closed on the last token, after which try/catch runs are merged and hashes
     * computed.
     */
    public ICodeBlockFileInfo build( String fileContent ) {
        PerformanceMeter meter = Profiler.getDefault().getMeter( CodeBlockFileInfoBuilder.class,
            "CodeBlockFileInfoBuilder.build(String)" );
        meter.start();
        // Blocks with no enclosing block. Nested blocks are reached only through their parents'
        // children lists.
        ArrayList<CodeBlockInfo> globalBlocks = new ArrayList<>();

        // This list is modified during the pass when annotation markers are inserted. An insertion
        // always happens after every token id already stored in an open block, so those ids stay
        // valid.
        ArrayList<String> tokens = parse( fileContent );

        // Index of the last token that opened or closed a block, or -1 at the start. The backward
        // declaration scan never goes at or before it.
        int prevBraceTokenId = -1;
        int currLineNumber = 1;
        // Innermost open block, or null at file scope. Closing a block moves this to its parent.
        CodeBlockInfo currentScopeInfo = null;

        // Set by "=>" so that the next real token opens a block.
        boolean nextTokenStartsLambdaOrSingleLineMethodBody = false;
        // True while inside a body that follows "=>" without braces. Its end is found by the
        // tracking below rather than by a "}".
        boolean nonBlockLambdaOrSingleLineMethodBody = false;
        // Kind and depth of the bracket opened at the top level of an expression body. While one
        // is open, closers and semicolons inside it do not end the body.
        String lambdaTopLevelOpenToken = null;
        String lambdaTopLevelCloseToken = null;
        int lambdaTopLeveTokenNestLevel = 0;

        for( int currTokenIdx = 0; currTokenIdx < tokens.size(); ++currTokenIdx ) {
            String currToken = tokens.get( currTokenIdx );
            //check for end of line
            if( currToken == END_LINE_MARKER ) {
                ++currLineNumber;
                continue;
            }

            boolean startNewBlock = false;

            if( nextTokenStartsLambdaOrSingleLineMethodBody ) {
                // If the first token after "=>" is "{", the body is an ordinary braced block and
                // the brace branch below handles it. Any other token starts an expression body;
                // for "x => x + 1;" the block opens at the second "x". Either way startNewBlock
                // makes exactly one block, whose open token is this token.
                nonBlockLambdaOrSingleLineMethodBody = currToken != SINGLE_CHAR_TOKENS[BRACE_OPEN];
                nextTokenStartsLambdaOrSingleLineMethodBody = false;
                startNewBlock = true;

                // A new body starts with no bracket tracked.
                lambdaTopLevelOpenToken = null;
                lambdaTopLevelCloseToken = null;
                lambdaTopLeveTokenNestLevel = 0;
            }

            if( nonBlockLambdaOrSingleLineMethodBody ) {
                // Only brackets of the tracked kind change the depth. In "x => f([a], b);" the "("
                // is tracked, the square brackets are ignored, and the ")" brings the depth back
                // to zero without ending the body.
                if( lambdaTopLevelOpenToken != null ) {
                    if( currToken == lambdaTopLevelOpenToken ) {
                        ++lambdaTopLeveTokenNestLevel;
                    } else if( lambdaTopLeveTokenNestLevel > 0 ) {
                        if( currToken == lambdaTopLevelCloseToken ) {
                            --lambdaTopLeveTokenNestLevel;
                            if( lambdaTopLeveTokenNestLevel == 0 ) {
                                lambdaTopLevelOpenToken = null;
                                lambdaTopLevelCloseToken = null;
                            }
                        }
                    }
                } else if( lambdaTopLeveTokenNestLevel == 0 ) {
                    //check for other tokens opening nested lambda scope
                    if( currToken == SINGLE_CHAR_TOKENS[BRACE_OPEN] ) {
                        lambdaTopLevelOpenToken = SINGLE_CHAR_TOKENS[BRACE_OPEN];
                        lambdaTopLevelCloseToken = SINGLE_CHAR_TOKENS[BRACE_CLOSE];
                        lambdaTopLeveTokenNestLevel = 1;
                    } else if( currToken == SINGLE_CHAR_TOKENS[PAREN_OPEN] ) {
                        lambdaTopLevelOpenToken = SINGLE_CHAR_TOKENS[PAREN_OPEN];
                        lambdaTopLevelCloseToken = SINGLE_CHAR_TOKENS[PAREN_CLOSE];
                        lambdaTopLeveTokenNestLevel = 1;
                    } else if( currToken == SINGLE_CHAR_TOKENS[SQUARE_BRACE_OPEN] ) {
                        lambdaTopLevelOpenToken = SINGLE_CHAR_TOKENS[SQUARE_BRACE_OPEN];
                        lambdaTopLevelCloseToken = SINGLE_CHAR_TOKENS[SQUARE_BRACE_CLOSE];
                        lambdaTopLeveTokenNestLevel = 1;
                    } else if( currToken == SINGLE_CHAR_TOKENS[BRACE_CLOSE] ||
                               currToken == SINGLE_CHAR_TOKENS[PAREN_CLOSE] ||
                               currToken == SINGLE_CHAR_TOKENS[SQUARE_BRACE_CLOSE] ||
                               currToken == SINGLE_CHAR_TOKENS[SEMICOLON] ||
                               currToken == SINGLE_CHAR_TOKENS[COMMA] ) {
                        //end of lambda scope
                        if( currentScopeInfo != null ) {
                            if( !currentScopeInfo.isLambdaOrSingleLineMethod ) {
                                Logger.getLogger().warn( "Expected lambda scope" );
                            }

                            // A ";" is taken as part of the body. A closing bracket belongs to the
                            // enclosing construct, so the body ends at the token before it,
                            // stepping back over line markers and decreasing the line once per
                            // marker. Example: tokens "x","=>","y",EOL,")" at 0..4 close on ")" at
                            // 4, step to the EOL at 3 with the line reduced by one, and stop on
                            // "y", giving closeBraceTokenId 2.
                            int closeBraceLine = currLineNumber;
                            int closeBraceTokenId = currTokenIdx;
                            if( currToken != SINGLE_CHAR_TOKENS[SEMICOLON] ) {
                                --closeBraceTokenId;
                                while( closeBraceTokenId >= 0 && tokens.get( closeBraceTokenId ) == END_LINE_MARKER ) {
                                    --closeBraceTokenId;
                                    --closeBraceLine;
                                }
                            }
                            currentScopeInfo.closeBraceLine = closeBraceLine;
                            currentScopeInfo.closeBraceTokenId = closeBraceTokenId;
                            // Pops to the parent and moves the declaration-scan boundary past this
                            // body. The closer token still runs through the brace checks below, so
                            // a "}" here also closes the block that encloses the expression.
                            currentScopeInfo = currentScopeInfo.parent;
                            prevBraceTokenId = closeBraceTokenId;
                        }
                        // Cleared even when no block was open, which ends expression-body tracking
                        // in every case.
                        nonBlockLambdaOrSingleLineMethodBody = false;
                    }
                }
            }


            if( currToken == SINGLE_CHAR_TOKENS[BRACE_OPEN] ) { //check for brace
                startNewBlock = true;
            } else if( currToken == SINGLE_CHAR_TOKENS[BRACE_CLOSE] ) {
                // A "}" records its own position as the block end and pops to the parent.
                if( currentScopeInfo != null ) {
                    currentScopeInfo.closeBraceLine = currLineNumber;
                    currentScopeInfo.closeBraceTokenId = currTokenIdx;
                    currentScopeInfo = currentScopeInfo.parent;
                } else {
                    // An unmatched "}" at file scope is only logged. It still becomes the boundary
                    // for the next declaration scan.
                    Logger.getLogger().warn( "ModifiedMethodsDetector: more } than {" );
                }
                // A later backward declaration scan stops at this "}".
                prevBraceTokenId = currTokenIdx;
            } else if( !nonBlockLambdaOrSingleLineMethodBody && currToken == CSHARP_LAMBDA_PUNCTUATOR_TOKEN ) {
                nextTokenStartsLambdaOrSingleLineMethodBody = true;
            } else if( currToken == SINGLE_CHAR_TOKENS[AT_SIGN] ) {//check for annotations
                int annotationStartTokenId = currTokenIdx;
                int annotationLineNumber = currLineNumber;
                int annotationAfterEndTokenId = currTokenIdx + 1;
                boolean expectedDotOrOpenParen = false;
                boolean anyIdentifier = false;
                int openParenTokenIdx = -1;
                // Alternates between expecting an identifier and expecting "." or "(". Any other
                // token stops the scan without being consumed. Line markers inside the annotation
                // are counted as they are passed.
                for( ++currTokenIdx; currTokenIdx < tokens.size(); ++currTokenIdx ) {
                    final String currAnnotationToken = tokens.get( currTokenIdx );
                    if( currAnnotationToken == END_LINE_MARKER ) {
                        ++currLineNumber;
                        continue;
                    }
                    if( expectedDotOrOpenParen ) {
                        if( currAnnotationToken == SINGLE_CHAR_TOKENS[DOT] ) {
                            expectedDotOrOpenParen = false;
                            continue;
                        } else if( currAnnotationToken == SINGLE_CHAR_TOKENS[PAREN_OPEN] ) {
                            openParenTokenIdx = currTokenIdx;
                            ++currTokenIdx;
                            break;
                        }
                    } else {
                        // Reserved words and the boolean and null literals fail isJavaIdentifier,
                        // so "@class" logs a warning and ends the scan.
                        if( isJavaIdentifier( currAnnotationToken ) ) {
                            expectedDotOrOpenParen = true;
                            anyIdentifier = true;
                            continue;
                        } else if( !anyIdentifier && currAnnotationToken.equals( INTERFACE_KEYWORD.getName() ) ) {
                            //annotation type declaration (@interface) is allowed
                        } else {
                            Logger.getLogger().warn( "Expected annotation identifier at line: " + currLineNumber );
                        }
                    }
                    break;
                }
                // Starts just past "(" at depth 1 and stops just past the matching ")", or at the
                // end of the list if no match is found.
                if( openParenTokenIdx >= 0 ) {
                    int nestingLevel = 1;
                    while( currTokenIdx < tokens.size() && nestingLevel > 0 ) {
                        final String currAnnotationParamsToken = tokens.get( currTokenIdx );
                        if( currAnnotationParamsToken == END_LINE_MARKER ) {
                            ++currLineNumber;
                        } else if( currAnnotationParamsToken == SINGLE_CHAR_TOKENS[PAREN_OPEN] ) {
                            ++nestingLevel;
                        } else if( currAnnotationParamsToken == SINGLE_CHAR_TOKENS[PAREN_CLOSE] ) {
                            --nestingLevel;
                        }
                        ++currTokenIdx;
                    }
                }
                annotationAfterEndTokenId = currTokenIdx;

                // The end marker is inserted first so that annotationStartTokenId is still correct
                // for the second insertion. That second insertion shifts the end marker to
                // annotationAfterEndTokenId + 1, which is where currTokenIdx is set, so the loop's
                // increment resumes at the token that ended the annotation. The markers let the
                // declaration scan skip the annotation; otherwise "@A(x) class C {" would show
                // top-level parentheses and be classified as a function candidate instead of a
                // class.
                if( anyIdentifier ) {
                    tokens.add( annotationAfterEndTokenId, ANNOTATION_END_MARKER );
                    tokens.add( annotationStartTokenId, ANNOTATION_START_MARKER );
                    currTokenIdx = annotationAfterEndTokenId + 1;
                } else {
                    //rollback
                    currTokenIdx = annotationStartTokenId;
                    currLineNumber = annotationLineNumber;
                }
            }

            if( startNewBlock ) {
                // The block opens at this token: the "{" itself, or the first token of an
                // expression body.
                CodeBlockInfo newScopeInfo = new CodeBlockInfo();
                newScopeInfo.openBraceLine = currLineNumber;
                newScopeInfo.openBraceTokenId = currTokenIdx;
                newScopeInfo.parent = currentScopeInfo;
                newScopeInfo.isLambdaOrSingleLineMethod = nextTokenStartsLambdaOrSingleLineMethodBody;
                nextTokenStartsLambdaOrSingleLineMethodBody = false;
                String openToken = null;
                String closeToken = null;
                int nestedLevel = 0;
                boolean insideAnnotation = false;
                boolean hasTopLevelParens = false;
                boolean hasTopLevelClassDeclKeyword = false;
                boolean hasTopLevelNamespaceKeyword = false;
                boolean hasTopLevelTryKeyword = false;
                boolean hasTopLevelCatchKeyword = false;
                boolean hasTopLevelPropertyAccessorKeyword = false;
                boolean hasTopLevelEnumKeyword = false;
                int typeIdentifierTokenIdx = -1;
                // By default the declaration starts right after the previous block boundary. A
                // semicolon found by the scan moves it later.
                int firstDeclToken = prevBraceTokenId + 1;
                int revTokenLine = currLineNumber;
                // Walks backward from the token before the opener down to the previous boundary.
                // openToken is non-null while the scan is inside a bracket pair, so only top-level
                // keywords and parentheses count. For "public void f(int a) {" the ")" sets
                // hasTopLevelParens, "a" and "int" are skipped, "(" returns to the top level, and
                // "f", "void" and "public" set nothing.
                for( int revIdx = currTokenIdx - 1; revIdx > prevBraceTokenId; --revIdx ) {
                    final String token = tokens.get( revIdx );
                    if( token == SINGLE_CHAR_TOKENS[SEMICOLON] ) {
                        //for loops have ( and ) and semicolons but they should not be treated as for's header
                        if( openToken != SINGLE_CHAR_TOKENS[PAREN_OPEN] ) {
                            firstDeclToken = revIdx + 1;
                            break;
                        }
                    } else if( token == END_LINE_MARKER ) {
                        --revTokenLine;
                    } else if( insideAnnotation ) {
                        if( token == ANNOTATION_START_MARKER ) {
                            insideAnnotation = false;
                        }
                    } else if( openToken == null ) {
                        if( token == SINGLE_CHAR_TOKENS[PAREN_CLOSE] ) {
                            openToken = SINGLE_CHAR_TOKENS[PAREN_OPEN];
                            closeToken = SINGLE_CHAR_TOKENS[PAREN_CLOSE];
                            nestedLevel = 1;
                            hasTopLevelParens = true;
                        } else if( token == SINGLE_CHAR_TOKENS[GREATER_THAN] ) {
                            openToken = SINGLE_CHAR_TOKENS[LESS_THAN];
                            closeToken = SINGLE_CHAR_TOKENS[GREATER_THAN];
                            nestedLevel = 1;
                        } else if( token == SINGLE_CHAR_TOKENS[SQUARE_BRACE_CLOSE] ) {
                            openToken = SINGLE_CHAR_TOKENS[SQUARE_BRACE_OPEN];
                            closeToken = SINGLE_CHAR_TOKENS[SQUARE_BRACE_CLOSE];
                            nestedLevel = 1;
                        } else if( token == ANNOTATION_END_MARKER ) {
                            insideAnnotation = true;
                        } else {
                            KeywordDescription keyword = KEYWORDS.get( token );
                            if( keyword != null ) {
                                // Each hit overwrites typeIdentifierTokenIdx, so when several
                                // occur the leftmost one in the declaration wins. The type name is
                                // taken as the token right after that keyword.
                                if( keyword == CLASS_KEYWORD ||
                                    keyword == STRUCT_KEYWORD ||
                                    keyword == INTERFACE_KEYWORD ) {
                                    hasTopLevelClassDeclKeyword = true;
                                    typeIdentifierTokenIdx = revIdx + 1;
                                } else if( keyword == NAMESPACE_KEYWORD ) {
                                    hasTopLevelNamespaceKeyword = true;
                                } else if( keyword == TRY_KEYWORD ) {
                                    hasTopLevelTryKeyword = true;
                                } else if( keyword == CATCH_KEYWORD ) {
                                    hasTopLevelCatchKeyword = true;
                                } else if( keyword == GET_KEYWORD ||
                                           keyword == SET_KEYWORD ) {
                                    hasTopLevelPropertyAccessorKeyword = true;
                                } else if( keyword == ENUM_KEYWORD ) {
                                    hasTopLevelEnumKeyword = true;
                                    typeIdentifierTokenIdx = revIdx + 1;
                                }
                            }
                        }
                    } else {
                        // Counts brackets of the same kind to find the matching opener. Tokens of
                        // any other kind are ignored here.
                        if( token == closeToken ) {
                            ++nestedLevel;
                        } else if( token == openToken ) {
                            --nestedLevel;
                            if( nestedLevel == 0 ) {
                                openToken = null;
                                closeToken = null;
                            }
                        }
                    }
                }

                while( tokens.get( firstDeclToken ) == END_LINE_MARKER ) {
                    ++firstDeclToken;
                    ++revTokenLine;
                }
                newScopeInfo.declarationStartLine = revTokenLine;
                newScopeInfo.declarationStartTokenId = firstDeclToken;
                // The first match wins, in this order: try, catch, parentheses,
                // class/struct/interface, namespace, property accessor, enum. So "catch (Exception
                // e) {" is a catch block even though it has parentheses.
                if( hasTopLevelTryKeyword ) {
                    newScopeInfo.isTryScope = true;
                    // A try that has parentheses and sits directly in a class, a namespace or at
                    // file scope is also a function candidate.
                    if( hasTopLevelParens && isFunctionsAggregator( currentScopeInfo ) ) {
                        newScopeInfo.isPotentialFuncScope = true;
                    }
                } else if( hasTopLevelCatchKeyword ) {
                    newScopeInfo.isCatchScope = true;
                } else if( hasTopLevelParens ) {
                    // Parentheses anywhere else, such as "if (x) {" inside a method, give a plain
                    // block.
                    if( isFunctionsAggregator( currentScopeInfo ) ) {
                        newScopeInfo.isPotentialFuncScope = true;
                    }
                } else if( hasTopLevelClassDeclKeyword ) {
                    newScopeInfo.isClassScope = true;
                    newScopeInfo.typeName = tokens.get( typeIdentifierTokenIdx );
                } else if( hasTopLevelNamespaceKeyword ) {
                    newScopeInfo.isNamespaceScope = true;
                } else if( hasTopLevelPropertyAccessorKeyword &&
                           currentScopeInfo != null &&
                           currentScopeInfo.parent != null &&
                           currentScopeInfo.parent.isClassScope ) {
                    newScopeInfo.isPotentialFuncScope = true;
                    currentScopeInfo.isCSharpPropertyScope = true;
                } else if( hasTopLevelEnumKeyword ) {
                    newScopeInfo.isEnumScope = true;
                    // An enum is also flagged as a class, so it receives body and environment
                    // hashes and can aggregate function candidates.
                    newScopeInfo.isClassScope = true;
                    newScopeInfo.typeName = tokens.get( typeIdentifierTokenIdx );
                }
                // The new block becomes the innermost open block and the boundary for the next
                // declaration scan.
                if( currentScopeInfo != null ) {
                    currentScopeInfo.children.add( newScopeInfo );
                } else {
                    globalBlocks.add( newScopeInfo );
                }
                currentScopeInfo = newScopeInfo;
                prevBraceTokenId = currTokenIdx;
            }
        }

        // Blocks left open are closed on the last token and the final line, from the innermost
        // outward.
        if( currentScopeInfo != null ) {
            Logger.getLogger().warn( "ModifiedMethodsDetector: more { than }" );
            do {
                currentScopeInfo.closeBraceLine = currLineNumber;
                currentScopeInfo.closeBraceTokenId = tokens.size() - 1;
                currentScopeInfo = currentScopeInfo.parent;
            } while( currentScopeInfo != null );
        }

        // Runs after the tree is complete and before hashing, so the merged try/catch blocks
        // receive hashes too.
        handleTryCatchBlocks( globalBlocks );

        calculateHashes( globalBlocks, tokens );

        CodeBlockFileInfo fileInfo = new CodeBlockFileInfo( globalBlocks );
        fileInfo.trim();
        meter.stop();
        return fileInfo;
    }


    /**
     * Tokenizes source text into a list in which each line break is one end-of-line marker (a
     * "\r\n" pair counts once). String and character literals become single tokens including their
     * quotes and prefixes, comments are dropped, and whitespace separates tokens. "=>" and each
     * character with an entry in SINGLE_CHAR_TOKENS become the shared constant strings, which lets
     * build compare them with ==. Runs of identifier characters form word tokens, and runs of
     * other ASCII punctuation form one token each.
     */
    protected static ArrayList<String> parse( String sourceCode ) {
        // The capacity is only an initial guess of one token per five characters.
        final ArrayList<String> tokens = new ArrayList<>( sourceCode.length() / 5 );
        // -1 means no token is pending. Otherwise it is the start index of the pending token,
        // which is flushed when a boundary is seen.
        int firstTokenCharIdx = -1;
        // Tells whether the pending run is punctuation or word characters, so that "a+=b" splits
        // into "a", "+=" and "b".
        boolean isCommonTokensList = false;
        char c;
        char c2;
        boolean inSingleQuotes = false;
        boolean inDoubleQuotes = false;
        boolean inVerbatimStringLiteral = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        boolean afterBackslashInString = false;
        boolean afterStarInMultiLineComment = false;
        for( int charIdx = 0; charIdx < sourceCode.length(); ++charIdx ) {
            c = sourceCode.charAt( charIdx );
            // Lookahead character. At the end of the text it is NULL_CHARACTER, so two-character
            // checks fail there without an index error.
            c2 = charIdx + 1 < sourceCode.length()
                ? sourceCode.charAt( charIdx + 1 )
                : NULL_CHARACTER;
            if( c == '\n' || c == '\r' ) {
                // A line break inside a literal without a preceding backslash ends the literal.
                // The partial literal is flushed below as a token ending at the break.
                if( (inSingleQuotes || inDoubleQuotes) && !afterBackslashInString ) {
                    Logger.getLogger().warn( "Missing end of string literal delimiter" );
                    inSingleQuotes = false;
                    inDoubleQuotes = false;
                }
                // Nothing is flushed inside a verbatim literal or a backslash-continued literal,
                // whose token keeps growing across lines. Its line markers therefore come before
                // its token in the list, while the line count stays correct.
                if( !inSingleQuotes && !inDoubleQuotes && !inVerbatimStringLiteral ) {
                    if( firstTokenCharIdx != -1 ) {
                        tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                        firstTokenCharIdx = -1;
                    }
                }
                tokens.add( END_LINE_MARKER );
                afterBackslashInString = false;
                inSingleLineComment = false;
                afterStarInMultiLineComment = false;
                // Consumes the "\n" of a "\r\n" pair so the pair yields only one marker.
                if( c == '\r' && c2 == '\n' ) {
                    ++charIdx;
                }
                continue;
            }

            // The character after a backslash is skipped, so a quote escaped with a backslash does
            // not close the literal.
            if( afterBackslashInString ) {
                afterBackslashInString = false;
            } else if( inDoubleQuotes ) {
                if( c == '\\' ) {
                    afterBackslashInString = true;
                } else if( c == '"' ) {
                    inDoubleQuotes = false;
                    tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx + 1 ) );
                    firstTokenCharIdx = -1;
                }
            } else if( inVerbatimStringLiteral ) {
                if( c == '"' ) {
                    // Inside a verbatim literal, two quotes in a row stand for one quote and do
                    // not close it.
                    if( c2 == '"' ) {
                        ++charIdx;
                    } else {
                        tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx + 1 ) );
                        firstTokenCharIdx = -1;
                        inVerbatimStringLiteral = false;
                    }
                }
            } else if( inSingleQuotes ) {
                if( c == '\\' ) {
                    afterBackslashInString = true;
                } else if( c == '\'' ) {
                    inSingleQuotes = false;
                    tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx + 1 ) );
                    firstTokenCharIdx = -1;
                }
            } else if( inSingleLineComment ) {
                //nothing to do
            } else if( inMultiLineComment ) {
                // A multi-line comment closes on "*" immediately followed by "/". Any other
                // character after "*" resets the check.
                if( c == '*' ) {
                    afterStarInMultiLineComment = true;
                } else if( afterStarInMultiLineComment ) {
                    if( c == '/' ) {
                        inMultiLineComment = false;
                    }
                    afterStarInMultiLineComment = false;
                }
            } else {
                boolean isStringLiteral = false;
                int quoteIdx = -1;
                // Prefix handling: @" opens a verbatim literal, $" an interpolated one with
                // ordinary escapes, and @$" or $@" a verbatim one. For $@"a" c is '$' and c2 is
                // '@', the quote is at charIdx + 2, and the literal is verbatim because c2 is '@'.
                if( (c == '@' || c == '$') ) {
                    if( c2 == '"' ) {
                        isStringLiteral = true;
                        quoteIdx = charIdx + 1;
                    } else if( ((c == '@' && c2 == '$') || (c == '$' && c2 == '@')) &&
                               charIdx + 2 < sourceCode.length() &&
                               sourceCode.charAt( charIdx + 2 ) == '"' ) {
                        isStringLiteral = true;
                        quoteIdx = charIdx + 2;
                    }
                }
                if( isStringLiteral ) {
                    inVerbatimStringLiteral = c == '@' || c2 == '@';
                    if( !inVerbatimStringLiteral ) {
                        inDoubleQuotes = true;
                    }
                    if( firstTokenCharIdx != -1 ) {
                        tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                    }
                    firstTokenCharIdx = charIdx;
                    // Jumps to the opening quote. The token still starts at the prefix, so the
                    // prefix is part of it.
                    charIdx = quoteIdx;
                    continue;
                }

                // A regular literal flushes any pending token and becomes one token. Braces inside
                // "{" or '{' therefore never open or close blocks.
                if( c == '"' ) {
                    inDoubleQuotes = true;
                    if( firstTokenCharIdx != -1 ) {
                        tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                    }
                    firstTokenCharIdx = charIdx;
                } else if( c == '\'' ) {
                    inSingleQuotes = true;
                    if( firstTokenCharIdx != -1 ) {
                        tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                    }
                    firstTokenCharIdx = charIdx;
                } else if( Character.isWhitespace( c ) ) {
                    if( firstTokenCharIdx != -1 ) {
                        tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                        firstTokenCharIdx = -1;
                    }
                } else {
                    if( c == '/' ) {
                        if( c2 == '/' ) {
                            inSingleLineComment = true;
                        } else if( c2 == '*' ) {
                            inMultiLineComment = true;
                        }
                        if( inSingleLineComment || inMultiLineComment ) {
                            if( firstTokenCharIdx != -1 ) {
                                tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                                firstTokenCharIdx = -1;
                            }
                            continue;
                        }
                    }

                    // "=>" is emitted as the shared constant string, so build can test it with ==.
                    if( c == '=' && c2 == '>' ) { //C# lambda punctuator
                        if( firstTokenCharIdx != -1 ) {
                            tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                            firstTokenCharIdx = -1;
                        }
                        tokens.add( CSHARP_LAMBDA_PUNCTUATOR_TOKEN );
                        ++charIdx;
                    } else if( c < 128 && SINGLE_CHAR_TOKENS[c] != null ) {
                        if( firstTokenCharIdx != -1 ) {
                            tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                            firstTokenCharIdx = -1;
                        }
                        tokens.add( SINGLE_CHAR_TOKENS[c] );
                    } else {
                        // ASCII characters that are not identifier characters form punctuation
                        // runs. Identifier characters and every character from 128 up form word
                        // runs. A change of kind flushes the pending run and starts a new one at
                        // this character.
                        boolean isCommonTokenChar = c < 128 && !ASCII_IDENTIFIER_CHARS[c];
                        if( firstTokenCharIdx != -1 ) {
                            if( isCommonTokenChar && !isCommonTokensList ) {
                                tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                                firstTokenCharIdx = charIdx;
                                isCommonTokensList = true;
                            } else if( !isCommonTokenChar && isCommonTokensList ) {
                                tokens.add( sourceCode.substring( firstTokenCharIdx, charIdx ) );
                                firstTokenCharIdx = charIdx;
                                isCommonTokensList = false;
                            }
                        } else {
                            isCommonTokensList = isCommonTokenChar;
                            firstTokenCharIdx = charIdx;
                        }
                    }
                }
            }
        }
        // Flushes a token still pending at the end of the text, including an unterminated literal.
        if( firstTokenCharIdx != -1 && firstTokenCharIdx < sourceCode.length() ) {
            tokens.add( sourceCode.substring( firstTokenCharIdx ) );
        }
        return tokens;
    }


    /**
     * Blocks whose parenthesised child declarations count as function candidates: file scope
     * (null), classes (enums included) and namespaces.
     */
    private static boolean isFunctionsAggregator( CodeBlockInfo currentScopeInfo ) {
        //inside class or namespace or global
        if( currentScopeInfo == null || currentScopeInfo.isClassScope || currentScopeInfo.isNamespaceScope ) {
            return true;
        }
        return false;
    }


    /**
     * Replaces each try block followed by one or more catch siblings with a new block that holds
     * them all as children. The new block spans from the try's declaration start to the last
     * catch's close. For siblings [try, catch, catch, X] the list becomes [T, X], where T holds
     * the three blocks. Only catch blocks extend a run; a sibling of any other kind ends it.
     */
    private static void handleTryCatchBlocks( ArrayList<CodeBlockInfo> blocks ) {
        if( blocks == null ) {
            return;
        }

        for( int idx = 0; idx < blocks.size(); ++idx ) {
            // Children are handled first, so nested try/catch runs are merged before their parent
            // is examined.
            handleTryCatchBlocks( blocks.get( idx ).children );

            if( blocks.get( idx ).isTryScope ) {
                CodeBlockInfo tryScope = blocks.get( idx );
                //check for catch scopes
                int afterLastCatchBlockIdx = idx + 1;
                while( afterLastCatchBlockIdx < blocks.size() && blocks.get( afterLastCatchBlockIdx ).isCatchScope ) {
                    // The catch blocks are removed from this list below, so the outer loop would
                    // never reach them; their children are processed here instead.
                    handleTryCatchBlocks( blocks.get( afterLastCatchBlockIdx ).children );
                    ++afterLastCatchBlockIdx;
                }
                if( afterLastCatchBlockIdx > idx + 1 ) {
                    //some catch scopes found
                    CodeBlockInfo tryCatchScopeInfo = new CodeBlockInfo();
                    // The merged block keeps the try's function-candidate flag and declaration
                    // position, so hashes and lookups treat it like the try header.
                    tryCatchScopeInfo.isPotentialFuncScope = tryScope.isPotentialFuncScope;
                    tryCatchScopeInfo.declarationStartLine = tryScope.declarationStartLine;
                    tryCatchScopeInfo.declarationStartTokenId = tryScope.declarationStartTokenId;
                    tryCatchScopeInfo.openBraceLine = tryScope.openBraceLine;
                    tryCatchScopeInfo.openBraceTokenId = tryScope.openBraceTokenId;
                    tryCatchScopeInfo.closeBraceLine = blocks.get( afterLastCatchBlockIdx - 1 ).closeBraceLine;
                    tryCatchScopeInfo.closeBraceTokenId = blocks.get( afterLastCatchBlockIdx - 1 ).closeBraceTokenId;
                    tryCatchScopeInfo.parent = tryScope.parent;

                    // Every moved block is reparented to the merged block, keeping the parent
                    // links consistent with the children lists.
                    for( int idxToMove = idx; idxToMove < afterLastCatchBlockIdx; ++idxToMove ) {
                        tryCatchScopeInfo.children.add( blocks.get( idxToMove ) );
                        blocks.get( idxToMove ).parent = tryCatchScopeInfo;
                    }

                    // The merged block replaces the try in place, and the catches are removed. The
                    // loop's next index is then the sibling after the last catch, and the merged
                    // block is not a try, so it is not merged again.
                    blocks.set( idx, tryCatchScopeInfo );
                    if( afterLastCatchBlockIdx > idx + 1 ) {
                        blocks.subList( idx + 1, afterLastCatchBlockIdx ).clear();
                    }
                }
            }
        }
    }


    /**
     * declHash is set before recursing because a child's declaration hash adds its parent's.
     * envHash is computed after the children because an enum child's envHash is folded into its
     * parent's.
     */
    private static void calculateHashes( ArrayList<CodeBlockInfo> blocks, ArrayList<String> tokens ) {
        for( CodeBlockInfo block : blocks ) {
            block.declHash = calculateDeclHash( block, tokens );
            calculateHashes( block.children, tokens );
            block.bodyHash = calculateBodyHash( block, tokens );
            block.envHash = calculateEnvHash( block, tokens );
        }
    }


    /**
     * Hashes the declaration tokens through the opener inclusive, then adds 31 times the parent's
     * declHash. The same header in two different classes therefore hashes differently.
     */
    private static int calculateDeclHash( CodeBlockInfo blockInfo, ArrayList<String> tokens ) {
        int hash = calculateTokensHash( tokens, blockInfo.declarationStartTokenId, blockInfo.openBraceTokenId );
        if( blockInfo.parent != null ) {
            hash += 31 * blockInfo.parent.declHash;
        }
        return hash;
    }


    /**
     * Covers the opener through the closer inclusive, nested blocks included. Blocks that are
     * neither classes nor function candidates get -1.
     */
    private static int calculateBodyHash( CodeBlockInfo blockInfo, ArrayList<String> tokens ) {
        if( blockInfo != null && (blockInfo.isClassScope || blockInfo.isPotentialFuncScope) ) {
            return calculateTokensHash( tokens, blockInfo.openBraceTokenId, blockInfo.closeBraceTokenId );
        } else {
            return -1;
        }
    }


    /**
     * Hashes only the text of a class that lies between its members: each function candidate,
     * nested class or property is skipped from its declaration start to its close. Fields, and
     * children of other kinds such as initializer blocks, stay in the hashed text. A changed
     * method body leaves this value unchanged, while a changed field changes it. Any block that is
     * not a class gets -1.
     */
    private static int calculateEnvHash( CodeBlockInfo classScope, ArrayList<String> tokens ) {
        if( classScope == null || !classScope.isClassScope ) {
            return -1;
        }
        int hash = 0;
        // Cursor at the end of the last skipped member. The opener itself is excluded because
        // hashing starts one token after it.
        int previousChildCloseBraceTokenId = classScope.openBraceTokenId;
        for( CodeBlockInfo child : classScope.children ) {
            if( child.isPotentialFuncScope || child.isClassScope || child.isCSharpPropertyScope ) {
                for( int tokenId = previousChildCloseBraceTokenId + 1; tokenId < child.declarationStartTokenId; ++tokenId ) {
                    final String token = tokens.get( tokenId );
                    if( token.charAt( 0 ) != MARKER_ACK ) {
                        for( int i = 0; i < token.length(); ++i ) {
                            hash = (31 * hash) + token.charAt( i );
                        }
                    }
                }
                // Enum members are otherwise skipped whole, so their own between-member text is
                // folded in here.
                if( child.isEnumScope ) {
                    hash = (31 * hash) + child.envHash;
                }
                previousChildCloseBraceTokenId = child.closeBraceTokenId;
            }
        }
        // Trailing text after the last member, stopping before the closer.
        for( int tokenId = previousChildCloseBraceTokenId + 1; tokenId < classScope.closeBraceTokenId; ++tokenId ) {
            final String token = tokens.get( tokenId );
            if( token.charAt( 0 ) != MARKER_ACK ) {
                for( int i = 0; i < token.length(); ++i ) {
                    hash = (31 * hash) + token.charAt( i );
                }
            }
        }
        return hash;
    }


    /**
     * Combines the characters of tokens start..end inclusive exactly as String.hashCode would for
     * their concatenation, with int overflow wrapping. Example: "a","{" gives 97, then 31 * 97 +
     * 123 = 3130, the hash code of "a{". Whitespace, comments and layout never reach the token
     * list, so they do not affect the value. An empty range (start > end) gives 0.
     */
    private static int calculateTokensHash( ArrayList<String> tokens, int startTokenId, int endTokenId ) {
        if( startTokenId > endTokenId ) {
            return 0;
        }
        int hash = 0;
        for( int tokenId = startTokenId; tokenId <= endTokenId; ++tokenId ) {
            final String token = tokens.get( tokenId );
            // Marker tokens start with MARKER_ACK and are skipped, so line breaks and annotation
            // markers add nothing. The annotation text itself is still hashed.
            if( token.charAt( 0 ) != MARKER_ACK ) {
                for( int i = 0; i < token.length(); ++i ) {
                    hash = (31 * hash) + token.charAt( i );
                }
            }
        }
        return hash;
    }


    /**
     * Accepts a token whose first character is an ASCII identifier character or any character from
     * 128 up, unless it is a reserved word or a boolean or null literal. Contextual keywords such
     * as "var" or "record" pass.
     */
    private static boolean isJavaIdentifier( String token ) {
        final char c = token.charAt( 0 );
        boolean isIdentifierOrKeyword = (c >= 128 || ASCII_IDENTIFIER_CHARS[c]);
        if( !isIdentifierOrKeyword ) {
            return false;
        }
        KeywordDescription keyword = KEYWORDS.get( token );
        if( keyword == null ) {
            return true;
        } else if( keyword.hasAnyFlag( JAVA_IDENTIFIER_NOT_ALLOWED_FLAGS ) ) {
            return false;
        }
        return true;
    }


    /**
     * Matches any extension starting with "kt", ignoring case only when PathUtil reports a
     * case-insensitive file system. A null extension is never a match.
     */
    private static boolean isKotlinFileExtension( String extension ) {
        if( extension != null ) {
            if( PathUtil.caseInsensitiveFileSystem() ) {
                return UString.startsWithIgnoreCase( extension, "kt" );
            } else {
                return extension.startsWith( "kt" );
            }
        }
        return false;
    }

    /**
     * A keyword name with its flag bits ORed into one long, queried with hasAnyFlag.
     */
    private static class KeywordDescription {
        final String _name;
        final long _keywordFlags;


        KeywordDescription( String name, KeywordFlag... flags ) {
            _name = name;
            long keywordFlags = 0;
            for( KeywordFlag flag : flags ) {
                keywordFlags |= flag.value();
            }
            _keywordFlags = keywordFlags;
        }


        String getName() {
            return _name;
        }


        /**
         * True when the keyword carries at least one of the given bits.
         */
        public boolean hasAnyFlag( long flags ) {
            if( (_keywordFlags & flags) != 0L ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Each flag is a distinct bit. The Java flags use bits 0 to 5, the C++ flag bit 16, and the C#
     * flags bits 32 and 33, which need the long shifts.
     */
    private static enum KeywordFlag {
        JavaReservedKeyword( 1 << 0 ),
        JavaContextualKeyword( 1 << 1 ),
        JavaBooleanLiteral( 1 << 2 ),
        JavaNullLiteral( 1 << 3 ),
        JavaNotAllowedTypeIdentifier( 1 << 4 ),
        JavaNotAllowedMethodIdentifier( 1 << 5 ),
        CppKeyword( 1 << 16 ),
        CSharpKeyword( 1L << 32 ),
        CSharpContextualKeyword( 1L << 33 );

        private long _flag;


        KeywordFlag( long flag ) {
            _flag = flag;
        }


        long value() {
            return _flag;
        }
    }

    /**
     * Cache key: two keys are equal only when both the file and the modification time read at
     * construction match.
     */
    private static class CacheKey {
        File file;
        long lastModified;


        CacheKey( File file ) {
            this.file = file;
            // Read once, so the key keeps the timestamp it was created with even if the file
            // changes afterward.
            this.lastModified = file.lastModified();
        }


        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof CacheKey ) {
                if( file.equals( ((CacheKey)obj).file ) &&
                    lastModified == ((CacheKey)obj).lastModified ) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }


        /**
         * Uses the file alone, which stays consistent with equals because equal keys always share
         * a file. Keys for the same file with different timestamps fall in one bucket but do not
         * match.
         */
        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }

    private static final boolean[] ASCII_IDENTIFIER_CHARS = new boolean[128];
    private static final String[] SINGLE_CHAR_TOKENS = new String[128];
    private static final char NULL_CHARACTER = 0;
    /**
     * Every marker token starts with this control character, and the hash methods skip any token
     * that starts with it.
     */
    private static final char MARKER_ACK = 0x06;
    /**
     * Markers are constant strings, and the parser adds these exact instances, so build can detect
     * them with ==.
     */
    private static final String END_LINE_MARKER = "" + MARKER_ACK + "<EOL>";
    private static final String ANNOTATION_START_MARKER = "" + MARKER_ACK + "<Ann>";
    private static final String ANNOTATION_END_MARKER = "" + MARKER_ACK + "</Ann>";

    // indexes into SINGLE_CHAR_TOKENS
    private static final char BRACE_OPEN = '{';
    private static final char BRACE_CLOSE = '}';
    private static final char PAREN_OPEN = '(';
    private static final char PAREN_CLOSE = ')';
    private static final char SQUARE_BRACE_OPEN = '[';
    private static final char SQUARE_BRACE_CLOSE = ']';
    private static final char LESS_THAN = '<';
    private static final char GREATER_THAN = '>';
    private static final char SEMICOLON = ';';
    private static final char COMMA = ',';
    private static final char DOT = '.';
    private static final char AT_SIGN = '@';

    static {
        // Identifier characters are letters, digits, "$" and "_". The parser and isJavaIdentifier
        // use this table.
        for( char c = 'a'; c <= 'z'; ++c ) {
            ASCII_IDENTIFIER_CHARS[c] = true;
        }
        for( char c = 'A'; c <= 'Z'; ++c ) {
            ASCII_IDENTIFIER_CHARS[c] = true;
        }
        for( char c = '0'; c <= '9'; ++c ) {
            ASCII_IDENTIFIER_CHARS[c] = true;
        }
        ASCII_IDENTIFIER_CHARS['$'] = true;
        ASCII_IDENTIFIER_CHARS['_'] = true;

        // These instances are the only strings the parser emits for these characters, which is
        // what makes the == comparisons in build work.
        SINGLE_CHAR_TOKENS['}'] = "}";
        SINGLE_CHAR_TOKENS['{'] = "{";
        SINGLE_CHAR_TOKENS['('] = "(";
        SINGLE_CHAR_TOKENS[')'] = ")";
        SINGLE_CHAR_TOKENS['<'] = "<";
        SINGLE_CHAR_TOKENS['>'] = ">";
        SINGLE_CHAR_TOKENS['['] = "[";
        SINGLE_CHAR_TOKENS[']'] = "]";
        SINGLE_CHAR_TOKENS[';'] = ";";
        SINGLE_CHAR_TOKENS['.'] = ".";
        SINGLE_CHAR_TOKENS['@'] = "@";
    }

    /**
     * Maps keyword text to its description. build compares the result by identity with the named
     * constants below.
     */
    private static final Map<String, KeywordDescription> KEYWORDS = new HashMap<>();
    /**
     * Named so that build can recognise block-kind keywords. Each also appears in the table below,
     * which puts it into KEYWORDS.
     */
    private static final KeywordDescription CATCH_KEYWORD = new KeywordDescription( "catch", KeywordFlag.JavaReservedKeyword );
    private static final KeywordDescription CLASS_KEYWORD = new KeywordDescription( "class", KeywordFlag.JavaReservedKeyword );
    private static final KeywordDescription ENUM_KEYWORD = new KeywordDescription( "enum", KeywordFlag.JavaReservedKeyword );
    private static final KeywordDescription GET_KEYWORD = new KeywordDescription( "get", KeywordFlag.CSharpContextualKeyword ); //property accessor
    private static final KeywordDescription INTERFACE_KEYWORD = new KeywordDescription( "interface", KeywordFlag.JavaReservedKeyword );
    private static final KeywordDescription NAMESPACE_KEYWORD = new KeywordDescription( "namespace", KeywordFlag.CppKeyword );
    private static final KeywordDescription SET_KEYWORD = new KeywordDescription( "set", KeywordFlag.CSharpContextualKeyword ); //property accessor
    private static final KeywordDescription STRUCT_KEYWORD = new KeywordDescription( "struct", KeywordFlag.CppKeyword );
    private static final KeywordDescription TRY_KEYWORD = new KeywordDescription( "try", KeywordFlag.JavaReservedKeyword );


    static {
        // Java reserved words, Java contextual keywords, literals and a few C++ and C# words. Only
        // names present here are seen as keywords by build and isJavaIdentifier.
        KeywordDescription[] keywords = new KeywordDescription[] {
            new KeywordDescription( "abstract", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "assert", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "boolean", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "break", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "byte", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "case", KeywordFlag.JavaReservedKeyword ),
            CATCH_KEYWORD,
            new KeywordDescription( "char", KeywordFlag.JavaReservedKeyword ),
            CLASS_KEYWORD,
            new KeywordDescription( "const", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "continue", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "default", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "do", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "double", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "else", KeywordFlag.JavaReservedKeyword ),
            ENUM_KEYWORD,
            new KeywordDescription( "extends", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "final", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "finally", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "float", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "for", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "goto", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "if", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "implements", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "import", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "instanceof", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "int", KeywordFlag.JavaReservedKeyword ),
            INTERFACE_KEYWORD,
            new KeywordDescription( "long", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "native", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "new", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "package", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "private", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "protected", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "public", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "return", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "short", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "static", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "strictfp", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "super", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "switch", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "synchronized", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "this", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "throw", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "throws", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "transient", KeywordFlag.JavaReservedKeyword ),
            TRY_KEYWORD,
            new KeywordDescription( "void", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "volatile", KeywordFlag.JavaReservedKeyword ),
            new KeywordDescription( "while", KeywordFlag.JavaReservedKeyword ),

            new KeywordDescription( "exports", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "module", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "non-sealed", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "open", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "opens", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "permits", KeywordFlag.JavaContextualKeyword, KeywordFlag.JavaNotAllowedTypeIdentifier ),
            new KeywordDescription( "provides", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "record", KeywordFlag.JavaContextualKeyword, KeywordFlag.JavaNotAllowedTypeIdentifier ),
            new KeywordDescription( "requires", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "sealed", KeywordFlag.JavaContextualKeyword, KeywordFlag.JavaNotAllowedTypeIdentifier ),
            new KeywordDescription( "to", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "transitive", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "uses", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "var", KeywordFlag.JavaContextualKeyword, KeywordFlag.JavaNotAllowedTypeIdentifier ),
            new KeywordDescription( "when", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "with", KeywordFlag.JavaContextualKeyword ),
            new KeywordDescription( "yield", KeywordFlag.JavaContextualKeyword, KeywordFlag.JavaNotAllowedTypeIdentifier, KeywordFlag.JavaNotAllowedMethodIdentifier ),

            new KeywordDescription( "false", KeywordFlag.JavaBooleanLiteral ),
            new KeywordDescription( "true", KeywordFlag.JavaBooleanLiteral ),
            new KeywordDescription( "null", KeywordFlag.JavaNullLiteral ),

            NAMESPACE_KEYWORD,
            STRUCT_KEYWORD,
            GET_KEYWORD,
            SET_KEYWORD };
        // Keyed by name, so lookups are by the exact, case-sensitive token text.
        for( KeywordDescription keyword : keywords ) {
            KEYWORDS.put( keyword.getName(), keyword );
        }
    }

    /**
     * The parser emits this instance, so build can compare it with ==.
     */
    private static final String CSHARP_LAMBDA_PUNCTUATOR_TOKEN = "=>";
    /**
     * Tokens carrying any of these bits are rejected by isJavaIdentifier. Contextual keywords are
     * not in the mask, so they are accepted.
     */
    private static final long JAVA_IDENTIFIER_NOT_ALLOWED_FLAGS =
        KeywordFlag.JavaReservedKeyword.value() |
        KeywordFlag.JavaBooleanLiteral.value() |
        KeywordFlag.JavaNullLiteral.value();
}
