/*
 * Fetches server-side metadata for violations carrying a generated "uuid" attribute. getMetadata
 * keys violations by that id and sends the ids in chunks of at most 1000 as a JSON POST to the API
 * endpoint. Each returned entity is mapped back to its violation. Its optional priority, due date,
 * classification and suppression (reason, author, date) become a ViolationMetadata, with absent
 * fields left null. JSON errors surface as IOException.
 */
package com.ellelia.xtest.results.internal.metadata;

import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.results.api.IViolation;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOExceptionWithCause;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XRestMetadataClient extends XRestAuthorizedClient
{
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
   * Upper bound on ids per request.
   */
  public static final int MAX_CHUNK_SIZE = 1000;

  protected XRestMetadataClient( URI endpointURI, IDtpPreferences prefs )
  {
    super( endpointURI, prefs );
  }

  /**
   * Violations without a uuid are skipped. A repeated id keeps only the last violation, since put
   * overwrites. For example, 2500 ids produce requests of 1000, 1000 and 500. Results follow the
   * server's entity order within each chunk.
   */
  public List<ViolationMetadata> getMetadata( List<IViolation> violations )
  throws IOException
  {
    List<ViolationMetadata> result = new ArrayList<ViolationMetadata>();
    Map<String, IViolation> violationsById = new HashMap<String, IViolation>();
    for( IViolation violation : violations ) {
      String sId = getViolationId( violation );
      if( sId == null ) {
        continue;
      }
      violationsById.put( sId, violation );
      // Sends a full chunk immediately, then clears the map so the next chunk starts empty.
      if( violationsById.size() >= MAX_CHUNK_SIZE ) {
        getMetadata( violationsById, result );
        violationsById.clear();
      }
    }
    if( !violationsById.isEmpty() ) {
      getMetadata( violationsById, result );
    }
    return result;
  }

  /**
   * Appends to the caller's list rather than returning a new one.
   */
  private void getMetadata( Map<String, IViolation> violationsById, List<ViolationMetadata> result )
    throws IOException
  {
    if( violationsById.isEmpty() ) {
      return;
    }
    try {
      JSONArray array = queryMetadatas( violationsById.keySet() );
      int length = array.length();
      for( int i = 0; i < length; i++ ) {
        JSONObject jsonInfo = array.getJSONObject( i );

        String sId = jsonInfo.getString( ID_ATTR );
        // An id in the response that was not part of this chunk yields a null violation, and the
        // metadata is still added.
        IViolation violation = violationsById.get( sId );

        // A missing "id" or "metadata" makes getString or getJSONObject throw JSONException, which
        // is converted below.
        JSONObject jsonMetadata = jsonInfo.getJSONObject( METADATA_ATTR );
        String sPriorityId = null;
        if( jsonMetadata.has( PRIORITY_ATTR ) ) {
          sPriorityId = jsonMetadata.getString( PRIORITY_ATTR );
        }
        String sDueDate = null;
        if( jsonMetadata.has( DUE_DATE_ATTR ) ) {
          sDueDate = jsonMetadata.getString( DUE_DATE_ATTR );
        }
        String sClassification = null;
        if( jsonMetadata.has( CLASSIFICATION_ATTR ) ) {
          sClassification = jsonMetadata.getString( CLASSIFICATION_ATTR );
        }
        Suppression suppression = null;
        if( jsonMetadata.has( SUPPRESSION_ATTR ) ) {
          JSONObject jsonSuppression = jsonMetadata.getJSONObject( SUPPRESSION_ATTR );
          String sReason = null;
          if( jsonSuppression.has( REASON_ATTR ) ) {
            sReason = jsonSuppression.getString( REASON_ATTR );
          }
          String sAuthor = null;
          if( jsonSuppression.has( AUTHOR_ATTR ) ) {
            sAuthor = jsonSuppression.getString( AUTHOR_ATTR );
          }
          String sDate = null;
          if( jsonSuppression.has( DATE_ATTR ) ) {
            sDate = jsonSuppression.getString( DATE_ATTR );
          }
          suppression = new Suppression( sReason, sAuthor, sDate );
        }

        ViolationMetadata metadata = new ViolationMetadata( violation, sPriorityId, sDueDate, sClassification, suppression );
        result.add( metadata );
      }
    }
    catch( JSONException e ) {
      // Entities parsed before the failure remain in result.
      throw new IOExceptionWithCause( e );
    }
  }

  /**
   * Posts {"ids": [...]} to _apiURI and expects the response body to hold an "entities" array. The
   * method is protected, so subclasses can override the query.
   */
  protected JSONArray queryMetadatas( Set<String> violationIds )
  throws JSONException, IOException
  {
    Logger.getLogger().info( "Query metadata from DTP. Size=" + violationIds.size() );

    JSONObject query = new JSONObject();
    query.put( IDS_ATTR, (Object)violationIds );
    ResponseContent response = postPayload( _apiURI, query.toString(), ContentTypes.APPLICATION_JSON );
    JSONObject jsonResult = new JSONObject( response.asString() );
    return jsonResult.getJSONArray( ENTITIES_ATTR );
  }

  private static String getViolationId( IViolation violation )
  {
    return violation.getAttribute( MetadataUtil.UUID_ATTR );
  }

  /**
   * Immutable result record; any of priority, due date, classification or suppression may be null.
   */
  public static class ViolationMetadata
  {
    private final IViolation _violation;
    private final String _sPriority;
    private final String _sClassification;
    private final String _sDueDate;
    private final Suppression _suppression;

    ViolationMetadata( IViolation violation, String sPriority, String sDueDate, String sClassification,
                       Suppression suppression )
    {
      _violation = violation;
      _sPriority = sPriority;
      _sDueDate = sDueDate;
      _sClassification = sClassification;
      _suppression = suppression;
    }

    IViolation getViolation()
    {
      return _violation;
    }

    String getPriority()
    {
      return _sPriority;
    }

    String getDueDate()
    {
      return _sDueDate;
    }

    String getClassification()
    {
      return _sClassification;
    }

    Suppression getSuppression()
    {
      return _suppression;
    }
  }

  /**
   * Suppression details; each field is null when the server omitted it.
   */
  public static class Suppression
  {
    private final String _sReason;
    private final String _sAuthor;
    private final String _sDate;

    Suppression( String sReason, String sAuthor, String sDate )
    {
      _sReason = sReason;
      _sAuthor = sAuthor;
      _sDate = sDate;
    }

    String getReason()
    {
      return _sReason;
    }

    String getAuthor()
    {
      return _sAuthor;
    }

    String getDate()
    {
      return _sDate;
    }
  }
}
