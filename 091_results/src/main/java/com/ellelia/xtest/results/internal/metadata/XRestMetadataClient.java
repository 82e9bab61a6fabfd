/*
 * Fetches violation metadata (priority, due date, classification and suppression) from a REST
 * endpoint, keyed by the UUIDs that UuidUtil stores on violations. The public getMetadata collects
 * ids from each violation, preferring the per-rule list and falling back to the single UUID. It
 * sends them in chunks of at most MAX_CHUNK_SIZE distinct ids. queryMetadatas posts each chunk,
 * and each returned entity becomes one ViolationMetadata per matching violation, or a
 * RuleViolationMetadata when the id came with a rule id.
 */
package com.ellelia.xtest.results.internal.metadata;

import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.results.api.IViolation;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class XRestMetadataClient extends XRestAuthorizedClient {

  private static final String ID_ATTR = "id";
  private static final String METADATA_ATTR = "metadata";
  private static final String PRIORITY_ATTR = "priority";
  private static final String DUE_DATE_ATTR = "dueDate";
  private static final String CLASSIFICATION_ATTR = "classification";
  private static final String IDS_ATTR = "ids";
  private static final String ENTITIES_ATTR = "entities";
  private static final String SUPPRESSION_ATTR = "suppression";
  private static final String REASON_ATTR = "reason";
  private static final String AUTHOR_ATTR = "author";
  private static final String DATE_ATTR = "date";
  /**
   * Upper bound on distinct ids sent in one request.
   */
  public static final int MAX_CHUNK_SIZE = 1000;

  protected XRestMetadataClient(URI endpointURI,
                                IDtpPreferences prefs) {
    super(endpointURI, prefs);
  }

  /**
   * A violation's ids are never split across two requests: the chunk is flushed first when adding
   * them all could pass the limit. With 998 ids held and a violation bringing 3, the 998 are sent
   * and the 3 start a new chunk. Ids already in the map count too, so chunks can end below the
   * limit. Violations with no id of either kind are skipped.
   */
  public List<ViolationMetadata> getMetadata(List<IViolation> violations) throws IOException {
    List<ViolationMetadata> result = new ArrayList<ViolationMetadata>();
    Map<String, List<IViolation>> violationsById = new HashMap<String, List<IViolation>>();
    Map<String, String> violationIdToRuleId = new HashMap<String, String>();
    for (IViolation violation : violations) {
      Map<String, String> ids = getRuleViolationIds(violation);
      if (!ids.isEmpty()) {
        if (violationsById.size() + ids.size() > MAX_CHUNK_SIZE) {
          getMetadata(violationsById, violationIdToRuleId, result);
          violationsById.clear();
          violationIdToRuleId.clear();
        }
        for (Entry<String, String> entry : ids.entrySet()) {
          String ruleId = entry.getKey();
          String id = entry.getValue();
          List<IViolation> violationsWithIdOrEqId = violationsById.get(id);
          // Only the first violation to bring an id records its rule id; later violations with
          // that id are just added to its list.
          if (violationsWithIdOrEqId == null) {
            violationsWithIdOrEqId = new ArrayList<IViolation>();
            violationsById.put(id, violationsWithIdOrEqId);
            violationIdToRuleId.put(id, ruleId);
          }
          violationsWithIdOrEqId.add(violation);
        }
      } else {
        // Without the all-uuids attribute the single UUID is used and no rule id is recorded, so
        // the response yields plain ViolationMetadata for it.
        String id = getViolationId(violation);
        if (id != null) {
          if (violationsById.size() >= MAX_CHUNK_SIZE) {
            getMetadata(violationsById, violationIdToRuleId, result);
            violationsById.clear();
            violationIdToRuleId.clear();
          }
          List<IViolation> violationsWithIdOrEqId = violationsById.get(id);
          if (violationsWithIdOrEqId == null) {
            violationsWithIdOrEqId = new ArrayList<IViolation>();
            violationsById.put(id, violationsWithIdOrEqId);
          }
          violationsWithIdOrEqId.add(violation);
        }
      }
    }
    if (!violationsById.isEmpty()) {
      getMetadata(violationsById, violationIdToRuleId, result);
    }
    return result;
  }

  /**
   * For each returned entity, reads its id and optional metadata fields, then emits one metadata
   * object for every violation stored under that id. JSON errors are rethrown as IOException, so
   * callers handle a single exception type.
   */
  private void getMetadata(Map<String, List<IViolation>> violationsById,
                           Map<String, String> violationIdToRuleId,
                           List<ViolationMetadata> result) throws IOException {
    if (violationsById.isEmpty()) {
      return;
    }
    try {
      JSONArray array = queryMetadatas(violationsById.keySet());
      int length = array.length();
      for (int i = 0; i < length; ++i) {
        JSONObject jsonInfo = array.getJSONObject(i);
        String sId = jsonInfo.getString(ID_ATTR);
        JSONObject jsonMetadata = jsonInfo.getJSONObject(METADATA_ATTR);
        // Absent fields stay null rather than failing the parse.
        String sPriorityId = null;
        if (jsonMetadata.has(PRIORITY_ATTR)) {
          sPriorityId = jsonMetadata.getString(PRIORITY_ATTR);
        }
        String sDueDate = null;
        if (jsonMetadata.has(DUE_DATE_ATTR)) {
          sDueDate = jsonMetadata.getString(DUE_DATE_ATTR);
        }
        String sClassification = null;
        if (jsonMetadata.has(CLASSIFICATION_ATTR)) {
          sClassification = jsonMetadata.getString(CLASSIFICATION_ATTR);
        }
        // A suppression object is built whenever the key is present, even if its reason, author
        // and date are all missing.
        Suppression suppression = null;
        if (jsonMetadata.has(SUPPRESSION_ATTR)) {
          JSONObject jsonSuppression = jsonMetadata.getJSONObject(SUPPRESSION_ATTR);
          String sReason = null;
          if (jsonSuppression.has(REASON_ATTR)) {
            sReason = jsonSuppression.getString(REASON_ATTR);
          }
          String sAuthor = null;
          if (jsonSuppression.has(AUTHOR_ATTR)) {
            sAuthor = jsonSuppression.getString(AUTHOR_ATTR);
          }
          String sDate = null;
          if (jsonSuppression.has(DATE_ATTR)) {
            sDate = jsonSuppression.getString(DATE_ATTR);
          }
          suppression = new Suppression(sReason, sAuthor, sDate);
        }
        List<IViolation> violations = violationsById.get(sId);
        String ruleId = violationIdToRuleId.get(sId);
        for (IViolation violation : violations) {
          ViolationMetadata metadata;
          // A recorded rule id means the id came from the per-rule list.
          if (ruleId != null) {
            metadata = new RuleViolationMetadata(violation, ruleId, sId, sPriorityId, sDueDate, sClassification, suppression);
          } else {
            metadata = new ViolationMetadata(violation, sId, sPriorityId, sDueDate, sClassification, suppression);
          }
          result.add(metadata);
        }
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /**
   * Posts {"ids": [...]} as JSON to the API URI and returns the reply's "entities" array; being
   * protected, it can be replaced by a subclass.
   */
  protected JSONArray queryMetadatas(Set<String> violationIds) throws JSONException, IOException {
    Logger.getLogger().info("Query metadata from DTP. Size=" + violationIds.size());
    JSONObject query = new JSONObject();
    query.put(IDS_ATTR, violationIds);
    ResponseContent response = postPayload(_apiURI, query.toString(), ContentTypes.APPLICATION_JSON);
    JSONObject jsonResult = new JSONObject(response.asString());
    return jsonResult.getJSONArray(ENTITIES_ATTR);
  }

  /**
   * This method and getIdsAttributeName choose which violation attributes hold the ids; a subclass
   * can override them to read, for example, the unbranched UUID attributes.
   */
  protected String getIdAttributeName() {
    return UuidUtil.UUID_ATTR;
  }

  protected String getIdsAttributeName() {
    return UuidUtil.ALL_UUIDS_ATTR;
  }

  /**
   * Inverts UuidUtil.concatenateUuids by splitting on commas and then at the last colon, so
   * "A-1:u1,B-2:u2" gives {A-1=u1, B-2=u2}. Entries without a colon are dropped, a repeated rule
   * id keeps its last UUID, and a missing attribute gives an empty map.
   */
  private Map<String, String> getRuleViolationIds(IViolation violation) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    String uuids = violation.getAttribute(getIdsAttributeName());
    if (uuids != null) {
      for (String ruleIdWithViolId : uuids.split(",")) {
        int separatorPos = ruleIdWithViolId.lastIndexOf(':');
        if (separatorPos >= 0) {
          result.put(ruleIdWithViolId.substring(0, separatorPos), ruleIdWithViolId.substring(separatorPos + 1));
        }
      }
    }
    return result;
  }

  private String getViolationId(IViolation violation) {
    return violation.getAttribute(getIdAttributeName());
  }

  /**
   * Metadata returned for one violation under one id; fields absent from the response are null.
   */
  public static class ViolationMetadata {

    private final IViolation _violation;
    private final String _sId;
    private final String _sPriority;
    private final String _sClassification;
    private final String _sDueDate;
    private final Suppression _suppression;

    public ViolationMetadata(IViolation violation,
                             String sId,
                             String sPriority,
                             String sDueDate,
                             String sClassification,
                             Suppression suppression) {
      _violation = violation;
      _sId = sId;
      _sPriority = sPriority;
      _sDueDate = sDueDate;
      _sClassification = sClassification;
      _suppression = suppression;
    }

    IViolation getViolation() {
      return _violation;
    }

    String getId() {
      return _sId;
    }

    String getPriority() {
      return _sPriority;
    }

    String getDueDate() {
      return _sDueDate;
    }

    String getClassification() {
      return _sClassification;
    }

    Suppression getSuppression() {
      return _suppression;
    }
  }

  /**
   * Adds the rule id the id was recorded under, which tells apart the entries of a violation that
   * carries ids for several equivalent rules.
   */
  public static class RuleViolationMetadata extends ViolationMetadata {

    private final String _ruleId;

    public RuleViolationMetadata(IViolation violation,
                                 String ruleId,
                                 String sId,
                                 String sPriority,
                                 String sDueDate,
                                 String sClassification,
                                 Suppression suppression) {
      super(violation, sId, sPriority, sDueDate, sClassification, suppression);
      _ruleId = ruleId;
    }

    String getRuleId() {
      return _ruleId;
    }
  }

  /**
   * Suppression details from the response; any of the three fields may be null.
   */
  public static class Suppression {

    private final String _sReason;
    private final String _sAuthor;
    private final String _sDate;

    Suppression(String sReason, String sAuthor, String sDate) {
      _sReason = sReason;
      _sAuthor = sAuthor;
      _sDate = sDate;
    }

    String getReason() {
      return _sReason;
    }

    String getAuthor() {
      return _sAuthor;
    }

    String getDate() {
      return _sDate;
    }
  }
}
