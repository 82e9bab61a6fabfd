package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.containers.TwoString;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gets visible priorities list from DTP registry. Returned list does not contain DO NOT SHOW priority. 
 */
public final class XRestPrioritiesClient extends XRestAuthorizedClient {

   public static final String[] VISIBLE_PRIORITIES = new String[]{ "CRITICAL", "HIGH", "MEDIUM", "LOW" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
   public static final String DONT_SHOW = "DO NOT SHOW"; //$NON-NLS-1$
   private static final String NOT_DEFINED = "NOT DEFINED"; //$NON-NLS-1$
   private static final String ID_ATTR = "id"; //$NON-NLS-1$
   private static final String NAME_ATTR = "name"; //$NON-NLS-1$
   private static final String PRIORITIES_ATTR = "priorities"; //$NON-NLS-1$

   /**
    * Synchronized map shared by all instances and keyed by endpoint URI; the synchronized methods
    * lock only one instance, so two clients for the same URI may both load it.
    */
   private static final Map<URI, CachedIdNameMap> _PRIORITIES = Collections.synchronizedMap(new HashMap<URI, CachedIdNameMap>());

   /**
    * Constructor.
    * 
    * @param priorityURI uri to DTP endpoint. URI cannot be <code>null</code>.
    * @param prefs DTP connections settings.
    */
   private XRestPrioritiesClient( URI priorityURI, IDtpPreferences prefs ) {
      super(priorityURI, prefs);
   }

   /**
    * Factory method creates and initialize RestPrioritiesClient if a priorities service URI is available.
    * 
    * @param registry Dtp registry client.
    * @return {@link XRestPrioritiesClient} or <code>null</code> if no priorities service URI is available.
    * @throws DtpException if the service URI cannot be retrieved from the registry.
    */
   public static XRestPrioritiesClient create( IDtpServiceRegistry registry ) throws DtpException {
      URI serviceURI = registry.getServiceURI("priorities", "v1.9"); //$NON-NLS-1$
      // An empty path is treated the same as having no service.
      if (serviceURI == null || "".equals(serviceURI.getPath())) {
         Logger.getLogger().warn("No priorities service URI available."); //$NON-NLS-1$
         return null;
      }
      return new XRestPrioritiesClient(serviceURI, registry.getPreferences());
   }

   public synchronized void resetCache() {
      URI endpointURI = getEndpointURI();
      _PRIORITIES.remove(endpointURI);
   }

   /**
    * Reads map of Priority IDs and Priority names from DTP.
    * 
    *  @return Map of priority information where key is Priority ID, and value is Priority Name. 
    * @throws DtpException - for any failures in reading or parsing JSON messages.
    */
   public synchronized Map<Integer, String> getPriorities() throws DtpException {
      URI endpointURI = getEndpointURI();
      CachedIdNameMap cache = _PRIORITIES.get(endpointURI);
      if (cache != null) {
         return cache.getMap();
      }
      // The map is put into the shared cache only after the whole response parses, so a failure
      // leaves nothing cached and the next call tries again.
      cache = new CachedIdNameMap();

      String text;
      try {
         Logger.getLogger().info("Loading priorities from DTP..."); //$NON-NLS-1$
         text = getString(endpointURI);
         JSONObject result = new JSONObject(text);
         JSONArray prioritiesArray = result.getJSONArray(PRIORITIES_ATTR);
         int prioritiessLength = prioritiesArray.length();
         for (int i = 0; i < prioritiessLength; i++) {
            JSONObject priority = prioritiesArray.getJSONObject(i);
            int id = priority.getInt(ID_ATTR);
            String sName = priority.getString(NAME_ATTR);
            cache.put(id, sName);
         }
         String sMsg = MessageFormat.format("Loaded {0} priorities.", cache.size()); //$NON-NLS-1$
         Logger.getLogger().info(sMsg);
         _PRIORITIES.put(endpointURI, cache);
      }
      catch (JSONException jsone) {
         throw new DtpException(jsone);
      }
      catch (IOException ioe) {
         throw new DtpException(ioe);
      }
      return cache.getMap();
   }

   /**
    * Gets list of visible priorities that should be displayed by clients. 
    * Filters out DO NOT SHOW priority.
    * 
    * @return list of {@link TwoString} where the first value is the priority id and the second is its name
    * @throws DtpException if cannot get map of priorities.
    */
   public List<TwoString> getVisiblePriorities() throws DtpException {
      Map<Integer, String> priorities = getPriorities();
      List<TwoString> result = new ArrayList<TwoString>();
      Set<String> visiblePriorities = new HashSet<String>();
      visiblePriorities.addAll(Arrays.asList(VISIBLE_PRIORITIES));
      for (Map.Entry<Integer, String> entry : priorities.entrySet()) {
         TwoString item = new TwoString(entry.getKey().toString(), entry.getValue());
         String sName = entry.getValue();
         if (sName != null && visiblePriorities.contains(sName.toUpperCase()) == true) {
            result.add(item);
         }
      }
      return result;
   }

   private static Map<String, String> PRIORITY_LABELS_MAP = null;
   /**
    * Lookup ignores case; unknown names come back unchanged, as in "Custom" giving "Custom". A
    * null name throws NullPointerException. The lazy map set-up is unsynchronized.
    */
   public static String getPriorityLabel( String sPriorityName ) {
      if (PRIORITY_LABELS_MAP == null) {
         PRIORITY_LABELS_MAP = new HashMap<String, String>();
         PRIORITY_LABELS_MAP.put("CRITICAL", Messages.CRITICAL_PRIORITY); //$NON-NLS-1$
         PRIORITY_LABELS_MAP.put("HIGH", Messages.HIGH_PRIORITY); //$NON-NLS-1$
         PRIORITY_LABELS_MAP.put("MEDIUM", Messages.MEDIUM_PRIORITY); //$NON-NLS-1$
         PRIORITY_LABELS_MAP.put("LOW", Messages.LOW_PRIORITY); //$NON-NLS-1$
         PRIORITY_LABELS_MAP.put(NOT_DEFINED, Messages.NOT_DEFINED_PRIORITY);
         PRIORITY_LABELS_MAP.put(DONT_SHOW, Messages.DONT_SHOW_PRIORITY);
      }
      String sLabel = PRIORITY_LABELS_MAP.get(sPriorityName.toUpperCase());
      return sLabel == null ? sPriorityName : sLabel;
   }
}
