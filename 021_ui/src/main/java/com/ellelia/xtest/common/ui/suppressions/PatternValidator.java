/*
 * Validates a suppression file pattern typed into a text field and returns an OK, warning or error
 * result for the editor. The checks run in a fixed order and stop at the first one that decides
 * the result. A disabled field always passes. Next, every ${...} variable must be a known one. A
 * pattern with no variable must be absolute. Last, the pattern with its variables removed must
 * resolve to a canonical path.
 */
package com.ellelia.xtest.common.ui.suppressions;

import com.ellelia.xtest.common.ui.xeditors.IXEditorValidator;
import com.ellelia.xtest.common.ui.xeditors.IXText;
import com.ellelia.xtest.common.ui.xeditors.XEditorValidatorResult;
import com.ellelia.xtest.common.variables.ISuppressionDynamicVariables;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternValidator implements IXEditorValidator {

  @Override
  public XEditorValidatorResult validate(Object value) {
    // A disabled field is never checked, so any text passes, even empty text.
    if (!_textComponent.isEnabled()) {
      return XEditorValidatorResult.createOkResult();
    }
    String result = validateVariables((String)value);
    if (result != null) {
      return XEditorValidatorResult.createErrorResult(Messages.getFormatted(Messages.INVALID_VARIABLE, new Object[] {result}));
    }

    // This is reached only when all variables are known. A relative path with no variable, such as
    // src/a.suppress, gets a warning and never reaches checkPath.
    if (!validateRelativePaths((String)value)) {
      return XEditorValidatorResult.createWarningResult(Messages.VARIABLE_NOT_USED);
    }

    if (checkPath((String)value)) {
      return XEditorValidatorResult.createOkResult();
    }
    else {
      return XEditorValidatorResult.createErrorResult(Messages.PLEASE_SPECIFY_VALID_PATH);
    }
  }

  public PatternValidator(IXText textComponent) {
    _textComponent = textComponent;
  }

  private String validateVariables(String pattern) {
    // The match is non-greedy, so ${a}/${b} yields two groups, ${a} and ${b}, not one group
    // spanning both. The first unknown group is returned for the error text, and null means all
    // were known.
    Pattern variablePattern = Pattern.compile("(\\$\\{.*?\\})");
    Matcher matcher = variablePattern.matcher(pattern);
    while (matcher.find()) {
      String group = matcher.group(0);
      if (!isKnownPattern(group)) {
        return group;
      }
    }
    return null;
  }

  private boolean validateRelativePaths(String pattern) {
    Pattern variablePattern = Pattern.compile("(\\$\\{.*?\\})");
    Matcher matcher = variablePattern.matcher(pattern);
    // A single variable anywhere is enough to pass, whether or not the rest of the pattern is
    // absolute.
    if (matcher.find()) {
      return true;
    }

    return new File(pattern).isAbsolute();
  }

  private boolean isKnownPattern(String pattern) {
    for (String variable : ISuppressionDynamicVariables.ALL_VARIABLES) {
      if (variable.equals(pattern)) {
        return true;
      }
    }
    return false;
  }

  private boolean checkPath(String sFile) {
    // Null or whitespace-only input counts as an invalid path.
    if (sFile == null || sFile.trim().length() == 0) {
      return false;
    }
    // Variables are stripped before the path check, so ${x}/a/${y} is checked as /a/.
    sFile = sFile.replaceAll("\\$\\{.*?\\}", "");
    File file = new File(sFile);
    try {
      // Only whether this throws IOException matters; the canonical path itself is discarded.
      file.getCanonicalPath();
    }
    catch (IOException e) {
      return false;
    }
    return true;
  }

  // PRIVATE ==================================================================

  private final IXText _textComponent;
}
