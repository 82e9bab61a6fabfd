package com.ellelia.xtest.suppressions.comment;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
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
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of <code>ICommentSuppressionsComputer</code> interface that is based on substring matching into
 * comment extracted from source code.
 */
public class SubstringSuppressionsComputer implements ICommentSuppressionsComputer{

  private final IRuleInfoProvider _ruleInfoProvider;

  /**
   * Map key - file extensions
   * Map value - set of comments matching file extensions
   **/
  private final Map<String,Set<TwoString>> _commentsMap;
  /**
   * Extension to the comment pairs marked `block.only`. It is always a subset of _commentsMap for
   * the same key.
   */
  private final Map<String,Set<TwoString>> _blockOnlyComments;

  /**
   * Keyed by the extension exactly as passed, not lower-cased.
   */
  private final Map<String,SuppressionCommentController> _controllers;

  
  public SubstringSuppressionsComputer(IParasoftServiceContext context){
    // createRuleInfoProvider can be overridden, and it runs from this constructor, before any
    // subclass fields are initialized.
    _ruleInfoProvider = createRuleInfoProvider(context);
    _commentsMap = new HashMap<String, Set<TwoString>>();
    _blockOnlyComments = new HashMap<String, Set<TwoString>>();
    _controllers = new HashMap<String, SuppressionCommentController>();
    // The maps must be created before this call, which fills them.
    initComments(context);
  }
  
  
  /**
   * @see ICommentSuppressionsComputer#getSuppressions(File, String)
   */
  @Override
  public ICommentSuppressions getSuppressions(File file, String sEncoding) throws SuppressionsException{
    // A null, missing or non-file input returns null rather than throwing, as do unknown
    // extensions.
    if(file == null){
      Logger.getLogger().debug("Null file received. Searching for comment suppressions skipped.");
      return null;
    }
    
    if(!file.isFile()){
      Logger.getLogger().debug("File " + file.getPath() + " does not exist. Searching for comment suppressions skipped.");
      return null;
    }
    
    Logger.getLogger().info("Getting suppressions for file: " + file.getPath() + "; encoding: " + sEncoding);
    
    String sFileExtension = FileUtil.getExtension(file);
    if(!recognizeExtension(sFileExtension)){
      return null;
    }
    
    String[] commentStarts = getCommentStarts(sFileExtension);
    if(commentStarts.length == 0){
      return null;
    }
    
    String[] lines = null;
    try{
      lines = UIO.toLines(file, sEncoding);
    }catch(IOException e){
      // Read failures are reported as SuppressionsException.
      throw new SuppressionsException(e);
    }
    
    IRuleInfoProvider ruleInfoProvider = getRuleInfoProvider(sFileExtension);
    RuleSuppressions rs = new RuleSuppressions(ruleInfoProvider);
    int lineNumber = 1;
    for(String line: lines){
      List<CommentIndex> commentIndexes = getComments(line, commentStarts);
      if(!commentIndexes.isEmpty()){
        List<CommentSuppressionData> lineComments = new ArrayList<CommentSuppressionData>();
        for(CommentIndex index : commentIndexes){
          // Ranges use 1-based lines and 0-based offsets. The end offset is the start index plus
          // the lengths of the comment start and the left-trimmed text. For `//` at 10 with 20
          // characters of text, the end offset is 32.
          int lineStartOffset = index.getIndex();
          int lineEndOffset = index.getIndex() + index.getCommentStart().length()
              + index.getCommentText().length();
          ISourceRange range = new SourceRange(lineNumber, lineStartOffset, lineNumber, lineEndOffset);
          CommentSuppressionData data = new CommentSuppressionData(range, index.getCommentStart(),
              index.getCommentText());
          lineComments.add(data);
        }
        // Only lines holding at least one suppression comment are passed on, with their comments
        // ordered left to right.
        rs.checkSuppressionComment(lineNumber, lineComments);
      }
      lineNumber++;
    }
    return rs;                             
  }
  
  
  /**
   * @see ICommentSuppressionsComputer#removeSuppressionComment(String, String)
   */
  @Override
  public String removeSuppressionComment(String sLine, String sFileExtension){
    
    if(!recognizeExtension(sFileExtension)){
      return sLine;
    }
    
    String[] commentStarts = getCommentStarts(sFileExtension);
    if(commentStarts.length == 0){
      return sLine;
    }
    
    List<CommentIndex> commentIndexes = getComments(sLine, commentStarts);
    if(commentIndexes.isEmpty()){
      return sLine;
    }
    
    // Makes sure a controller is registered for this extension
    getController(sFileExtension);
    
    for(CommentIndex index : commentIndexes){
      if (SuppressionCommentController.isSuppressionComment(index.getCommentText())) {
        // Cuts at the left-most suppression comment. Everything after it, including later
        // comments, is removed.
        sLine = sLine.substring(0, index.getIndex());
        break;
      }
    }
    return sLine;
  }
  
  /**
   * Computes and returns changes in source code for line suppression or file suppression
   */
  @Override
  public List<SourceChange> computeCommentSuppressionChanges(File file, List<String> lines, List<ISuppressable> suppressables,
                                                             String sComment, SuppressionType suppressionType){
  
    String sFileExtension = FileUtil.getExtension(file);
    // With several comment pairs for one extension, the first from a HashSet is used, so the code
    // does not fix which pair that is. A null or unknown extension makes the method return null.
    TwoString comments = getCommments(sFileExtension);
    if(comments == null){
      return null;
    }
    String sCommentStart = comments.getFirstString();
    String sCommentEnd = comments.getSecondString();

    List<SourceChange> changes = new ArrayList<SourceChange>();
    if(suppressionType == SuppressionType.RuleForLine){
      Set<TwoString> blockOnlyComments = _blockOnlyComments.get(sFileExtension.toLowerCase());
      // Only the pair chosen by getCommments is checked. Block-only pairs get begin/end comments
      // around the lines instead of a trailing comment on the line.
      boolean bBlockOnlyComments = (blockOnlyComments != null) && blockOnlyComments.contains(comments);
      if(bBlockOnlyComments){
        computeBlockChangesForLineSuppression(lines, suppressables, sComment, sCommentStart, sCommentEnd, changes);
      }
      else{
        computeLineChangesForLineSuppression(lines, suppressables, sComment, sCommentStart, sCommentEnd, changes);
      }
    }

    else if(suppressionType == SuppressionType.RuleForFile){
      computeChangesForRuleSuppression(lines, suppressables, sComment, sCommentStart, sCommentEnd, changes);
    }

    else if(suppressionType == SuppressionType.AllRulesForFile){
      computeChangesForAllRulesSuppression(lines, sComment, sCommentStart, sCommentEnd, changes);
    }

    // Changes are ordered by start line, then start offset. Collections.sort is stable, so changes
    // at the same position, such as several rule comments at one line end, keep the order they
    // were added in.
    Collections.sort(changes, new SourceChangeComparator());
    return changes;
  }

  /**
   * @see ICommentSuppressionsComputer#refreshFileExtensions(IParasoftServiceContext)
   */
  @Override
  public void refreshFileExtensions(IParasoftServiceContext context){
    _commentsMap.clear();
    _blockOnlyComments.clear();
    initComments(context);
  }

  // -----------------------------

  /**
   * Computes changes in source code for suppressing rule violations for set of <code>ISuppressable</code> objects,
   * that represent rule violations.
   * The lineSuppressionComment format is:
   * <pre> commentStart [lineSuppressionKeyword ruleID comment] commentEnd</pre>
   * Method groups input objects by their starting lines and appends one comment per rule at the end of the line.
   * 
   * @param lines
   *          Lines of a source file in list.
   * @param suppressables
   *          Set of <code>ISuppressable</code> objects to be suppressed (rule violations)
   * @param changes
   *          List receiving the changes in source code, produced to suppress rule violations.
   */
  private static void computeLineChangesForLineSuppression(List<String> lines, List<ISuppressable> suppressables, String sComment,
                                                           String sCommentPrefix, String sCommentSuffix, List<SourceChange> changes){
    int linesSize = lines.size();

    // Line - Rules mapping
    Map<Integer, Set<String>> lines2Rules = new TreeMap<Integer, Set<String>>();
    for(ISuppressable target : suppressables){
      IResultLocation location = target.getResultLocation();
      if(location == null){
        continue; // Some broken rule violation that we can't suppress
      }
      ISourceRange sr = location.getSourceRange();
      if(sr == null){
        continue;
      }
      
      int startingLine = sr.getStartLine();
      // Line numbers are 1-based. Violations outside the given lines are skipped instead of
      // throwing on lines.get.
      if(startingLine < 1 || startingLine > linesSize){
        continue;
      }
      
      Set<String> rules = lines2Rules.get(startingLine);
      if(rules == null){
        rules = new HashSet<String>();
        lines2Rules.put(startingLine, rules);
      }
      String sRuleId = target.getRuleId();
      rules.add(sRuleId);
    }

    for(Map.Entry<Integer, Set<String>> entry : lines2Rules.entrySet()){
      int startLine = entry.getKey().intValue();

      String sLine = lines.get(startLine - 1);
      int lineLength = sLine.length();
      // Zero-width range at the end of the line, so each comment is appended after the code. All
      // rules of one line insert at this same point.
      SourceRange range = new SourceRange(startLine, lineLength, startLine, lineLength);
    
      for(String sRule : entry.getValue()){
        // Compute comment for one line and one rule
        String sSuppressionChangeComment = getLineSuppressingComment(sComment, sRule, sCommentPrefix, sCommentSuffix);
        SourceChange change = new SourceChange(range, sSuppressionChangeComment);
        changes.add(change);
      }
    }
  } 

  /**
   * Computes changes in source code for suppressing rule violations for set of <code>ISuppressable</code> objects,
   * that represent rule violations. The lineSuppressionComment format is:
   * <pre> 
   * commentStart lineSuppressionKeyword ruleId lineSuppressionComment commentEnd
   * sourcecode
   * commentStart lineSuppressionKeyword ruleId lineSuppressionComment commentEnd </pre>
   * Method groups input objects by the span of lines they cover.
   * 
   * @param lines
   *           - Lines of source file in list.
   * @param suppressables
   *           - Set of <code>ISuppressable</code> objects to be suppressed (rule violations)
   * @param changes
   *           - List receiving the changes in source code, produced to suppress rule violations.
   */
  private static void computeBlockChangesForLineSuppression(List<String> lines, List<ISuppressable> suppressables,
                                                        String sComment, String sCommentStart, String sCommentEnd, List<SourceChange> changes){
    // Map<beginAndEndLinesSpan, ruleIDs>
    Map<TwoInt, Set<String>> changesMap = new HashMap<TwoInt, Set<String>>();
    for(ISuppressable target : suppressables){
      String sRuleId = target.getRuleId();
      IResultLocation location = target.getResultLocation();
      if(location == null){
        continue;
      }
      ISourceRange sr = location.getSourceRange();
      if(sr == null){
        continue;
      }
      int startingLine = sr.getStartLine();
      if(startingLine < 1){
        continue;
      }
      int endLine = sr.getEndLine();
      if(endLine < startingLine){
        continue;
      }

      // A range that ends at offset 0 of a later line does not cover that line. For example,
      // 5:0..8:0 becomes the span 5..7, so the end comment follows line 7.
      if(endLine != startingLine && sr.getEndLineOffset() == 0){
        endLine--;
      }
      if(endLine > lines.size()){
        continue;
      }
      
      // Violations with the same start and end lines share one begin/end comment pair listing all
      // their rule IDs.
      TwoInt linesSpan = new TwoInt(startingLine, endLine);
      Set<String> ruleIds = changesMap.get(linesSpan);
      if(ruleIds == null){
        ruleIds = new HashSet<String>();
        changesMap.put(linesSpan, ruleIds);
      }
      ruleIds.add(sRuleId);
    }

    for(Map.Entry<TwoInt, Set<String>> entry : changesMap.entrySet()){
      TwoInt span = entry.getKey();
      Set<String> rulesSet = entry.getValue();
      // Compute comment for one line and all rules
      String sBeginComment = getBeginGroupSuppressingComment(sComment, rulesSet, sCommentStart, sCommentEnd);
      String sEndComment = getEndGroupSuppressingComment(rulesSet, sCommentStart, sCommentEnd);
      addGroupSuppressionChanges(lines, changes, span.getFirstInt(), sBeginComment, span.getSecondInt(), sEndComment);
    }
  }
  
  /**
   * Computes set of changes in source code for suppressing all rule violations. The generated comment will be put
   * at the beginning of the source file. The comment is in format:
   * <pre> 
   * commentStart ruleSuppressionKeyword ALL suppressingComment commentEnd
   * </pre>
   * 
   * @param lines
   *          Lines of source file in a list.
   * @param changes
   *          Set of changes for source code, produced to suppress rule violations.
   */
  private static void computeChangesForAllRulesSuppression(List<String> lines, String sComment,
                                                           String sCommentPrefix, String sCommentSuffix, List<SourceChange> changes){
    // Compute comment for one line and all rules
    Set<String> rulesSet = new HashSet<String>();
    // The literal token "ALL" is used in place of a rule ID.
    rulesSet.add("ALL");
    String sBeginComment = getBeginGroupSuppressingComment(sComment, rulesSet, sCommentPrefix, sCommentSuffix);
    String sEndComment = getEndGroupSuppressingComment(rulesSet, sCommentPrefix, sCommentSuffix);
    addGroupSuppressionChanges(lines, changes, sBeginComment, sEndComment, false);
  }
  
  /**
   * Computes set of changes in source code for suppressing all rule violations for given set of
   * <code>ISuppressable</code> objects. The suppressing comment listing all the rules is put at the beginning
   * of the source file. The comment is in format:
   * <pre> 
   * commentStart ruleSuppressionKeyword ruleID1 ruleID2 suppressingComment commentEnd
   * </pre>
   * 
   * @param lines
   *          Lines of source file in a list.
   * @param suppressables
   *          Set of <code>ISuppressable</code> objects to be suppresses (rule violations)
   * @param changes
   *          Set of changes for source code, produced to suppress rule violations.
   */
  private static void computeChangesForRuleSuppression(List<String> lines, List<ISuppressable> suppressables, String sComment,
                                                       String sCommentPrefix, String sCommentSuffix, List<SourceChange> changes){
    // Compute comment for one line and all rules
    Set<String> rulesSet = new HashSet<String>();
    // Duplicate rule IDs collapse into one. No suppressables gives an empty set, so the comment is
    // null.
    for(ISuppressable target : suppressables){
      rulesSet.add(target.getRuleId());
    }
    
    String sBeginComment = getBeginGroupSuppressingComment(sComment, rulesSet, sCommentPrefix, sCommentSuffix);
    String sEndComment = getEndGroupSuppressingComment(rulesSet, sCommentPrefix, sCommentSuffix);
    addGroupSuppressionChanges(lines, changes, sBeginComment, sEndComment, false);
  }

  /**
   * Adds to set of source code changes change for begin of file and, optionally, for end of file
   * 
   * @param lines
   *          Lines of source file in a list.
   * @param changes
   *          Set of changes for source code.
   * @param bAddGroupEnd
   *          If true, suppressing comment for group changes will be appended to end of file.
   */
  private static void addGroupSuppressionChanges(List<String> lines, List<SourceChange> changes,
                                                 String sBeginComment, String sEndComment, boolean bAddGroupEnd){
    // Offset 0 of line 1, so the begin comment, which ends with a line separator, becomes the
    // first line of the file.
    SourceChange beginChange = new SourceChange(new SourceRange(1, 0, 1, 0), sBeginComment);
    changes.add(beginChange);
    
    if(bAddGroupEnd){
      // Requires at least one line when bAddGroupEnd is true; an empty list makes get(-1) throw.
      int endLine = lines.size() - 1;
      String sEndLine = lines.get(endLine);
      int lineLength = sEndLine.length();
      SourceRange range = new SourceRange(endLine + 1, lineLength, endLine + 1, lineLength);
      SourceChange endChange = new SourceChange(range, sEndComment);
      changes.add(endChange);
    }
  }

  /**
   * Adds to set of source code changes change for begin of in given lines range and for end of this lines range.
   * The comment is in format:
   * <pre> 
   * commentStart ruleSuppressionKeyword ruleID suppressingComment commentEnd
   * lines from beginLine to endLine 
   * commentStart ruleSuppressionKeyword ruleID suppressingComment commentEnd
   * </pre>
   * 
   * @param lines
   *          Lines of source file in a list.
   * @param changes
   *          Set of changes for source code.
   * @param beginLine
   *          Line of source file in a list, where suppressing comment will be put as the "begin group" suppressing
   *          comment.
   * @param endLine
   *          Line of source file in a list, where suppressing comment will be put as the "end group" suppressing
   *          comment.
   */
  private static void addGroupSuppressionChanges(List<String> lines, List<SourceChange> changes,
                                                 int beginLine, String sBeginComment, int endLine, String sEndComment){
    // Offset 0 of beginLine, and the begin comment ends with a line separator, so it becomes its
    // own line above the span. Both changes are positioned against the unmodified lines.
    SourceChange beginChange = new SourceChange(new SourceRange(beginLine, 0, beginLine, 0), sBeginComment);
    changes.add(beginChange);

    String sEndLine = lines.get(endLine - 1);
    int lineLength = sEndLine.length();
    // Zero-width range at the end of endLine. The end comment starts with a line separator, so it
    // becomes its own line below the span.
    SourceRange range = new SourceRange(endLine, lineLength, endLine, lineLength);
    SourceChange endChange = new SourceChange(range, sEndComment);
    changes.add(endChange);
  }

  /**
   * Constructs line suppressing comment in format: commentStart lineSuppressionKeyword ruleID comment
   * commentEnd
   * 
   * @param sReason
   *          Reason of suppressing, written by user. May be null.
   * @param sRuleId
   *          The ruleId to be suppressed
   * 
   * @return Line suppressing comment in format: commentStart lineSuppressionKeyword ruleID comment commentEnd,
   *          or null if no rule ID is given
   */
  private static String getLineSuppressingComment(String sReason, String sRuleId, String sCommentPrefix, String sCommentSuffix){
    String sComment = null;
    // A null or empty rule ID yields null, not a comment.
    if(sRuleId == null || sRuleId.length() <= 0){
      return sComment;
    }
    
    // [ lineSuppressionKeyword ruleID 'comment']
    StringBuffer sbBuffer = new StringBuffer();
    // The leading space keeps the appended comment apart from the code already on the line.
    sbBuffer.append(" ").append(sCommentPrefix).append(" ");
    sbBuffer.append(SuppressionCommentController.LINE_SUPPRESSION).append(" ")
        .append(sRuleId);
    if(sReason != null && sReason.length() > 0){
      sbBuffer.append(" ").append('"').append(sReason).append('"');
    }
    if(sCommentSuffix != null && sCommentSuffix.length() > 0){
      sbBuffer.append(" ").append(sCommentSuffix);
    }
    sComment = sbBuffer.toString();
    return sComment;
  }
  
  /**
   * Constructs begin-group suppressing comment in format: commentStart ruleSuppressionKeyword ruleID1 ruleID2
   * ruleID3 comment commentEnd
   * 
   * @param sReason
   *          Reason of suppressing, written by user. May be null.
   * @param rulesSet
   *          The set of ruleIDs to be suppressed
   * 
   * @return Begin-group suppressing comment in format: commentStart ruleSuppressionKeyword ruleID1 ruleID2 ruleID3
   *           comment commentEnd
   */
  private static String getBeginGroupSuppressingComment(String sReason, Set<String> rulesSet,
                                                        String sCommentPrefix, String sCommentSuffix){
    String sComment = null;
    // An empty rule set yields null. Rule order follows the set's iteration order.
    if(rulesSet.isEmpty()){
      return sComment;
    }

    // [ ruleSuppressionKeyword ruleID 'comment']
    StringBuffer sbBuffer = new StringBuffer();
    // Unlike the line comment, no leading space is added, because this comment starts its own
    // line.
    sbBuffer.append(sCommentPrefix).append(" ");
    sbBuffer.append(SuppressionCommentController.SUPPRESSION_BEGIN_SYNTAX).append(" ");
  
    // Append rules IDs
    boolean bAppendSeparator = false;
    for(String sRuleId : rulesSet){
      if(bAppendSeparator){
        sbBuffer.append(' ');
      }
      sbBuffer.append(sRuleId);
      bAppendSeparator = true;
    }
  
    // Append reason
    if(sReason != null && sReason.length() > 0){
      sbBuffer.append(" ").append('"').append(sReason).append('"');
    }
    if(sCommentSuffix != null && sCommentSuffix.length() > 0){
      sbBuffer.append(" ").append(sCommentSuffix);
    }
    
    sbBuffer.append(IStringConstants.LINE_SEPARATOR);
    sComment = sbBuffer.toString();

    return sComment;
  }
  
  /**
   * Constructs end-group suppressing comment in format: commentStart ruleSuppressionKeyword ruleID1 ruleID2
   * ruleID3 commentEnd
   * 
   * @param rulesSet
   *          The set of ruleIDs to be suppressed
   * 
   * @return End-group suppressing comment in format: commentStart ruleSuppressionKeyword ruleID1 ruleID2 ruleID3
   *           commentEnd
   */
  private static String getEndGroupSuppressingComment(Set<String> rulesSet, String sCommentPrefix, String sCommentSuffix){
    if(rulesSet.isEmpty()){
      return null;
    }

    // [ ruleSuppressionKeyword ruleID ]
    StringBuffer sbBuffer = new StringBuffer();
    sbBuffer.append(IStringConstants.LINE_SEPARATOR);
    sbBuffer.append(sCommentPrefix).append(" ");
    sbBuffer.append(SuppressionCommentController.SUPPRESSION_END_SYNTAX).append(" ");
    
    // Append rules IDs
    boolean bAppendSeparator = false;
    for(String sRuleId : rulesSet){
      if(bAppendSeparator){
        sbBuffer.append(' ');
      }
      sbBuffer.append(sRuleId);
      bAppendSeparator = true;
    }
    
    if(sCommentSuffix != null && sCommentSuffix.length() > 0){
      sbBuffer.append(" ").append(sCommentSuffix);
    }
    
    return sbBuffer.toString();
  }
  
  /**
   * Compares two objects of SourceChange type by starting lines and lines offset.
   */
  private static final class SourceChangeComparator implements Comparator<SourceChange>{
    
    @Override
    public int compare(SourceChange first, SourceChange second){
      ISourceRange firstRange = first.getSourceRange();
      ISourceRange secondRange = second.getSourceRange();
      
      int result = compare(firstRange.getStartLine(), secondRange.getStartLine());
      if(result == 0){
        result = compare(firstRange.getStartLineOffset(), secondRange.getStartLineOffset());
      }
      
      return result;
    }
    
    private static int compare(int x, int y){
      // Explicit comparison; subtraction could overflow for extreme values. Only start positions
      // are compared.
      return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
  }

  /**
   * Asks about ability to suppress given rule violation
   */
  @Override
  public boolean canSuppress(IViolation violation){
    // Only rule violations can be suppressed.
    if(violation instanceof IRuleViolation){
      return true;
    }
    else{
      return false;
    }
  }

  /**
   * Provides access to translations of rule aliases and IDs in settings
   */
  public final IRuleInfoProvider getRuleInfoProvider(String sExtension){
    // The extension is ignored; every extension shares one provider.
    return _ruleInfoProvider;
  }

  @Override
  public String[] getFileExtensions(){
    // These are the lower-cased keys collected by initComments.
    Set<String> fileExtensions = _commentsMap.keySet();
    return fileExtensions.toArray(new String[fileExtensions.size()]);
  }

  /**
   * Creates implementation of <code>IRuleInfoProvider</code> for given service context. This method is intended
   * for inheritance.
   */
  protected IRuleInfoProvider createRuleInfoProvider(IParasoftServiceContext context){
    return new DefaultRuleInfoProvider(context);
  }
  
  /**
   * Asks about ability to recognize given file extension
   */
  private boolean recognizeExtension(String sExtension){
    for(String sKnownExtension : getFileExtensions()){
      if(UString.equalsIgnoreCase(sKnownExtension, sExtension)){
        return true;
      }
    }
    return false;
  }

  /**
   * Returns list of <code>CommentIndex</code> objects, denoting the suppression comments found in given
   * line of text. List holds objects ordered from left to right.
   * 
   * @param line
   *           Line of text to be scanned.
   * @param commentStarts
   *           List of comment-starting strings that can be found in line.
   * 
   * @return List of <code>CommentIndex</code> objects, containing index of opening comment and it's type.
   */
  private static List<CommentIndex> getComments(String line, String[] commentStarts){
    // Scans right to left: each pass finds the right-most comment start, then cuts the line just
    // before it. The text shrinks every time, so the loop ends. Inserting at position 0 gives a
    // left-to-right list. Only suppression comments are returned; other comments found to their
    // right are kept in 'remainder'.
    List<CommentIndex> result = new LinkedList<CommentIndex>();
    CommentIndex index = lastIndexOf(line, commentStarts);
    String remainder = ""; // 'remainder' is used to handle comments header sliced into two lines
    while(index != null){
      if(SuppressionCommentController.isSuppressionComment(index.getCommentText())){
        // The carried text is joined to this suppression comment only under the rule in
        // isCommentSliced. The remainder is cleared either way, so it never attaches to a comment
        // further left.
        index = applyRemainder(index, remainder);
        remainder = "";
        result.add(0, index);
      } else {
        // A comment start inside a quoted reason splits the reason. For `// KEY R "see // note"`,
        // the right-most match yields `note"`, which is not a suppression comment. So `// note"`
        // is carried left and prepended to any earlier remainder.
        remainder = line.substring(index.getIndex()) + remainder;  //remember remainder for non-suppression comment 
      }
        
      line = line.substring(0, index.getIndex());
      index = lastIndexOf(line, commentStarts);
    }
    
    return result;
  }
  
  /**
   * Method 'applyRemainder' adds 'remainder' to 'index' if 'remainder' and 'index' contains at least one
   * comment. The chosing of comment is made accordingly to the rules from method 'isCommentSliced'. Added
   * 'remainder' text has its needless text after closing quotation marks trimmed. 
   */
  private static CommentIndex applyRemainder(CommentIndex index, String remainder) {
    if (remainder.equals("")) {  //no remainder, will do nothing 
      return index;
    }
    
    // True unless both the remainder and the comment text contain a quote. In that case the index
    // is returned unchanged and the remainder is dropped.
    if (isCommentSliced(remainder, index)) {
      return index;
    }
    
    // The remainder is known to contain a quote here, so the index is at least 0. Text after the
    // last quote is cut off: `// note" x` becomes `// note"`.
    int endCommentIndex = remainder.lastIndexOf("\"");
    remainder = remainder.substring(0, endCommentIndex + 1); //trim remainder needless text after closing quotation marks
    return new CommentIndex(index.getIndex(), index.getCommentStart(), 
        index.getCommentText() + remainder);
  }
  
  /**
   * Method 'isCommentSliced' returns 'false' only if both 'remainder' and the text of 'index' contain
   * '"' characters, which means it is safe to add 'remainder' to 'index'. Otherwise returns 'true'.
   */
  private static boolean isCommentSliced(String remainder, CommentIndex index) {
    
    if (remainder.contains(COMMENT_PREFIX) && index.getCommentText().contains(COMMENT_PREFIX)) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Returns information about the last comment occurred within given line of text, based on provided array of
   * strings that can denote beginning of the comment.
   * 
   * @param line
   *          - Line of text to be scanned.
   * @param commentStarts
   *          - List of comment-starting strings that can be found in line.
   * 
   * @return <code>CommentIndex</code> objects, containing index of opening comment, it's type and comment text. 
   */
  private static CommentIndex lastIndexOf(String line, String[] commentStarts){
    int index = -1;
    String commentStart = null;
    for(String start : commentStarts){
      int matchIndex = line.lastIndexOf(start);
      if(matchIndex > index){
        index = matchIndex;
        commentStart = start;
      }
    }
    
    // Ties at one index keep the start that came first in the array, whose order comes from a
    // HashSet. The returned text is left-trimmed.
    if(index >= 0 && commentStart != null){
      String commentText = line.substring(index + commentStart.length());
      commentText = trimLeftSideOfComment(commentText);
      return new CommentIndex(index, commentStart, commentText);
    }
    return null;
  }
 
  /**
   * Method 'trimLeftSideOfComment' returns comment text without leading spaces
   */
  private static String trimLeftSideOfComment(String commentText) {
    // Removes only leading whitespace; trailing text is kept as is.
    String regex = "^\\s+";
    return commentText.replaceAll(regex, "");
  }


  // -----------------------------------------

  /**
   * Class <code>CommentIndex</code> stores information about comment index in line of text.
   */
  private static class CommentIndex{
    private final int _index;
    private final String _commentStart;
    private final String _commentText;

    CommentIndex(int index, String commentStart, String commentText){
      _index = index;
      _commentStart = commentStart;
      _commentText = commentText;
    }

    public int getIndex(){
      return _index;
    }

    public String getCommentStart(){
      return _commentStart;
    }
    
    public String getCommentText() {
      return _commentText;
    }
  }

  /**
   * Returns known Strings that can denote an beginning of comment for given file extension.
   * 
   * @param sExtension
   *          File extension to match file.
   * @return Array of known Strings that can denote an beginning of comment for given file extension.
   */
  private String[] getCommentStarts(String sExtension){
    if(sExtension == null){
      return UString.EMPTY;
    }
    Set<TwoString> comments = _commentsMap.get(sExtension.toLowerCase());
    if(comments == null){
      return UString.EMPTY;
    }

    // Pairs sharing a comment start produce that start once.
    Set<String> commentStarts = new HashSet<String>();
    for(TwoString comment : comments){
      commentStarts.add(comment.getFirstString());
    }
    return commentStarts.toArray(new String[commentStarts.size()]);
  }

  /**
   * Returns set of known Strings that can denote an beginning or/and end of comment for given file extension.
   * 
   * @param sExtension
   *          File extension to match file.
   * @return Pair of strings: first is the string that can denote an beginning of comment for given file extension,
   *         second is the string that can denote an end of comment for given file extension.
   */
  private TwoString getCommments(String sExtension){
    if(sExtension == null){
      return null;
    }
    Set<TwoString> commentsSet = _commentsMap.get(sExtension.toLowerCase());
    if(commentsSet == null || commentsSet.isEmpty()){
      return null;
    }
    else{
      return commentsSet.iterator().next();
    }
  }

  /**
   * Returns suppression comment controller for given file extension, creating it if needed.
   * 
   * @param sExtension
   *          File extension to match the file.
   * @return Suppression controller for given file extension.
   */
  private SuppressionCommentController getController(String sExtension){
    SuppressionCommentController controller = _controllers.get(sExtension);
    if(controller == null){
      controller = new SuppressionCommentController(getRuleInfoProvider(sExtension));
      _controllers.put(sExtension, controller);
    }
    return controller;
  }

  /**
   * Initializes known comments. Note that the result of <code>getFileExtensions()</code> may change in a result
   * of invoking this method.
   * 
   * @param context
   *          context containing data
   */ 
  private void initComments(IParasoftServiceContext context){
      // This only adds to the maps, so refreshFileExtensions clears them before calling it.
      Set<String> supprPrefixes = getExtensionPrefixes(context);

      for(String sPrefix : supprPrefixes){
        String sCommentPrefix = getProperty(context, sPrefix, "comment");
        String sCommentSuffix = getProperty(context, sPrefix, "comment.suffix");
  
        String sFileExtensions = getProperty(context, sPrefix, "file.ext");
        String[] asFileExtensions = tokenizePattern(sFileExtensions, ',', '|');
  
        String sBlockOnly = getProperty(context, sPrefix, "block.only");
        // Only a case-insensitive "true" enables block-only. A missing property gives false.
        boolean bBlockOnly = Boolean.parseBoolean(sBlockOnly);
  
        TwoString comments = new TwoString(sCommentPrefix, sCommentSuffix);
        for(String sFileExt : asFileExtensions){
          // Keys are stored lower-case, and lookups lower-case the extension to match.
          sFileExt = sFileExt.toLowerCase();
  
          Set<TwoString> fileExtComments = _commentsMap.get(sFileExt);
          if(fileExtComments == null){
            fileExtComments = new HashSet<TwoString>();
            _commentsMap.put(sFileExt, fileExtComments);
          }
  
          fileExtComments.add(comments);
  
          if(bBlockOnly){
            fileExtComments = _blockOnlyComments.get(sFileExt);
            if(fileExtComments == null){
              fileExtComments = new HashSet<TwoString>();
              _blockOnlyComments.put(sFileExt, fileExtComments);
            }
  
            fileExtComments.add(comments);
          }
        }
      }
  }

  /**
   * Collects extension prefixes from preferences
   */
  private static Set<String> getExtensionPrefixes(IParasoftServiceContext context){
    Set<String> result = new HashSet<String>();
    Properties properties = context.getPreferences();

    for(Object key : properties.keySet()){
      // Every preference key must be a String, or this cast throws.
      String sKey = (String)key;
      if(sKey.startsWith("suppression")){
        // Keys like `suppression3.comment` yield the base `suppression3`. The text between
        // "suppression" and the first dot must parse as an int. An empty part (`suppression.x`) or
        // one outside int range is skipped, while a sign such as `-1` is accepted.
        int index = sKey.indexOf('.', "suppression".length());
        if(index < 0){
          continue;
        }

        String sSupprNumber = sKey.substring("suppression".length(), index);
        try{
          Integer.parseInt(sSupprNumber);
        }
        catch(NumberFormatException e){
          continue;
        }

        String sKeyBase = sKey.substring(0, index);
        result.add(sKeyBase);
      }
    }

    return result;
  }

  /**
   * Finds a property in the given <code>context</code>.
   * 
   * @param context
   *          the context where the property will be searched
   * @param sPrefix
   *          the prefix to append to the given <code>key</code>
   * @param key
   *          a key to find in the <code>context</code>
   */
  private static String getProperty(IParasoftServiceContext context, String sPrefix, String key){
    // For example, `suppression3` and `file.ext` give `suppression3.file.ext`.
    String sFullKey = sPrefix + '.' + key;

    return VariablesResolverUtil.getResolvedProperty(sFullKey, context);
  }

  /**
   * Tokenizes given pattern, treating two kinds of characters as separators.
   * 
   * @param sPattern
   *          Given pattern
   * @param separator1
   *          First separator character
   * @param separator2
   *          Second separator character
   * 
   * @return Array of tokens in given pattern, delimited by any of provided delimiter, that occurred not after escape
   *         character.
   */
  private static String[] tokenizePattern(String sPattern, char separator1, char separator2){
    if(sPattern == null){
      return UString.EMPTY;
    }

    List<String> tokens = new ArrayList<String>();
    StringBuffer sbToken = new StringBuffer();
    int escapes = 0;
    for(int i = 0, length = sPattern.length(); i < length; i++){
      char nextChar = sPattern.charAt(i);
      // Backslashes are counted, not copied, until the next character decides their meaning. With
      // an odd count before a separator, one backslash is consumed and the separator is kept
      // literally: `a\,b|c` gives `a,b` and `c`. With an even count the separator ends the token
      // and all backslashes stay: `a\\,b` gives `a\\` and `b`.
      if(ESCAPE_CHAR == nextChar){
        escapes++;
      }
      else if((separator1 == nextChar) || (separator2 == nextChar)){
        boolean bNameEnd = ((escapes % 2) == 0);
        if(!bNameEnd){
          escapes--;
        }

        for(int j = 0; j < escapes; j++){
          sbToken.append(ESCAPE_CHAR);
        }

        if(bNameEnd){
          // Tokens are trimmed, and empty ones (from `a,,b` or surrounding blanks) are dropped.
          String sToken = sbToken.toString().trim();
          if(sToken.length() > 0){
            tokens.add(sToken);
          }
          
          sbToken = new StringBuffer();
        }
        else{
          sbToken.append(nextChar);
        }

        escapes = 0;
      }
      else{
        // Backslashes before an ordinary character are kept unchanged: `a\b` stays `a\b`.
        for(int j = 0; j < escapes; j++){
          sbToken.append(ESCAPE_CHAR);
        }

        escapes = 0;
        sbToken.append(nextChar);
      }
    }

    // Trailing backslashes at the end of the pattern are kept in the last token.
    for(int i = 0; i < escapes; i++){
      sbToken.append(ESCAPE_CHAR);
    }

    String sToken = sbToken.toString().trim();
    if(sToken.length() > 0){
      tokens.add(sToken);
    }

    return tokens.toArray(new String[tokens.size()]);
  }

  private static final char ESCAPE_CHAR = '\\';
  private static final String COMMENT_PREFIX = String.valueOf('"');
}
