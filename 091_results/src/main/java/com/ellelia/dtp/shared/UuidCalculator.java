package com.ellelia.dtp.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates the UUIDs that identify a static analysis violation across runs: a violation keeps
 * its UUID as long as its rule, its resource, its line (by hash), its message and its severity
 * stay the same.
 */
public final class UuidCalculator {

  /**
   * Only static methods; the class is not instantiated.
   */
  private UuidCalculator() {
  }

  /**
   * The data of a violation that its UUID is calculated from.
   */
  public static final class ViolationInfo {

    /**
     * The values are held as given. The map is kept by reference, so changing it later changes the
     * resource UUID calculated from this object.
     */
    private final String              _sAnalyzerName;
    private final String              _sRuleId;
    private final String              _sRuleCategory;
    private final int                 _ruleSeverity;
    private final String              _sUri;
    private final String              _sProjectId;
    private final String              _sResProjPath;
    private final String              _sRepositoryType;
    private final Map<String, String> _repositoryProperties;
    private final String              _sScPath;
    private final String              _sBranch;
    private final String              _sAnalysisType;
    private final String              _sLineHash;
    private final String              _sRuleHash;
    private final String              _sMessage;
    private final int                 _severity;

    /**
     * @param sAnalyzerName the analyzer id
     * @param sRuleId the rule id
     * @param sRuleCategory the rule category
     * @param ruleSeverity the severity of the rule
     * @param sUri the uri of the resource
     * @param sProjectId the project id
     * @param sResProjPath the path of the resource in the project
     * @param sRepositoryType the source control vendor, or <code>null</code>
     * @param repositoryProperties the repository properties (sorted), or <code>null</code>
     * @param sScPath the path of the resource in the repository, or <code>null</code>
     * @param sBranch the branch, or <code>null</code>
     * @param sAnalysisType the analysis type (CS, FA, DC, MA)
     * @param sLineHash the hash of the violated line
     * @param sRuleHash the hash of the rule, or <code>null</code>
     * @param sMessage the message
     * @param severity the severity of the violation
     */
    public ViolationInfo( String sAnalyzerName, String sRuleId, String sRuleCategory, int ruleSeverity, String sUri,
      String sProjectId, String sResProjPath, String sRepositoryType, Map<String, String> repositoryProperties,
      String sScPath, String sBranch, String sAnalysisType, String sLineHash, String sRuleHash, String sMessage,
      int severity )
    {
      _sAnalyzerName = sAnalyzerName;
      _sRuleId = sRuleId;
      _sRuleCategory = sRuleCategory;
      _ruleSeverity = ruleSeverity;
      _sUri = sUri;
      _sProjectId = sProjectId;
      _sResProjPath = sResProjPath;
      _sRepositoryType = sRepositoryType;
      _repositoryProperties = repositoryProperties;
      _sScPath = sScPath;
      _sBranch = sBranch;
      _sAnalysisType = sAnalysisType;
      _sLineHash = sLineHash;
      _sRuleHash = sRuleHash;
      _sMessage = sMessage;
      _severity = severity;
    }

    public String getAnalyzerName() {
      return _sAnalyzerName;
    }

    public String getRuleId() {
      return _sRuleId;
    }

    public String getRuleCategory() {
      return _sRuleCategory;
    }

    public int getRuleSeverity() {
      return _ruleSeverity;
    }

    public String getUri() {
      return _sUri;
    }

    public String getProjectId() {
      return _sProjectId;
    }

    public String getResProjPath() {
      return _sResProjPath;
    }

    public String getRepositoryType() {
      return _sRepositoryType;
    }

    public Map<String, String> getRepositoryProperties() {
      return _repositoryProperties;
    }

    public String getScPath() {
      return _sScPath;
    }

    public String getBranch() {
      return _sBranch;
    }

    public String getAnalysisType() {
      return _sAnalysisType;
    }

    public String getLineHash() {
      return _sLineHash;
    }

    public String getRuleHash() {
      return _sRuleHash;
    }

    public String getMessage() {
      return _sMessage;
    }

    public int getSeverity() {
      return _severity;
    }
  }

  /**
   * Calculates the UUIDs of the violations of one group (same rule, same file), given in the
   * order of their position in the file. Equal violations get consecutive orders, so each gets its
   * own UUID.
   * 
   * @param infos the violations
   * @return the UUIDs, index aligned with the violations
   */
  public static List<String> calculateViolationUuids( List<ViolationInfo> infos ) {
    // One UUID per violation, in the same order as the input.
    List<String> result = new ArrayList<String>( infos.size() );
    Map<String, Integer> hashToOrder = new HashMap<String, Integer>();
    for( ViolationInfo vi : infos ) {
      // This key is made from the same values the UUID uses, but without the order, so equal
      // violations share it. It serves only to count them and is never returned.
      String sHash = UuidUtil.getUuid( new String[] {
        vi.getAnalysisType(),
        calculateCanonicalRuleUuid( vi.getAnalyzerName(), vi.getRuleId(), vi.getRuleCategory(), vi.getRuleSeverity() ),
        calculateCanonicalResourceUuid( vi.getUri(), vi.getProjectId(), vi.getResProjPath(), vi.getRepositoryType(),
          vi.getRepositoryProperties(), vi.getScPath(), vi.getBranch() ),
        vi.getLineHash(), vi.getRuleHash(), vi.getMessage(), String.valueOf( vi.getSeverity() ) } );
      Integer order = hashToOrder.get( sHash );
      // The first violation with a key gets order 0, the next equal one 1, and so on. For example,
      // three equal violations get orders 0, 1 and 2 and so three different UUIDs. Adding an equal
      // one earlier in the list shifts the orders, and so the UUIDs, of the ones after it.
      int iOrder = order == null ? 0 : order.intValue();
      hashToOrder.put( sHash, Integer.valueOf( iOrder + 1 ) );
      result.add( calculateViolationUuid( vi.getAnalyzerName(), vi.getRuleId(), vi.getRuleCategory(),
        vi.getRuleSeverity(), vi.getUri(), vi.getProjectId(), vi.getResProjPath(), vi.getRepositoryType(),
        vi.getRepositoryProperties(), vi.getScPath(), vi.getBranch(), vi.getAnalysisType(), vi.getLineHash(),
        vi.getRuleHash(), vi.getMessage(), vi.getSeverity(), iOrder ) );
    }
    return result;
  }

  /**
   * Calculates the UUID of a violation.
   * 
   * @param iOrder the number of equal violations before this one in the file
   */
  public static String calculateViolationUuid( String sAnalyzerName, String sRuleId, String sRuleCategory,
    int ruleSeverity, String sUri, String sProjectId, String sResProjPath, String sRepositoryType,
    Map<String, String> repositoryProperties, String sScPath, String sBranch, String sAnalysisType, String sLineHash,
    String sRuleHash, String sMessage, int severity, int iOrder )
  {
    // The UUID is a hash of three hashes. A change to the rule, the resource or the violation data
    // each gives a new UUID.
    return UuidUtil.getUuid( new String[] {
      calculateCanonicalRuleUuid( sAnalyzerName, sRuleId, sRuleCategory, ruleSeverity ),
      calculateCanonicalResourceUuid( sUri, sProjectId, sResProjPath, sRepositoryType, repositoryProperties, sScPath,
        sBranch ),
      calculateViolationServerHash( sAnalysisType, sLineHash, sRuleHash, sMessage, severity, iOrder ) } );
  }

  /**
   * Calculates the UUID of a violation without its branch and source control data.
   * 
   * @param sServerHash the hash from {@link #calculateViolationServerHash}
   */
  public static String calculateUnbranchedViolationUuid( String sAnalyzerName, String sRuleId, String sRuleCategory,
    int ruleSeverity, String sUri, String sProjectId, String sResProjPath, String sServerHash )
  {
    // The resource hash leaves out repository type, properties, path and branch. The same
    // violation on different branches therefore gets the same value here when its server hash
    // matches.
    return UuidUtil.getUuid( new String[] {
      calculateCanonicalRuleUuid( sAnalyzerName, sRuleId, sRuleCategory, ruleSeverity ),
      calculateCanonicalResourceUuid( sUri, sProjectId, sResProjPath, null, null, null, null ),
      sServerHash } );
  }

  /**
   * Calculates the hash of the data of a violation that does not depend on its rule and
   * resource.
   */
  public static String calculateViolationServerHash( String sAnalysisType, String sLineHash, String sRuleHash,
    String sMessage, int severity, int iOrder )
  {
    // The order is what keeps equal violations in one file apart.
    return UuidUtil.getUuid( new String[] {
      sAnalysisType, sLineHash, sRuleHash, sMessage, String.valueOf( severity ), String.valueOf( iOrder ) } );
  }

  /**
   * Calculates the UUID of a rule.
   */
  public static String calculateCanonicalRuleUuid( String sAnalyzerName, String sRuleId, String sRuleCategory,
    int ruleSeverity )
  {
    // The rule severity is part of the rule UUID, so changing it changes the UUID of every
    // violation of that rule.
    return UuidUtil.getUuid( new String[] { sAnalyzerName, sRuleId, sRuleCategory, String.valueOf( ruleSeverity ) } );
  }

  /**
   * Calculates the UUID of a resource; the repository properties count in their iteration order,
   * so callers pass them sorted.
   */
  public static String calculateCanonicalResourceUuid( String sUri, String sProjectId, String sResProjPath,
    String sRepositoryType, Map<String, String> repositoryProperties, String sScPath, String sBranch )
  {
    List<String> parts = new ArrayList<String>();
    parts.add( sUri );
    parts.add( sProjectId );
    parts.add( sResProjPath );
    parts.add( sRepositoryType );
    // A null map adds no parts, the same as an empty map.
    if( repositoryProperties != null ) {
      for( Map.Entry<String, String> entry : repositoryProperties.entrySet() ) {
        parts.add( entry.getKey() );
        parts.add( entry.getValue() );
      }
    }
    parts.add( sScPath );
    parts.add( sBranch );
    return UuidUtil.getUuid( parts.toArray( new String[parts.size()] ) );
  }

}
