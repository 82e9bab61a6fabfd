package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides storage structure for temporary annotations information.
 * The consecutive lines of a file can be annotated.
 * Each line can have annotation. 
 */
public class FileAnnotations implements Serializable {
  
  /**
   * Annotation information of a single line.
   */
  public static class AnnotationLine implements Serializable { 
    
    public AnnotationLine(String sRevision, long date, String sAuthor) {
      // Null revision and author become empty strings so equals and hashCode never hit null.
      _sRevision = (sRevision != null) ? sRevision : ""; //$NON-NLS-1$
      _sAuthor = (sAuthor != null) ? sAuthor : ""; //$NON-NLS-1$
      _date = date;
    }

    public String getAuthor() {
      return _sAuthor;
    }
    
    public long getDate() {
      return _date;
    }
    
    public String getRevision() {
      return _sRevision;
    }
    
    @Override
    public String toString() {
      return _sRevision + new Date(_date).toString() + " [" + getAuthor() + ']'; //$NON-NLS-1$
    }
    
    @Override
    public int hashCode() {
      int hashCode = _sRevision.hashCode();
      hashCode += 31 * _sAuthor.hashCode();
      // Author and date share the same multiplier, so swapped author and date hashes can collide;
      // equals still tells them apart.
      hashCode += 31 * Long.hashCode(_date);
      return hashCode; 
    }
    
    @Override
    public boolean equals(Object object) {
      if (!(object instanceof AnnotationLine)) {
        return false;
      }
      AnnotationLine other = (AnnotationLine) object;
      if (_sRevision.equals(other._sRevision) && _sAuthor.equals(other._sAuthor) && _date == other._date) {
        return true;
      }
      return false;
    }
    
    private String _sRevision = null;
    private String _sAuthor = null;
    private long _date = 0;
    
    private static final long serialVersionUID = 1L;
  }

  /**
   * The date is fixed once, when the class loads, and the author is read on each call, so equals
   * compares the stored empty author, not the user name.
   */
  public static final AnnotationLine LOCALLY_MODIFIED = new AnnotationLine(
    "Locally modified", System.currentTimeMillis(), null) { //$NON-NLS-1$
    /**
     * Gets the current user name.
     */
    @Override
    public String getAuthor(){
      return System.getProperty("user.name"); //$NON-NLS-1$
    }

    private Object readResolve() {
      // A stored marker stands for the shared marker of the running program.
      return LOCALLY_MODIFIED;
    }
    
    private static final long serialVersionUID = 1L;
  };
  
  public void addLineAnnotation(AnnotationLine annotation) {
    if (annotation != null) {
      _annotations.add(annotation);
    }
  }

  /**
   * Returns annotation information for the given line number.
   * @param nLine <code>int</code> with correct line number,
   *          that is a number in a range <tt><1; getLineCount()></tt>.
   * @throws <code>IndexOutOfBoundsException</code> if {@code nLine < 1 || nLine > getLineCount()}.
   */
  public AnnotationLine getAnnotationForLine(int nLine) throws IndexOutOfBoundsException {
    // One past the last line is accepted and answered with the last line, which is why the check
    // below never rejects getLineCount() + 1.
    if (nLine == getLineCount() + 1) {
      return getAnnotationForLine(getLineCount());
    }
    if (nLine < 1 || nLine > getLineCount()) {
        throw new IndexOutOfBoundsException();
    }
    return _annotations.get(nLine - 1);
  }
  
  /**
 * Returns number of lines covered by this annotation.
 * @return number of covered lines.
 */
  public int getLineCount() {
    return _annotations.size();
  }
  
  /**
   * Tells if the line defined by <code>nLine</code> parameter is a locally modified one.
   * @param nLine Line to check. Must be in range <tt><1; getLineCount()></tt>.
   * @return {@code true} if the line with number <code>nLine</code> is a locally modified one.
   * @throws <code>IndexOutOfBoundsException</code> if {@code nLine < 1 || nLine > getLineCount()}
   */
  public boolean isLocallyModified(int nLine) throws IndexOutOfBoundsException {
    // Like getAnnotationForLine, one past the last line maps to the last line.
    if (nLine == getLineCount() + 1) {
      return isLocallyModified(getLineCount());
    }
    if (nLine < 1 || nLine > getLineCount()) {
        throw new IndexOutOfBoundsException();
    }
    AnnotationLine lineInfo = _annotations.get(nLine - 1);
    // Matches by value, so any line with the same revision, empty author and load-time date counts
    // as locally modified.
    return LOCALLY_MODIFIED.equals(lineInfo);
  }

  
  /**
   * Applies local differences to this annotation.
   * If the given list of differences is <code>null</code> nothing is done.
   * @param diffs List (<code>List&lt;Difference&gt;</code> of differences to apply.
   */
  public void applyLocalDifferences(List<Difference> diffs){
    if (diffs == null) {
      return;
    }
    _bMergedWithLocalDiffs = true;
    // Differences are applied from last to first so earlier line numbers stay valid while later
    // regions grow or shrink.
    for (int i = (diffs.size() - 1); i >= 0; i--) {
      Difference diff = diffs.get(i);
      switch (diff.getType()) {
        case Difference.CHANGE: {
          // First remove deleted lines
          int nEnd = diff.getLeftEnd();
          int nStart = diff.getLeftStart();
          // Lines are removed from the end of the range down so each removal leaves the lower
          // indexes in place.
          for (int n = nEnd; n >= nStart; n--) {
            _annotations.remove(n - 1); // one less to conform lines number list indexes
          }
          
          // Second append added lines
          nEnd = diff.getRightEnd();
          nStart = diff.getRightStart();
          for (int n = nStart; n <= nEnd; n++) {
            // Each insert goes at the same index, pushing the previous ones down; with a left
            // start of 3 and three added lines, indexes 2 to 4 end up locally modified.
            _annotations.add(diff.getLeftStart() - 1, LOCALLY_MODIFIED);
          }
          break;
        }
        case Difference.ADD: {
          int nEnd = diff.getRightEnd();
          int nStart = diff.getRightStart();
          for (int n = nStart; n <= nEnd; n++) {
            // For ADD the left start is the line after which to insert, so it is used as a
            // zero-based index without subtracting one.
            if (diff.getLeftStart() <= _annotations.size()) { 
              _annotations.add(diff.getLeftStart(), LOCALLY_MODIFIED);
            } else {
              // insertion point is past the end, so append
              _annotations.add(LOCALLY_MODIFIED);
            }
          }
          break;
        }
        case Difference.DELETE: {
          int nEnd = diff.getLeftEnd();
          int nStart = diff.getLeftStart();
          for (int n = nEnd; n >= nStart; n--) {
            _annotations.remove(n - 1);
          }
          break;
        }
      }
    }
  }
  
  /**
   * Tells if this annotations merged with local differences with
   * aid of {@link #applyLocalDifferences(List)} operation.
   */
  public boolean isMergedWithLocalDiffs(){
    return _bMergedWithLocalDiffs;
  }
  
  /**
   * Sets flag indicating that this annotations is now merged with local differences.
   */
  public void setMergedWithLocalDiffs(boolean bMerged) {
    _bMergedWithLocalDiffs = bMerged;
  }
  
  /**
   * Returns an array of each line last authors. Index 0 denotes first line.
   */
  public String[] getLastAuthors(){
    int nCount = getLineCount();
    String[] asAuthors = new String[nCount];
    for (int i = 0; i < nCount; ++i){
      asAuthors[i] = getAnnotationForLine(i + 1).getAuthor();
    }
    return asAuthors;
  }
  
  /**
   * Returns the number of the first locally modified line, otherwise the number of the
   * most recently modified line, or -1 if there are no lines.
   */
  public int getLastModifiedLine() {
    // Starting at -1 lets any real date, including 0, win the first comparison.
    long lDate = -1;
    int lineNumber = -1;
    int count = getLineCount();
    for (int i=1; i<=count; i++) {
      AnnotationLine annot = getAnnotationForLine(i);
      // The first locally modified line wins outright, ignoring dates.
      if (LOCALLY_MODIFIED.equals(annot)) {
        lineNumber = i;
        break;
      }
      if (annot.getDate() > lDate) {
        lineNumber = i;
        lDate = annot.getDate();
      }
    }
    return lineNumber;
  }
  
  /**
   * Builds a copy where equal annotations share one instance, reducing memory after serialization;
   * lines whose hash collides with a different annotation are kept as they are.
   */
  public FileAnnotations  getCompacted(){
    FileAnnotations result = new FileAnnotations();
    Map<Integer, AnnotationLine> uniqueLines = new HashMap <Integer, AnnotationLine>();
    for (int i=0; i<getLineCount(); i++) {
      AnnotationLine line = getAnnotationForLine(i+1);
      AnnotationLine uniqueLine = uniqueLines.get(line.hashCode());
      if (uniqueLine == null) {
        uniqueLine = line;
        uniqueLines.put(line.hashCode(), line);
      } 
      if (line.equals(uniqueLine)) {
        result.addLineAnnotation(uniqueLine);
      } else {
        result.addLineAnnotation(line);
      }
    }
    result.setMergedWithLocalDiffs(isMergedWithLocalDiffs());
    return result;
  }
  
  @Override
  public int hashCode(){
    // The merged flag is part of equality, so it also changes the hash.
    return _annotations.hashCode() + (_bMergedWithLocalDiffs ? 0 : 31);
  }
  
  @Override
  public boolean equals(Object object){
    if(!(object instanceof FileAnnotations)){
      return false;
    }
    FileAnnotations fileAnnotations = (FileAnnotations)object;
    if(_bMergedWithLocalDiffs != fileAnnotations._bMergedWithLocalDiffs){
      return false;
    }
    return _annotations.equals(fileAnnotations._annotations);
  }
  
  @Override
  public String toString() {
    int lineCount = getLineCount();
    if (lineCount == 0) {
      return "";
    }

    StringBuilder result = new StringBuilder();
    result.append("LineAnnotations:");
    result.append('\n');
    // group annotations which have the same revision
    AnnotationLine rangeBegin = null;
    int rangeStart = 0;
    for (int i = 1; i <= lineCount; i++) {
      AnnotationLine annot = getAnnotationForLine(i);
      if (rangeBegin == null) {
        rangeBegin = annot;
        rangeStart = i;
      } else if (!rangeBegin.getRevision().equals(annot.getRevision())) {
        result.append(format(rangeStart, i-1, rangeBegin));
        rangeBegin = annot;
        rangeStart = i;
      }
    }
    if (rangeBegin != null) {
      result.append(format(rangeStart, lineCount, rangeBegin));
    }
    return result.toString();
  }
  
  private static String format(int startLine, int endLine, AnnotationLine line) {
    StringBuilder result = new StringBuilder();
    // A single line prints as "5", a range as "5-7".
    String sRange = startLine < endLine ? new StringBuilder().append(startLine).append("-").append(endLine).toString() : String.valueOf(startLine);
    result.append(MessageFormat.format("{0}: {1} by {2}", sRange, line.getRevision(), line.getAuthor()));
    result.append('\n');
    return result.toString();
  }
  
  private final List<AnnotationLine> _annotations = new ArrayList<AnnotationLine>(128);
  private boolean _bMergedWithLocalDiffs = false;
  
  private static final long serialVersionUID = 1L;
}
