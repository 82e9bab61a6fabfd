package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgPosition;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgSourcePosition;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgSourceRange;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgStatement;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

import java.io.File;

/**
 * Turns the positions of the IL dump into source locations of graph elements: the original
 * position (before macro expansion) when the dump has one, the encoding of the analyzed file when
 * it is known.
 */
public class CppSourceRangeFactory {

  public SourceLocation getSourceLocation( IEdgStatement statement ) {
    if( statement == null ) {
      return null;
    }
    return getSourceLocation( statement.getPosition(), statement.getEnd_position() );
  }

  public SourceLocation getSourceLocation( IEdgExprNode expression ) {
    return expression == null ? null : getSourceLocation( expression.getExpr_range() );
  }

  public SourceLocation getSourceLocation( IEdgSourceRange range ) {
    return range == null ? null : getSourceLocation( range.getStart(), range.getEnd() );
  }

  public SourceLocation getSourceLocation( IEdgSourcePosition start, IEdgSourcePosition end ) {
    EdgPosition startPosition = start == null ? null : start.getPosition();
    // Without an original file (for example, a position made only by the compiler), no location is
    // given.
    if( startPosition == null || startPosition.origFile == null ) {
      return null;
    }
    EdgPosition endPosition = end == null ? null : end.getPosition();
    int iEndLine = startPosition.origLine;
    int iEndColumn = startPosition.origColumn;
    // The end is used only when it is in the same file and not on an earlier line. Otherwise the
    // range collapses to its start: start 10:5 with an end in another file gives 10:5-10:5.
    if( endPosition != null && startPosition.origFile.equals( endPosition.origFile ) && endPosition.origLine >= iEndLine ) {
      iEndLine = endPosition.origLine;
      iEndColumn = endPosition.origColumn;
    }
    File file = startPosition.origFile.getAbsoluteFile();
    IFileTestableInput input = CppModelFileFactory.getTestableInput( file );
    // The encoding stays null when the file is not a known testable input.
    return new SourceLocation( file, startPosition.origLine, startPosition.origColumn, iEndLine, iEndColumn,
                               input == null ? null : input.getEncoding() );
  }
}
