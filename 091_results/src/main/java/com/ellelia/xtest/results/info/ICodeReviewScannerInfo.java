/*
 * Describes one code review result by extending the author result with review date, priority,
 * category, sources, tasks and the status of the author, reviewers and monitors. Nested value
 * classes carry the details: each SourceItemInfo gives a path, a revision and issue counts, and
 * each ITaskInfo links to a ReviewThreadInfo. A ReviewThreadInfo holds the ReviewThreadElementInfo
 * entries of one thread. The nested classes never reassign their own fields after construction,
 * but they hand out the arrays they were built with.
 */
package com.ellelia.xtest.results.info;

import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.xapi.IAuthorResult;

/**
 *  Information about review in certain file.
 */

public interface ICodeReviewScannerInfo
  extends IAuthorResult
{
  /** The result ID used during serialization. */
  String RESULT_ID = "ICodeReviewScannerInfo";

  boolean isNew();
  
  long getReviewDate();
  
  int getNumOfSources();
  
  SourceItemInfo[] getSourceItemInfos();
  
  ITaskInfo[] getTaskInfos();
  
  ITaskInfo[] getCreatedTaskInfos();
  
  int getPriority();
  
  String getCategory();
  
  String getAuthorStatus();
  
  String[] getReviewers();
  
  String[] getMonitors();
  
  boolean isAuthorActive();
  
  String getReviewerStatus(String sReviewer);
  
  boolean isReviewerActive(String sReviewer);
  
  String getMonitorStatus(String sMonitor);
  
  boolean isMonitorActive(String sMonitor);
  
  /**
   * Because it is nested in an interface, this class is implicitly public and static, so it is
   * created without any enclosing ICodeReviewScannerInfo instance.
   */
  final class ReviewThreadInfo{
    private final String _sSeverity;
    private final String _sCategory;
    private final int _id;
    private final ReviewThreadElementInfo[] _aElementsInfo;
    private final String _sWorkspacePath;
    private final String _sRevision;
    
    public ReviewThreadInfo(String sSeverity, String sCategory, int id, ReviewThreadElementInfo[] aElementsInfo, String sWorkspacePath, String sRevision) {
      _sSeverity = sSeverity;
      _sCategory = sCategory;
      _id = id;
      _aElementsInfo = aElementsInfo;
      _sWorkspacePath = sWorkspacePath;
      _sRevision = sRevision;
    }
    
    public String getWorkspacePath() {
      return _sWorkspacePath;
    }
    
    public String getRevision() {
      return _sRevision;
    }
    
    public String getCategory(){
      return this._sCategory;
    }
    
    
    public String getSeverity(){
      return this._sSeverity;
    }
    
    public int getId(){
      return _id;
    }
    
    /**
     * Returns the array passed to the constructor, not a copy, so changes to its elements affect
     * every holder of this thread.
     */
    public ReviewThreadElementInfo[] getReviewThreadElementInfos(){
      return _aElementsInfo;
    }
  }
  
  final class ReviewThreadElementInfo{
    
    private String _sUser = null;
    private String _sRole = null;
    private String _sStatus = null;
    private String _sComment = null;
    /**
     * Time and date are kept as separate strings exactly as given, with no parsing or validation.
     */
    private String _sTime = null;
    private String _sDate = null;
    
    public ReviewThreadElementInfo( String sUser,  String sRole, String sStatus, 
                                    String sComment, String sTime, String sDate)
    {
        _sUser = sUser;
        _sRole = sRole;
        _sStatus = sStatus;
        _sComment = sComment;
        _sTime = sTime;
        _sDate = sDate;
    }
    
    public String getUser(){
      return _sUser;
    }
    public String getRole(){
      return _sRole;
    }
    public String getStatus(){
      return _sStatus;
    }
    
    public String getComment(){
      return _sComment;
    }
    public String getTime(){
      return _sTime;
    }
    public String getDate(){
      return _sDate;
    }
  }
  
  final class SourceItemInfo{
    private String _sPath = null;
    private String _sRevision = null;
    /**
     * Both issue counts are stored as passed, and nothing here checks that the active count stays
     * within the total.
     */
    private int _totalIssues = 0;
    private int _activeIssues = 0;
    private boolean _bIsWorkspacePath = false;
    
    public SourceItemInfo(String sPath, String sRevision, int totalIssues, int activeIssues, boolean bIsWorkspacePath) {
      _sPath = sPath;
      _sRevision = sRevision;
      _totalIssues = totalIssues;
      _activeIssues = activeIssues;
      _bIsWorkspacePath = bIsWorkspacePath;
    }
    
    public String getPath(){
      return _sPath;
    }
    
    public String getRevision(){
      return _sRevision;
    }
    
    public int getTotalIssues(){
      return _totalIssues;
    }
    
    public int getActiveIssues(){
      return _activeIssues;
    }
    
    public boolean isWorkspacePath(){
      return _bIsWorkspacePath;
    }
  }
  
  /**
   * This interface is implicitly public and static as a member of an interface, and each task
   * reaches its review thread through getThreadInfo.
   */
  interface ITaskInfo{
    
    boolean isNew();
    
    boolean isActive();
    
    boolean isIssue();
    
    String getOwner();
    
    String getRole();
    
    String getLabel();
    
    ReviewThreadInfo getThreadInfo();
    
    IResultLocation getResultLocation();
    
    String getPath();
    
    String getWorkspacePath();
  }
}
