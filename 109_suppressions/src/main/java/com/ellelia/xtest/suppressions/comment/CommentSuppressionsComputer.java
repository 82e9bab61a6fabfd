/*
 * Loads comment-based suppression settings and uses them in both directions: to find suppression
 * comments in files and to build edits that add new ones. Preference keys of the form
 * suppression<int>.* give, for each group, a comment prefix, an optional suffix, file extensions
 * separated by commas or pipes, and block-only and line-disabled flags. initComments stores these
 * in extension-keyed maps. getSuppressions passes each file line and the extension's comment pairs
 * to the shared parser, collecting records by line number. computeCommentSuppressionChanges builds
 * sorted SourceChange insertions of line or begin/end group comments for the given suppressables.
 * refreshFileExtensions clears the maps before reloading them.
 */
package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.containers.TwoInt;
import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.SourceChange;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressions;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputerExt;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class CommentSuppressionsComputer implements ICommentSuppressionsComputerExt {

  /**
   * Orders changes by start line, then by start offset within the line; end positions are ignored,
   * so changes at the same start compare equal and keep their insertion order under the stable
   * Collections.sort.
   */
  private static final class SourceChangeComparator implements Comparator<SourceChange> {

    SourceChangeComparator() {}

    public int compare(SourceChange first, SourceChange second) {
      ISourceRange firstRange = first.getSourceRange();
      ISourceRange secondRange = second.getSourceRange();
      int result = compare(firstRange.getStartLine(), secondRange.getStartLine());
      if (result == 0) {
        result = compare(firstRange.getStartLineOffset(), secondRange.getStartLineOffset());
      }
      return result;
    }

    /**
     * Three-way comparison returning -1, 0 or 1, e.g. compare(3, 7) gives -1 and compare(7, 7)
     * gives 0.
     */
    private static int compare(int x, int y) {
      return x < y ? -1 : x == y ? 0 : 1;
    }
  }

  private final IParasoftServiceContext _context;
  /**
   * One parser, built with the same context, serves both getSuppressions and
   * removeSuppressionComment.
   */
  private final CommentSuppressionsParser _parser;

  /**
   * File extensions for which line suppression comments are disabled.
   */
  private final ArrayList<String> _disabledLineComments;
  /** File extensions -> sets of TwoString objects */
  private final Map<String, Set<TwoString>> _commentsMap;
  /**
   * Comment pairs flagged block.only, keyed by lowercase extension; a RuleForLine request that
   * uses such a pair gets begin/end group comments around the violation lines instead of a
   * trailing line comment.
   */
  private final Map<String, Set<TwoString>> _blockOnlyComments;

  /**
   * Lets a comma or pipe inside a file.ext value be kept literally instead of splitting tokens;
   * see tokenizePattern.
   */
  private static final char ESCAPE_CHAR = '\\';

  public CommentSuppressionsComputer(IParasoftServiceContext context) {
    _context = context;
    _parser = new CommentSuppressionsParser(_context);
    _commentsMap = new HashMap<>();
    _blockOnlyComments = new HashMap<>();
    _disabledLineComments = new ArrayList<>();
    // The collections must exist before this call because initComments only adds to them.
    initComments(context);
  }

  /**
   * Returns null, not an empty result, when the file is null, is not a regular file, has an
   * unregistered extension or has no comment pairs; only a read failure becomes a
   * SuppressionsException.
   */
  public ICommentSuppressions getSuppressions(File file, String sEncoding)
    throws SuppressionsException {
    if (file == null) {
      Logger.getLogger().debug("Null file received. Searching for comment suppressions skipped.");
      return null;
    }

    if (!file.isFile()) {
      Logger.getLogger().debug(
        new StringBuilder().append("File ").append(file.getPath()).append(
          " does not exist. Searching for comment suppressions skipped.").toString());
      return null;
    }

    Logger.getLogger().info(
      new StringBuilder().append("Getting suppressions for file: ").append(file.getPath())
        .append("; encoding: ").append(sEncoding).toString());

    String sFileExtension = FileUtil.getExtension(file);
    // recognizeExtension ignores case and getComments lowercases, which matches the lowercase keys
    // from initComments, so "JAVA" and "java" find the same pairs.
    if (!recognizeExtension(sFileExtension)) {
      return null;
    }

    Set<TwoString> comments = getComments(sFileExtension);
    if (comments.isEmpty()) {
      return null;
    }

    String[] lines = null;
    try {
      lines = UIO.toLines(file, sEncoding);
    } catch (IOException e) {
      throw new SuppressionsException(e);
    }

    CommentSuppressions allSuppressionRecords = new CommentSuppressions(_context);

    int lineNumber = 1;
    for (String line : lines) {
      List<CommentSuppressionRecord> suppressionRecords = _parser.parse(line, lineNumber, comments);
      if (!UCollection.isEmpty(suppressionRecords)) {
        allSuppressionRecords.addSuppressionRecords(lineNumber, suppressionRecords);
      }

      lineNumber++;
    }

    return allSuppressionRecords;
  }

  public String removeSuppressionComment(String sLine, String sFileExtension) {
    if (!recognizeExtension(sFileExtension)) {
      return sLine;
    }

    Set<TwoString> comments = getComments(sFileExtension);
    if (comments.isEmpty()) {
      return sLine;
    }

    List<CommentSuppressionRecord> suppressionRecords = _parser.parse(sLine, 1, comments);

    if (UCollection.isEmpty(suppressionRecords)) {
      return sLine;
    }

    int commentPos = suppressionRecords.get(0).getPos();
    return sLine.substring(0, commentPos);
  }

  /**
   * Only the first comment pair registered for the extension is used, and null is returned when
   * there is none. A suppression type not handled below yields an empty list.
   */
  public List<SourceChange> computeCommentSuppressionChanges(
    File                                     file,
    List<String>                             lines,
    List<ICommentSuppressionsComputer.ISuppressable> suppressables,
    String                                   sComment,
    ICommentSuppressionsComputer.SuppressionType suppressionType) {
    String sFileExtension = FileUtil.getExtension(file);

    TwoString comment = getCommmentFor(sFileExtension);
    if (comment == null) {
      return null;
    }

    String sCommentStart = comment.getFirstString();
    String sCommentEnd = comment.getSecondString();
    List<SourceChange> changes = new ArrayList<SourceChange>();

    if (suppressionType == ICommentSuppressionsComputer.SuppressionType.RuleForLine) {
      Set<TwoString> blockOnlyComments = _blockOnlyComments.get(sFileExtension);
      // Block mode is chosen only when this first pair is itself flagged block-only for the
      // extension; other block-only pairs for the same extension do not count.
      boolean bBlockOnlyComments = blockOnlyComments != null && blockOnlyComments.contains(comment);
      if (bBlockOnlyComments) {
        computeBlockChangesForLineSuppression(lines, suppressables, sComment, sCommentStart,
          sCommentEnd, changes);
      }
      else {
        computeLineChangesForLineSuppression(lines, suppressables, sComment, sCommentStart,
          sCommentEnd, changes);
      }
    }
    else if (suppressionType == ICommentSuppressionsComputer.SuppressionType.RuleForFile) {
      computeChangesForRuleSuppression(lines, suppressables, sComment, sCommentStart, sCommentEnd,
        changes);
    }
    else if (suppressionType == ICommentSuppressionsComputer.SuppressionType.AllRulesForFile) {
      computeChangesForAllRulesSuppression(lines, sComment, sCommentStart, sCommentEnd, changes);
    }
    // Puts the changes in document order; the per-span and per-line loops can add them in a
    // different order.
    Collections.sort(changes, new SourceChangeComparator());

    return changes;

  }

  public void refreshFileExtensions(IParasoftServiceContext context) {
    _commentsMap.clear();
    _blockOnlyComments.clear();
    _disabledLineComments.clear();
    initComments(context);
  }

  private static void computeLineChangesForLineSuppression(
    List<String>                             lines,
    List<ICommentSuppressionsComputer.ISuppressable> suppressables,
    String                                   sComment,
    String                                   sCommentPrefix,
    String                                   sCommentSuffix,
    List<SourceChange>                       changes) {
    int linesSize = lines.size();
    // TreeMap keeps the lines ascending; the HashSet drops repeated rule ids on one line.
    Map<Integer, Set<String>> lines2Rules = new TreeMap<Integer, Set<String>>();

    for (ICommentSuppressionsComputer.ISuppressable target : suppressables) {
      IResultLocation location = target.getResultLocation();
      if (location == null) {
        continue;
      }

      ISourceRange sr = location.getSourceRange();
      if (sr == null) {
        continue;
      }

      int startingLine = sr.getStartLine();
      if (startingLine < 1 || startingLine > linesSize) {
        continue;
      }
      Set<String> rules = lines2Rules.get(startingLine);
      if (rules == null) {
        rules = new HashSet<String>();
        lines2Rules.put(startingLine, rules);
      }

      String sRuleId = target.getRuleId();
      rules.add(sRuleId);
    }

    for (Map.Entry<Integer, Set<String>> entry : lines2Rules.entrySet()) {
      int startLine = entry.getKey();
      // lines is 0-based, so line n is at index n - 1.
      String sLine = lines.get(startLine - 1);
      int lineLength = sLine.length();
      SourceRange range = new SourceRange(startLine, lineLength, startLine, lineLength);

      for (String sRule : entry.getValue()) {
        String sSuppressionChangeComment = getLineSuppressingComment(sComment, sRule, sCommentPrefix, sCommentSuffix);
        SourceChange change = new SourceChange(range, sSuppressionChangeComment);
        changes.add(change);
      }
    }
  }

  /**
   * Groups rule ids by their (start line, end line) span. Each span gets one begin comment at
   * offset 0 of its start line and one end comment at the end of its end line, both listing every
   * rule id in the span.
   */
  private static void computeBlockChangesForLineSuppression(
    List<String>                             lines,
    List<ICommentSuppressionsComputer.ISuppressable> suppressables,
    String                                   sComment,
    String                                   sCommentStart,
    String                                   sCommentEnd,
    List<SourceChange>                       changes) {
    Map<TwoInt, Set<String>> changesMap = new HashMap<TwoInt, Set<String>>();

    for (ICommentSuppressionsComputer.ISuppressable target : suppressables) {
      String sRuleId = target.getRuleId();

      IResultLocation location = target.getResultLocation();
      if (location == null) {
        continue;
      }

      ISourceRange sr = location.getSourceRange();
      if (sr == null) {
        continue;
      }

      int startingLine = sr.getStartLine();
      if (startingLine < 1) {
        continue;
      }
      int endLine = sr.getEndLine();
      if (endLine < startingLine) {
        continue;
      }
      else if ((endLine != startingLine) && (sr.getEndLineOffset() == 0)) {
        endLine--;
      }
      // Keeps lines.get(endLine - 1) in addGroupSuppressionChanges within the list.
      if (endLine > lines.size()) {
        continue;
      }

      TwoInt linesSpan = new TwoInt(startingLine, endLine);
      Set<String> ruleIds = changesMap.get(linesSpan);

      if (ruleIds == null) {
        ruleIds = new HashSet<String>();
        changesMap.put(linesSpan, ruleIds);
      }

      ruleIds.add(sRuleId);
    }

    // HashMap iteration order is undefined; the sort in computeCommentSuppressionChanges orders
    // the resulting changes.
    for (Map.Entry<TwoInt, Set<String>> entry : changesMap.entrySet()) {
      TwoInt span = entry.getKey();
      Set<String> rulesSet = entry.getValue();

      String sBeginComment = getBeginGroupSuppressingComment(sComment, rulesSet, sCommentStart,
        sCommentEnd);
      String sEndComment = getEndGroupSuppressingComment(rulesSet, sCommentStart, sCommentEnd);

      addGroupSuppressionChanges(lines, changes, span.getFirstInt(), sBeginComment,
        span.getSecondInt(), sEndComment);
    }
  }

  /**
   * Covers every rule with the single id ALL; with bAddGroupEnd false, only the begin comment at
   * the top of the file is added.
   */
  private static void computeChangesForAllRulesSuppression(
    List<String>       lines,
    String             sComment,
    String             sCommentPrefix,
    String             sCommentSuffix,
    List<SourceChange> changes) {
    Set<String> rulesSet = new HashSet<String>();
    rulesSet.add("ALL");
    String sBeginComment = getBeginGroupSuppressingComment(sComment, rulesSet, sCommentPrefix,
      sCommentSuffix);
    String sEndComment = getEndGroupSuppressingComment(rulesSet, sCommentPrefix, sCommentSuffix);
    addGroupSuppressionChanges(lines, changes, sBeginComment, sEndComment, false);
  }

  private static void computeChangesForRuleSuppression(
    List<String>                             lines,
    List<ICommentSuppressionsComputer.ISuppressable> suppressables,
    String                                   sComment,
    String                                   sCommentPrefix,
    String                                   sCommentSuffix,
    List<SourceChange>                       changes) {
    Set<String> rulesSet = new HashSet<String>();
    for (ICommentSuppressionsComputer.ISuppressable target : suppressables) {
      rulesSet.add(target.getRuleId());
    }
    String sBeginComment = getBeginGroupSuppressingComment(sComment, rulesSet, sCommentPrefix,
      sCommentSuffix);
    String sEndComment = getEndGroupSuppressingComment(rulesSet, sCommentPrefix, sCommentSuffix);
    addGroupSuppressionChanges(lines, changes, sBeginComment, sEndComment, false);
  }

  private static void addGroupSuppressionChanges(
    List<String>       lines,
    List<SourceChange> changes,
    String             sBeginComment,
    String             sEndComment,
    boolean            bAddGroupEnd) {
    SourceChange beginChange = new SourceChange(new SourceRange(1, 0, 1, 0), sBeginComment);
    changes.add(beginChange);

    if (bAddGroupEnd) {
      int endLine = lines.size() - 1;
      String sEndLine = lines.get(endLine);
      int lineLength = sEndLine.length();
      SourceRange range = new SourceRange(endLine + 1, lineLength, endLine + 1, lineLength);
      SourceChange endChange = new SourceChange(range, sEndComment);
      changes.add(endChange);
    }
  }

  /**
   * beginLine and endLine are 1-based and endLine must be within lines; the caller checks this
   * before adding a span.
   */
  private static void addGroupSuppressionChanges(
    List<String>       lines,
    List<SourceChange> changes,
    int                beginLine,
    String             sBeginComment,
    int                endLine,
    String             sEndComment) {
    SourceChange beginChange = new SourceChange(new SourceRange(beginLine, 0, beginLine, 0),
      sBeginComment);
    changes.add(beginChange);
    String sEndLine = lines.get(endLine - 1);
    int lineLength = sEndLine.length();
    SourceRange range = new SourceRange(endLine, lineLength, endLine, lineLength);
    SourceChange endChange = new SourceChange(range, sEndComment);
    changes.add(endChange);
  }

  /**
   * With prefix "//", rule R1, reason "why" and no suffix, this gives a leading space, then //,
   * the line marker, R1 and "why" in quotes, all separated by spaces. The leading space separates
   * the comment from the code it is appended to. A null or empty rule id gives null.
   */
  private static String getLineSuppressingComment(
    String sReason,
    String sRuleId,
    String sCommentPrefix,
    String sCommentSuffix) {
    String sComment = null;
    if (sRuleId != null && sRuleId.length() > 0) {
      StringBuffer sbBuffer = new StringBuffer();
      sbBuffer.append(" ").append(sCommentPrefix).append(" ");
      sbBuffer.append(CommentSuppressionsParser.LINE_SUPPRESSION_CODE_MARKER).append(" ").append(
        sRuleId);
      if (sReason != null && sReason.length() > 0) {
        sbBuffer.append(" ").append('"').append(sReason).append('"');
      }
      if (sCommentSuffix != null && sCommentSuffix.length() > 0) {
        sbBuffer.append(" ").append(sCommentSuffix);
      }
      sComment = sbBuffer.toString();
    }
    return sComment;
  }

  private static String getBeginGroupSuppressingComment(
    String      sReason,
    Set<String> rulesSet,
    String      sCommentPrefix,
    String      sCommentSuffix) {
    String sComment = null;
    // An empty rule set yields null; the rule ids follow in set iteration order, separated by
    // single spaces.
    if (!rulesSet.isEmpty()) {
      StringBuffer sbBuffer = new StringBuffer();
      sbBuffer.append(sCommentPrefix).append(" ");
      sbBuffer.append(CommentSuppressionsParser.SUPPRESSION_BEGIN_CODE_MARKER).append(" ");

      boolean bAppendSeparator = false;
      for (String sRuleId : rulesSet) {
        if (bAppendSeparator) {
          sbBuffer.append(' ');
        }
        sbBuffer.append(sRuleId);
        bAppendSeparator = true;
      }
      if (sReason != null && sReason.length() > 0) {
        sbBuffer.append(" ").append('"').append(sReason).append('"');
      }
      if (sCommentSuffix != null && sCommentSuffix.length() > 0) {
        sbBuffer.append(" ").append(sCommentSuffix);
      }
      // The trailing line separator pushes the original text of the begin line onto its own line
      // after the inserted comment.
      sbBuffer.append(IStringConstants.LINE_SEPARATOR);
      sComment = sbBuffer.toString();
    }
    return sComment;
  }

  /**
   * Unlike the begin comment, this carries no reason and starts with a line separator, so it lands
   * on a new line after the end line's text; an empty set gives null.
   */
  private static String getEndGroupSuppressingComment(
    Set<String> rulesSet,
    String      sCommentPrefix,
    String      sCommentSuffix) {
    if (rulesSet.isEmpty()) {
      return null;
    }

    StringBuffer sbBuffer = new StringBuffer();
    sbBuffer.append(IStringConstants.LINE_SEPARATOR);
    sbBuffer.append(sCommentPrefix).append(" ");
    sbBuffer.append(CommentSuppressionsParser.SUPPRESSION_END_CODE_MARKER).append(" ");

    boolean bAppendSeparator = false;
    for (String sRuleId : rulesSet) {
      if (bAppendSeparator) {
        sbBuffer.append(' ');
      }
      sbBuffer.append(sRuleId);
      bAppendSeparator = true;
    }

    if (sCommentSuffix != null && sCommentSuffix.length() > 0) {
      sbBuffer.append(" ").append(sCommentSuffix);
    }
    return sbBuffer.toString();
  }

  /**
   * Only rule violations can be suppressed by comments; any other IViolation gives false.
   */
  public boolean canSuppress(IViolation violation) {
    if (violation instanceof IRuleViolation) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * True unless the extension appears in the line.disabled list; the lookup uses the string as
   * given against the stored lowercase extensions.
   */
  public boolean canSuppressLine(String fileExt) {
    if (!_disabledLineComments.contains(fileExt)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The keys are the lowercase extensions registered by initComments, in HashMap order.
   */
  public String[] getFileExtensions() {
    Set<String> fileExtensions = _commentsMap.keySet();
    return fileExtensions.toArray(new String[fileExtensions.size()]);
  }

  private boolean recognizeExtension(String sExtension) {

    String[] asFileExtensions = getFileExtensions();
    for (String sKnownExtension : asFileExtensions) {
      if (UString.equalsIgnoreCase(sKnownExtension, sExtension)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Gives an empty set for a null or unregistered extension; otherwise it gives the live set held
   * in _commentsMap.
   */
  private Set<TwoString> getComments(String sExtension) {
    if (sExtension == null) {
      return Collections.emptySet();
    }

    Set<TwoString> comments = _commentsMap.get(sExtension.toLowerCase());
    if (comments == null) {
      return Collections.emptySet();
    }

    return comments;
  }

  // Return only the first comment from list 
  private TwoString getCommmentFor(String sExtension) {
    if (sExtension == null) {
      return null;
    }

    Set<TwoString> commentsSet = _commentsMap.get(sExtension.toLowerCase());
    if (commentsSet == null || commentsSet.isEmpty()) {
      return null;
    }

    return commentsSet.iterator().next();
  }

  /**
   * Each call only adds to the existing maps and list, so refreshFileExtensions clears them
   * before calling this method.
   */
  private void initComments(IParasoftServiceContext context) {
    // Groups are visited in ascending numeric order, which decides the order of pairs within each
    // extension's set.
    Collection<String> supprPrefixes = getExtensionPrefixes(context);
    for (String sPrefix : supprPrefixes) {
      String sCommentPrefix = getProperty(context, sPrefix, "comment");
      String sCommentSuffix = getProperty(context, sPrefix, "comment.suffix");
      String sFileExtensions = getProperty(context, sPrefix, "file.ext");
      String sDisableLineComments = getProperty(context, sPrefix, "line.disabled");
      // Boolean.parseBoolean returns true only for "true" in any case; null or other text gives
      // false.
      boolean bDisableLineComments = Boolean.parseBoolean(sDisableLineComments);
      // A null file.ext value tokenizes to an empty array, so that group registers nothing.
      String[] asFileExtensions = tokenizePattern(sFileExtensions, ',', '|');
      String sBlockOnly = getProperty(context, sPrefix, "block.only");
      boolean bBlockOnly = Boolean.parseBoolean(sBlockOnly);

      TwoString comments = new TwoString(sCommentPrefix, sCommentSuffix);
      for (String sFileExt : asFileExtensions) {
        // Keys are stored in lowercase, so getComments and getCommmentFor lowercase their lookups
        // to match.
        sFileExt = sFileExt.toLowerCase();

        Set<TwoString> fileExtComments = _commentsMap.get(sFileExt);
        if (fileExtComments == null) {
          fileExtComments = new LinkedHashSet<TwoString>();
          _commentsMap.put(sFileExt, fileExtComments);
        }
        fileExtComments.add(comments);

        if (bBlockOnly) {
          fileExtComments = _blockOnlyComments.get(sFileExt);
          if (fileExtComments == null) {
            fileExtComments = new HashSet<TwoString>();
            _blockOnlyComments.put(sFileExt, fileExtComments);
          }
          fileExtComments.add(comments);
        }

        if (bDisableLineComments) {
          _disabledLineComments.add(sFileExt);
        }

      }
    }

  }

  /**
   * For a key such as suppression3.comment, this keeps suppression3 under the number 3, so the
   * other keys of group 3 collapse into one entry. The TreeMap returns bases in numeric order, so
   * suppression10 comes after suppression2.
   */
  private static Collection<String> getExtensionPrefixes(IParasoftServiceContext context) {
    // try to find keys of the form "suppression<int>.*" and keeping their values unique
    Map<Integer, String> result = new TreeMap<Integer, String>();

    Properties properties = context.getPreferences();

    for (Object key : properties.keySet()) {
      String sKey = (String) key;

      if (!sKey.startsWith("suppression")) {
        continue;
      }

      // Keys with no dot after the word suppression are skipped.
      int index = sKey.indexOf('.', "suppression".length());
      if (index < 0) {
        continue;
      }

      String sSupprNumber = sKey.substring("suppression".length(), index);
      try {
        // Empty or non-numeric middles, as in suppression.comment or suppressionX.comment, throw
        // and are skipped.
        Integer suppresionNumber = Integer.parseInt(sSupprNumber);
        String sKeyBase = sKey.substring(0, index);
        result.put(suppresionNumber, sKeyBase);
      }
      catch (NumberFormatException e) {
        // something that looks like suppression<int>.*, but it isn't
        continue;
      }
    }

    return result.values();
  }

  private static String getProperty(
    IParasoftServiceContext context,
    String                  sPrefix,
    String                  sKey) {
    // E.g. prefix suppression3 and key file.ext give suppression3.file.ext, which is then resolved
    // through the variables resolver.
    String sFullKey = new StringBuilder(sPrefix).append('.').append(sKey).toString();
    return VariablesResolverUtil.getResolvedProperty(sFullKey, context);
  }

  /**
   * Returns an array of trimmed, non-empty tokens split from a provided source string at
   * unescaped occurrences of the provided separators. A separator preceded by an odd number of
   * backslashes is kept as part of the token. If <code>sPattern</code> is null,
   * <code>UString.EMPTY</code> will be returned.
   */
  private static String[] tokenizePattern(String sPattern, char separator1, char separator2) {
    // Example: for java, c\,x|h with separators ',' and '|', the result is java, then c,x (one
    // backslash escapes the comma and is dropped), then h.
    if (sPattern == null) {
      return UString.EMPTY;
    }
    List<String> tokens = new ArrayList<String>();
    StringBuffer sbToken = new StringBuffer();
    int escapes = 0;
    final int length = sPattern.length();
    for (int i = 0; i < length; i++) {
      char nextChar = sPattern.charAt(i);
      if (ESCAPE_CHAR == nextChar) {
        escapes++;
      } else if (separator1 == nextChar || separator2 == nextChar) {
        // escapes counts the backslashes seen just before this separator. With two backslashes,
        // a\\,b gives a\\ and b: the backslashes are kept and the comma still splits.
        boolean bNameEnd = escapes % 2 == 0;
        // odd escape count: drop one escape and treat the separator as a name letter, otherwise terminate name
        if (!bNameEnd) {
          escapes--;
        }
        for (int j = 0; j < escapes; j++) {
          sbToken.append(ESCAPE_CHAR);
        }
        if (bNameEnd) {
          String sToken = sbToken.toString().trim();
          if (sToken.length() > 0) {
            tokens.add(sToken);
          }
          sbToken = new StringBuffer();
        } else {
          sbToken.append(nextChar);
        }
        escapes = 0;
      }
      else {
        // Backslashes not followed by a separator are kept literally.
        for (int j = 0; j < escapes; j++) {
          sbToken.append(ESCAPE_CHAR);
        }
        escapes = 0;
        sbToken.append(nextChar);
      }
    }
    // Backslashes at the very end have nothing to escape and stay in the last token.
    for (int i = 0; i < escapes; i++) {
      sbToken.append(ESCAPE_CHAR);
    }
    String sToken = sbToken.toString().trim();
    if (sToken.length() > 0) {
      tokens.add(sToken);
    }
    return tokens.toArray(new String[tokens.size()]);
  }

}
