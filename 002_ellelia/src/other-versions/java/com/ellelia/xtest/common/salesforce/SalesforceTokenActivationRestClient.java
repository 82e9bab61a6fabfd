/*
 * Sends a license status request as JSON over HTTPS and turns the reply into a response object.
 * getStatus creates a random nonce and builds the JSON body from the request fields, the nonce and
 * the default-locale language. It posts the body through the rest client set up in the
 * constructor, then parses the reply. A license list is returned only when the reply has no
 * message field and echoes the same nonce; otherwise an error response is built.
 */
package com.ellelia.xtest.common.salesforce;

import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST client to the Salesforce token activation API. Requests are sent using HTTPS.
 */
public final class SalesforceTokenActivationRestClient {

  /**
   * The connect timeout is 250000 ms (250 s), while the read timeout below is 30000 ms (30 s).
   */
  private static final int CONNECT_TIMEOUT_MILIS = 250000;
  private static final int READ_TIMEOUT_MILIS = 30000;
  private static final String HTTPS_PROTOCOL = "https";
  private static final String API_PATH = "/sf/v1/licenses";


  private static final String PRODUCTS_KEY = "products";
  private static final String EMAIL_KEY = "email";
  private static final String GUID_KEY = "guid";
  private static final String MACHINE_ID_KEY = "machineId";
  private static final String NONCE_KEY = "nonce";
  private static final String MESSAGE_KEY = "message";
  private static final String LOCALE_KEY = "locale";
  public static final String LICENSES = "licenses";
  public static final String NAME = "name";
  public static final String KEY = "key";

  private SalesforceRestClient restClient;

  public SalesforceTokenActivationRestClient(String host, int port) {
    createRestClient(host, port);
  }

  private void createRestClient(String host, int port) {
    restClient = new SalesforceRestClient(HTTPS_PROTOCOL, host, port, API_PATH);
    restClient.setConnectionTimeout(CONNECT_TIMEOUT_MILIS);
    restClient.setSocketTimeout(READ_TIMEOUT_MILIS);
  }

  /**
   * A null request returns null without sending anything.
   */
  public SalesforceTokenActivationResponse getStatus(SalesforceTokenActivationRequest requestPayload) {
    if (null == requestPayload){
      return null;
    }

    // A fresh nonce is made for each call and handed to the parser, so a reply is only accepted if
    // it matches this request.
    String nonce = generateNonce();
    String payload = preparePayload(requestPayload, nonce);
    String response = restClient.post(payload);

    return toSalesForceTokenActivationResponse(response, nonce);
  }

  private String preparePayload(SalesforceTokenActivationRequest request, String nonce) {
    // Only the language code of the JVM default locale is sent, for example "en" for en_US.
    String locale = Locale.getDefault().getLanguage();
    JSONObject json = toJson(request, nonce, locale);
    return json.toString();
  }

  public String generateNonce() {
    return UUID.randomUUID().toString();
  }

  private JSONObject toJson(SalesforceTokenActivationRequest payload, String nonce, String locale){
    JSONObject json = new JSONObject();
    Set<BasicProductInfo> products = payload.getProducts();
    // The cast selects the put(String, Object) overload instead of the Collection overload.
    json.put(PRODUCTS_KEY, (Object) products);
    json.put(EMAIL_KEY, payload.getEmail());
    json.put(GUID_KEY, payload.getGuid());
    json.put(MACHINE_ID_KEY, payload.getMachineId());
    json.put(NONCE_KEY, nonce);
    json.put(LOCALE_KEY, locale);
    return json;
  }

  private SalesforceTokenActivationResponse toSalesForceTokenActivationResponse(String response, String requestNonce) {
    // A null or empty reply is reported with the same nonce error token as a mismatch.
    if (UString.isEmpty(response)){
      return new SalesforceTokenActivationResponse(Messages.SalesforceNonceErrorToken);
    }

    List<LicenseInfo> licenses = new ArrayList<>();
    try {
      JSONObject jsonResponse = new JSONObject(response);
      // A server message takes priority and becomes the error text, even if licenses are also
      // present.
      if (jsonResponse.has(MESSAGE_KEY)){
        return new SalesforceTokenActivationResponse(jsonResponse.getString(MESSAGE_KEY));
      }

      // getString throws JSONException when the nonce is absent, which is handled by the catch
      // below.
      String responseNonce = jsonResponse.getString(NONCE_KEY);
      if (!requestNonce.equals(responseNonce)){
        return new SalesforceTokenActivationResponse(Messages.SalesforceNonceErrorToken);
      }

      JSONArray jsonLicenses = jsonResponse.getJSONArray(LICENSES);
      for (int index = 0; index < jsonLicenses.length(); index ++){
        LicenseInfo license = toLicense(jsonLicenses.getJSONObject(index));
        licenses.add(license);
      }
    } catch(JSONException e){
        // Malformed JSON or a missing or mistyped field all map to the nonce error, and the partly
        // filled license list is discarded.
        return new SalesforceTokenActivationResponse(Messages.SalesforceNonceErrorToken);
    }

    return new SalesforceTokenActivationResponse(licenses);
  }

  /**
   * Both name and key must be present as strings; otherwise a JSONException propagates to the
   * caller's catch.
   */
  private LicenseInfo toLicense(JSONObject jsonObject){
        String name = jsonObject.getString(NAME);
        String key = jsonObject.getString(KEY);
        return new LicenseInfo(name, key);
  }
}
