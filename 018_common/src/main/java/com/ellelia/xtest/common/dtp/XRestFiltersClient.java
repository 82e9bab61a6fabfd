package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.text.UString;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * XRestFiltersClient gets list of result filters from DTP server.
 */
public final class XRestFiltersClient extends XRestAuthorizedClient {

   /**
    * Filters are cached per full URI, including the project parameter, and shared by all
    * instances; the shared map itself is synchronized.
    */
   private final static Map<URI, Map<Integer, DtpFilter>> FILTERS = Collections.synchronizedMap(new HashMap<URI, Map<Integer, DtpFilter>>());
   private final IDtpPreferences _prefs;

   /**
    * Constructor.
    * 
    * @param root uri to the filters service. URI cannot be <code>null</code>.
    * @param prefs DTP connections settings.
     */
   private XRestFiltersClient( URI root, IDtpPreferences prefs ) {
      super(root, prefs);
      _prefs = prefs;
   }

   /**
    * Factory method to create {@link XRestFiltersClient} object.<b>
    * 
    * @param registry Registry client. 
    * @return XRestFiltersClient created XRestFiltersClient object or <code>null</code> if no filters service URI is 
     *         available.
    */
   public static XRestFiltersClient create( IDtpServiceRegistry registry ) throws DtpException {
      URI serviceURI = registry.getServiceURI("filters", "v1.9"); //$NON-NLS-1$
      if (serviceURI == null) {
         Logger.getLogger().warn("No filters service URI available, cannot import results from DTP"); //$NON-NLS-1$
         return null;
      }
      return new XRestFiltersClient(serviceURI, registry.getPreferences());
   }

   /**
    * The project name is added only when it is non-empty, so each project gets its own cache key.
    * If the URI cannot be built, the bare endpoint URI is used, which is then also the cache key.
    */
   URI getFiltersURI() {
      URIBuilder uriBuilder = getEndpointBuilder();
      String projectName = _prefs.getProject();
      if (!UString.isEmpty(projectName)) {
         uriBuilder.addParameter(PROJECT_NAME_PARAM, projectName);
      }
      try {
         return uriBuilder.build();
      }
      catch (URISyntaxException e) {
         Logger.getLogger().error(e);
         return this.getEndpointURI();
      }
   }

   /**
    * Clears only the entry for the current project's URI; other projects stay cached.
    */
   public synchronized void resetCache() {
      URI endpointURI = getFiltersURI();
      FILTERS.remove(endpointURI);
   }

   /**
    * Gets available filters.
    * 
    * @return Map of filters where key is filter ID and value is the filter.
    * @throws DtpException if the filters cannot be loaded
    */
   public synchronized Map<Integer, DtpFilter> getFilters() throws DtpException {
      URI endpointURI = getFiltersURI();
      Map<Integer, DtpFilter> cache = FILTERS.get(endpointURI);
      if (cache != null) {
         return cache;
      }
      try {
         Logger.getLogger().info("Loading filters from DTP..."); //$NON-NLS-1$
         String filtersJSON = getString(endpointURI);
         cache = getFiltersFromJSON(filtersJSON);
         FILTERS.put(endpointURI, cache);
         Logger.getLogger().info("Loaded " + cache.size() + " filters."); //$NON-NLS-1$ //$NON-NLS-2$

         return cache;
      }
      catch (JSONException ex) {
         throw new DtpException(ex);
      }
      catch (IOException ex) {
         throw new DtpException(ex);
      }
   }

   /**
    * Never throws on bad JSON: it logs and returns whatever filters were parsed before the
    * failure, which may be an empty map. A duplicate id keeps the last filter.
    */
   public static Map<Integer, DtpFilter> getFiltersFromJSON( String filtersJSON ) {
      Map<Integer, DtpFilter> cache = new HashMap<Integer, DtpFilter>();
      try {
         JSONArray filtersArray = new JSONArray(filtersJSON);
         int filtersLength = filtersArray.length();
         for (int i = 0; i < filtersLength; i++) {
            JSONObject filter = filtersArray.getJSONObject(i);
            int id = filter.getInt(ID_ATTR);
            String sName = filter.getString(NAME_ATTR);
            boolean isDefaultForProject = filter.getBoolean(IS_DEFAULT_FOR_PROJECT);
            DtpFilter oFilter = new DtpFilter(sName, isDefaultForProject);
            cache.put(id, oFilter);
         }
         return cache;
      }
      catch (JSONException ex) {
         Logger.getLogger().warn("Unable to parse filters", ex); //$NON-NLS-1$
      }
      return cache;
   }

   /**
    * Returns the key of the first entry marked default in HashMap order, so with several defaults
    * the choice is not defined; returns -1 when none is marked.
    */
   public int getDefaultFilterId() throws DtpException {
      Map<Integer, DtpFilter> filters = getFilters();
      Iterator<Map.Entry<Integer, DtpFilter>> iterator = filters.entrySet().iterator();
      Map.Entry<Integer, DtpFilter> entry;
      do {
         if (!iterator.hasNext()) {
            return -1;
         }
         entry = iterator.next();
      }
      while (!entry.getValue().getIsDefaultForProject());

      return entry.getKey();
   }

   private static final String ID_ATTR = "id";
   private static final String NAME_ATTR = "name";
   private static final String PROJECT_NAME_PARAM = "projectName";
   private static final String IS_DEFAULT_FOR_PROJECT = "isDefaultForProject";
}
