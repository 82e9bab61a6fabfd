package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for test result suppressions clipboard contents generation.
 * Output lists file name, severity, rule id, message, reason, user and date,
 * one labeled value per line.
 */
public final class SuppressionsClipboardUtil {

  private SuppressionsClipboardUtil() {
  }

  /**
   * Util method for obtaining clipboard contents for test result suppression.
   */
  public static String getTestResultSuppressionContents(IStorableSuppression suppression) {
    StringBuffer sbContents = new StringBuffer();
    // The file name shown is the last path segment of the suppression context; with no segments an
    // empty value is written.
    String[] asPathSegments = suppression.getContext().getPathSegments();
    String sFilename = null;
    if (asPathSegments != null && asPathSegments.length > 0) {
      sFilename = asPathSegments[asPathSegments.length - 1];
    }
    sbContents.append(Messages.CLIPBOARD_SUPP_FILENAME_LABEL).append(" ").append((sFilename != null) ? sFilename : "").append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1 //NON-NLS-2 //NON-NLS-3
    sbContents.append(Messages.CLIPBOARD_SUPP_SEVERITY_LABEL).append(" ").append(suppression.getSeverity()).append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1 //NON-NLS-2
    // The rule id is written wrapped in parentheses, e.g. "(ABC.1)".
    sbContents.append(Messages.CLIPBOARD_SUPP_RULE_ID_LABEL).append(" ").append('(').append(suppression.getRuleId()).append(')').append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1 //NON-NLS-2
    sbContents.append(Messages.CLIPBOARD_SUPP_MESSAGE_LABEL).append(" ").append(suppression.getResultMessage()).append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1 //NON-NLS-2
    sbContents.append(Messages.CLIPBOARD_SUPP_REASON_LABEL).append(" ").append(suppression.getReason()).append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1 //NON-NLS-2
    sbContents.append(Messages.CLIPBOARD_SUPP_USER_LABEL).append(" ").append(suppression.getUser()).append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1 //NON-NLS-2
    sbContents.append(Messages.CLIPBOARD_SUPP_DATE_LABEL).append(" "); //NON-NLS-1
    
    // The suppression date is read as milliseconds since the epoch and formatted with the pattern
    // from Messages.
    Date date = new Date(suppression.getDate());
    // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
    SimpleDateFormat dateFormat = new SimpleDateFormat(Messages.CLIPBOARD_SUPP_DATE_PATTERN);
    sbContents.append(dateFormat.format(date)).append(IStringConstants.LINE_SEPARATOR); //NON-NLS-1
    return sbContents.toString();
  }
}
