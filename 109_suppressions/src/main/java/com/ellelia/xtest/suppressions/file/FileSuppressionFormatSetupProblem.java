/*
 * Reports a format error found at a line range of a file holding suppressions, as a setup problem.
 * Each public or package factory fixes one EType and a list of attributes, then calls the private
 * constructor. getErrors hands the stored path, lines and attributes to that EType constant, which
 * fills its own message template. Nothing is formatted until getErrors runs.
 */
package com.ellelia.xtest.suppressions.file;

import com.ellelia.xtest.common.problems.AbstractSetupProblem;
import com.ellelia.xtest.common.text.StringUtil;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public final class FileSuppressionFormatSetupProblem extends AbstractSetupProblem {

  public final String sFileWithSuppressionPath;
  public final int startLine;
  public final int endLine;
  public final List<String> attrs;
  public final EType setupProblemType;

  private static final String SETUP_PROBLEM_TYPE = "FileSuppressionFormatSetupProblem";

  /**
   * Each constant passes its arguments in its own order, so that order must match the placeholders
   * of its Messages template.
   */
  enum EType {
    MISSING_ATTRIBUTE {
      @Override
      String getMessage( String sFileWithSuppressionPath, int startLine, int endLine, List<String> attrs ) {
        // Wraps the joined list in quotes: if join puts the separator between items, ["a", "b"]
        // becomes 'a', 'b'. This message uses startLine but not endLine.
        String sMissingAttr = new StringBuilder().append( "'" ).append( StringUtil.join( attrs, "', '" ) ).append( "'" ).toString();
        return MessageFormat.format( Messages.FILE_SUPPRESSION_MISSING_ATTRIBUTE_MESSAGE, sMissingAttr, Integer.valueOf( startLine ), sFileWithSuppressionPath );
      } },

    WRONG_DATE_FORMAT {
      @Override
      String getMessage( String sFileWithSuppressionPath, int startLine, int endLine, List<String> attrs ) {
        // Reads attrs.get(0), so this type needs a list with at least one entry; its factory
        // always passes a singleton list.
        return MessageFormat.format( Messages.FILE_SUPPRESSION_WRONG_DATE_FORMAT_MESSAGE, Integer.valueOf( startLine ), sFileWithSuppressionPath, attrs.get( 0 ) );
      } },

    WRONG_FILE_ATTRIBUTE {
      @Override
      String getMessage( String sFileWithSuppressionPath, int startLine, int endLine, List<String> attrs ) {
        return MessageFormat.format( Messages.FILE_SUPPRESSION_WRONG_FILE_ATTRIBUTE_MESSAGE, attrs.get( 0 ), Integer.valueOf( startLine ), sFileWithSuppressionPath );
      } },

    DUPLICATED_ATTRIBUTES {
      @Override
      String getMessage( String sFileWithSuppressionPath, int startLine, int endLine, List<String> attrs ) {
        String sDuplicatedAttrs = new StringBuilder().append( "'" ).append( StringUtil.join( attrs, "', '" ) ).append( "'" ).toString();
        // The only type whose message uses both startLine and endLine.
        return MessageFormat.format( Messages.FILE_SUPPRESSION_DUPLICATED_ATTRIBUTE_MESSAGE, Integer.valueOf( startLine ), Integer.valueOf( endLine ), sFileWithSuppressionPath, sDuplicatedAttrs );
      } };

    abstract String getMessage( String sFileWithSuppressionPath, int startLine, int endLine, List<String> attrs );
  }

  /**
   * Private, so instances come only from the four factories, and each factory ties the attribute
   * list to the type that reads it.
   */
  private FileSuppressionFormatSetupProblem( String sFileWithSuppressionPath, int startLine, int endLine, List<String> attrs, EType spType ) {
    super( SETUP_PROBLEM_TYPE, Messages.FILE_SUPPRESSION_FORMAT_SETUP_PROBLEM_TITLE, 1 );
    this.sFileWithSuppressionPath = sFileWithSuppressionPath;
    this.startLine = startLine;
    this.endLine = endLine;
    this.attrs = attrs;
    this.setupProblemType = spType;
  }

  public static FileSuppressionFormatSetupProblem createForMissingAttributes( String sFileWithSuppressionPath, int startLine, int endLine, List<String> missingAttributes ) {
    return new FileSuppressionFormatSetupProblem( sFileWithSuppressionPath, startLine, endLine, missingAttributes, EType.MISSING_ATTRIBUTE );
  }

  public static FileSuppressionFormatSetupProblem createForDuplicatedAttributes( String sFileWithSuppressionPath, int startLine, int endLine, List<String> duplicatedAttributes ) {
    return new FileSuppressionFormatSetupProblem( sFileWithSuppressionPath, startLine, endLine, duplicatedAttributes, EType.DUPLICATED_ATTRIBUTES );
  }

  /**
   * Package-private, unlike the other three factories.
   */
  static FileSuppressionFormatSetupProblem createForWrongDateFormat( String sFileWithSuppressionPath, int startLine, int endLine, String sDateFormat ) {
    return new FileSuppressionFormatSetupProblem( sFileWithSuppressionPath, startLine, endLine, Collections.singletonList( sDateFormat ), EType.WRONG_DATE_FORMAT );
  }

  public static FileSuppressionFormatSetupProblem createForWrongDefinedFileAttribute( String sFileWithSuppressionPath, int startLine, int endLine, String sAttributeValue ) {
    return new FileSuppressionFormatSetupProblem( sFileWithSuppressionPath, startLine, endLine, Collections.singletonList( sAttributeValue ), EType.WRONG_FILE_ATTRIBUTE );
  }

  @Override
  public String[] getErrors() {
    // Builds the message again on each call, and the array always holds exactly one entry.
    return new String[] { setupProblemType.getMessage( sFileWithSuppressionPath, startLine, endLine, attrs ) };
  }

}
