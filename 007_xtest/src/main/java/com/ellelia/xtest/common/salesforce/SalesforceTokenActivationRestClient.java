/*
 * Sends a license status request to an HTTPS licenses endpoint and turns the JSON reply into a
 * SalesforceTokenActivationResponse. getStatus drives the flow. It makes a fresh nonce, builds the
 * request JSON from the request's products, email, guid and machine id plus the nonce and the JVM
 * default language, posts it through the one SalesforceRestClient built in the constructor, and
 * parses the reply. A reply yields licenses only when it echoes the same nonce. An empty reply, an
 * unparsable reply or a reply carrying a message yields a response holding a message instead.
 */
package com.ellelia.xtest.common.salesforce;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Class manages communication with salesforce rest service responsible for providing status of salesforce licenses product
 */
public final class SalesforceTokenActivationRestClient {

  /**
   * Handed to the rest client as its connection timeout in milliseconds, while READ_TIMEOUT_MILIS
   * becomes its socket (read) timeout.
   */
  private static final int CONNECT_TIMEOUT_MILIS  = 250000;  // 4min 10sec
  private static final int READ_TIMEOUT_MILIS     = 60000;   // 1min

  private static final String NL_HTTPS            = "https";
  private static final String NL_PATH             = "/sf/v1/licenses";
  private static final String NL_PRODUCTS         = "products";
  private static final String NL_EMAIL            = "email";
  private static final String NL_GUID             = "guid";
  private static final String NL_MACHINE_ID       = "machineId";
  private static final String NL_NONCE            = "nonce";
  private static final String NL_MESSAGE          = "message";
  private static final String NL_LOCALE           = "locale";
  /**
   * Keys used on both sides of the exchange: NAME and VERSION label each product sent, and NAME
   * and KEY are read from each entry of the LICENSES array in the reply.
   */
  public static final String LICENSES             = "licenses";
  public static final String NAME                 = "name";
  public static final String KEY                  = "key";
  public static final String VERSION              = "version";

  private SalesforceRestClient restClient;

  public SalesforceTokenActivationRestClient(String host, int port) {
    createRestClient(host, port);
  }

  private void createRestClient(String host, int port) {
    restClient = new SalesforceRestClient(NL_HTTPS, host, port, NL_PATH);
    restClient.setConnectionTimeout(CONNECT_TIMEOUT_MILIS);
    restClient.setSocketTimeout(READ_TIMEOUT_MILIS);
  }

  /**
   * A null request gives null, not an error response. Each call makes its own nonce, so a reply
   * passes only when it echoes the nonce of that same call.
   */
  public SalesforceTokenActivationResponse getStatus(SalesforceTokenActivationRequest requestPayload) {
    if (requestPayload == null)
      return null;

    String nonce = generateNonce();
    String payload = preparePayload(requestPayload, nonce);
    String response = restClient.post(payload);

    return toSalesForceTokenActivationResponse(response, nonce);
  }

  private String preparePayload(SalesforceTokenActivationRequest request, String nonce) {

    // Only the language part of the default locale is sent, e.g. "en" when the default locale is
    // en_US.
    String locale = Locale.getDefault().getLanguage();
    JSONObject json = toJson(request, nonce, locale);

    return json.toString();
  }

  /**
   * A random UUID string, different on each call, that the server has to send back unchanged in
   * its "nonce" field.
   */
  public String generateNonce() {
    return UUID.randomUUID().toString();
  }

  private JSONObject toJson(SalesforceTokenActivationRequest payload, String nonce, String locale) {

    JSONObject json = new JSONObject();
    Set<BasicProductInfo> products = payload.getProducts();

    JSONArray productsJson = new JSONArray();

    // The products array follows the iteration order of the set returned by getProducts.
    for (BasicProductInfo product : products) {
      JSONObject productJson = new JSONObject();

      productJson.put(NAME, product.getName());
      productJson.put(VERSION, product.getVersion());
      productsJson.put(productJson);
    }

    json.put(NL_PRODUCTS, productsJson);
    json.put(NL_EMAIL, payload.getEmail());
    json.put(NL_GUID, payload.getGuid());
    json.put(NL_MACHINE_ID, payload.getMachineId());
    json.put(NL_NONCE, nonce);
    json.put(NL_LOCALE, locale);

    return json;
  }

  private SalesforceTokenActivationResponse toSalesForceTokenActivationResponse(String response, String requestNonce) {
    // An empty reply, as UString.isEmpty judges it, gets the same error token as a nonce mismatch.
    if (UString.isEmpty(response)) {
      return new SalesforceTokenActivationResponse(Messages.SalesforceNonceErrorToken);
    }

    List<LicenseInfo> licenses = new ArrayList<LicenseInfo>();
    try {
      JSONObject jsonResponse = new JSONObject(response);
      // A "message" field takes precedence: its text becomes the response before the nonce is even
      // looked at.
      if (jsonResponse.has(NL_MESSAGE)) {
        return new SalesforceTokenActivationResponse(jsonResponse.getString(NL_MESSAGE));
      }
      String responseNonce = jsonResponse.getString(NL_NONCE);
      // requestNonce cannot be null here because getStatus always passes the value from
      // generateNonce.
      if (!requestNonce.equals(responseNonce)) {
        return new SalesforceTokenActivationResponse(Messages.SalesforceNonceErrorToken);
      }
      JSONArray jsonLicenses = jsonResponse.getJSONArray(LICENSES);
      for (int index = 0; index < jsonLicenses.length(); index++) {
        LicenseInfo license = toLicense(jsonLicenses.getJSONObject(index));
        licenses.add(license);
      }
    }
    catch (JSONException e) {
      // Any JSONException raised while parsing the text or reading a field, including inside
      // toLicense, gives the error token and discards the licenses gathered so far.
      return new SalesforceTokenActivationResponse(Messages.SalesforceNonceErrorToken);
    }
    // An empty licenses array gives a response with an empty list, not an error.
    return new SalesforceTokenActivationResponse(licenses);
  }

  /**
   * Only name and key are read from each license entry; a version in the reply is ignored.
   */
  private LicenseInfo toLicense(JSONObject jsonObject) {
    String name = jsonObject.getString(NAME);
    String key = jsonObject.getString(KEY);
    return new LicenseInfo(name, key);
  }
}
