/*
 * Works out which local source files still need publishing to DTP by asking a DTP service, found
 * in the service registry as existingLocalSourceCopy, which of their DTP names it already holds.
 * create builds the provider around an authorized REST client. getNewSources collects the distinct
 * DTP names and posts them as one JSON request through queryNames. It then keeps only the inputs
 * that the reply does not mark as existing. The result keeps input order and duplicates, because
 * the name set is used only to build the request body.
 */
package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.ExplainedDtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOExceptionWithCause;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XRestExistingSourcesProvider {
  private final InternalXRestClient _client;
  private static final String SOURCES_KEY = "sources";

  /**
   * Its overrides only delegate to super; redeclaring these protected methods in this package lets
   * the enclosing provider call them on its client.
   */
  static class InternalXRestClient extends XRestAuthorizedClient {

    public InternalXRestClient (URI endpointURI, IParasoftServiceContext context, IDtpPreferences prefs) {
      super(endpointURI, context, prefs);
    }

    @Override
    protected ResponseContent postPayload (URI endpointUri, String sPayload, ContentTypes contentType ) throws IOException {
      return super.postPayload(endpointUri, sPayload, contentType);
    }

    /**
     * Returns the endpoint URI, optionally extended with a custom sub-path if one is given.
     */
    @Override
    protected URI getEndpointURI (String... asSubPath) {
      return super.getEndpointURI(asSubPath);
    }
    
  }

  XRestExistingSourcesProvider(InternalXRestClient client) {
    _client = client;
  }

  /**
   * Calls the varargs overload with no sub-path, so requests go to the service URI taken from the
   * registry.
   */
  URI getEndpointURI () {
    return _client.getEndpointURI();
  }
  
  /**
   * Returns the input list itself when it is empty, without contacting the server. Otherwise only
   * sources the server did not report with isExist true are kept. For inputs A, B and C with a
   * reply of A true, B false and no entry for C, the result is B and C, in input order.
   */
  List<SourceInfo> getNewSources(List<SourceInfo> input) throws IOException {
    if(input.isEmpty()) {
      return input;
    }
    
    List<SourceInfo> result = new ArrayList<>();
    for (DtpSourceInfo localSourceInfo : querySources(input)) {
      if(!localSourceInfo.exists()) {
        result.add(localSourceInfo.getInfo());
      }
    }
    
    
    return result;
  }
  
  
  /**
   * Returns null when no registry service is found, but throws ExplainedDtpException when the
   * registry has no existingLocalSourceCopy URI, so callers must handle both outcomes.
   */
  static XRestExistingSourcesProvider create (IParasoftServiceContext context) throws DtpException{
    Logger.getLogger().info("Getting IDtpServiceRegistry");
    
    IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    if (registry == null) {
      Logger.getLogger().warn("Unable to find IDtpServiceRegistry service");
      return null;
    }
    
    URI serviceURI = registry.getServiceURI("existingLocalSourceCopy");
    if (serviceURI == null) {
      Logger.getLogger().warn("No existing sources service URI available, cannot check for already published sources on DTP");
      String sMessage = NLS.getFormatted(com.ellelia.xtest.reports.publish.Messages.EXISTING_SOURCES_SERVICE_NOT_PRESENT, "existingLocalSourceCopy");
      throw new ExplainedDtpException(sMessage);
    }
    
    IDtpPreferences prefs = registry.getPreferences();
    InternalXRestClient client = new InternalXRestClient(serviceURI, context, prefs);
    return new XRestExistingSourcesProvider(client);
  }
  
  private List<DtpSourceInfo> querySources(List<SourceInfo> input) throws IOException {
    
    // A duplicated DTP name is sent once, and the reply is matched back to every input carrying
    // that name.
    Set<String> items = new HashSet<>();
    for (SourceInfo info : input) {
      items.add(info.getDtpName());
    }
    
    try {
      JSONArray array = queryNames(items);
      int length = array.length();
      List<DtpSourceInfo> result = new ArrayList<>(length);

      // If the reply lists a name more than once, the last entry wins.
      Map<String, Boolean> dtpFileStatusMap = new HashMap<>();
      for (int i = 0; i < length; i++) {
        JSONObject jsonInfo = array.getJSONObject(i);

        // A reply entry without source or isExist raises JSONException, which the catch below
        // rethrows as an IOException.
        String sDtpName = jsonInfo.getString("source");
        boolean bExists = jsonInfo.getBoolean("isExist");

        dtpFileStatusMap.put(sDtpName, bExists);
      }
      
      for (SourceInfo sourceInfo : input) {
        // A name absent from the reply counts as not on DTP, so its source is treated as new.
        Boolean bDTPContainsFile = false;
        if(dtpFileStatusMap.containsKey(sourceInfo.getDtpName())) {
          bDTPContainsFile = dtpFileStatusMap.get(sourceInfo.getDtpName());
        }
        // Only sources missing on DTP are added, each marked as not existing; existing ones are
        // dropped here rather than carried with a true flag.
        if(!bDTPContainsFile) {
          result.add(new DtpSourceInfo(sourceInfo, false));
        }
      }

      return result;
    } catch (JSONException e) {
      throw new IOExceptionWithCause(e);
    }
  }
  
  /**
   * Sends a JSON object holding the names under the sources key and expects the reply object to
   * hold an array under the same key; a reply without it throws JSONException.
   */
  private JSONArray queryNames(Set<String> dtpNames) throws JSONException, IOException {
    JSONObject query = new JSONObject();
    query.put(SOURCES_KEY, (Object) dtpNames);

    URI endpointURI = getEndpointURI();
    ResponseContent response = _client.postPayload(endpointURI, query.toString(), ContentTypes.APPLICATION_JSON);
    JSONObject jsonResult = new JSONObject(response.asString());
    return jsonResult.getJSONArray(SOURCES_KEY);
  }
  
  /**
   * Pairs an input source with whether DTP reported it as existing.
   */
  private final static class DtpSourceInfo {
    private final SourceInfo _info;
    private final boolean _bExists;

    private DtpSourceInfo(SourceInfo info, boolean bExists) {
      _info = info;
      _bExists = bExists;
    }

    private SourceInfo getInfo() {
      return _info;
    }

    private boolean exists() {
      return _bExists;
    }

  }
  
  
}
