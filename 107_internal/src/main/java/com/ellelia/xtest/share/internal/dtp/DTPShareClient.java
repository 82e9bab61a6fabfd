package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.URIBuilder;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.ShareAttributes;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the project-specific and global Share service of DTP.
 */
public class DTPShareClient 
extends XRestAuthorizedClient {
  
  //------------------------------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------------------------------
  
  private static final String GLOBAL_PROJECT_PATH = "global";    //$NON-NLS-1$
  private static final String NAMED_PROJECT_PATH  = "projects";  //$NON-NLS-1$
  private static final String SHARE_STATUS_MESSAGE = "message";  //$NON-NLS-1$
  private static final String SHARE_STATUS         = "status";   //$NON-NLS-1$
  private static final String PARAM_METADATA       = "data";     //$NON-NLS-1$
  private static final String ENTRY_NAME           = "name";     //$NON-NLS-1$
  private static final String ENTRY_TYPE           = "type";     //$NON-NLS-1$
  private static final String ENTRY_TIMESTAMP      = "timestamp";//$NON-NLS-1$
  private static final String ENTRY_PROPERTIES     = "properties";//$NON-NLS-1$
  
  /**
   * Types of metadata that the Share service supports - populates 'data' parameter of the metadata
   * request to the Share service.
   */
  private static enum MetadataTypes {
    metadata,
    children,
    properties,
    isEditable,
    status
  }
  
  /** 
   * Constructor creating an implementation of Share accessing remote resources using a specific
   * endpoint URI.
   *  
   * @param endpointURI {@link URI} of the Share-supporting DTP platform.
   * @param context {@link IParasoftServiceContext} for authorized access to the DTP platform.
   * @param prefs {@link IDtpPreferences} of this client.
   */
  DTPShareClient(URI endpointURI, IParasoftServiceContext context, IDtpPreferences prefs)  {
    super(endpointURI, context, prefs);
  }

  /**
   * Save content to a remote file with the specified path.
   *
   * @param   sProject  project identifier
   * @param   sPath     path to the file without the file name (directory path)
   * @param   sName     base file name
   * @param   ab        data to write to the file
   *
   * @throws  IOException if any failures occur when uploading the file or upon a not
   *          successful REST response
   */
  public void put( String sProject, String sPath, String sName, byte[] ab )
  throws IOException
  {
    URI uri = getProjectEndpointURI(sProject, sPath, sName);
    putBytes(uri, ab);
  }

  /**
   * Obtain remote file contents stored on the DTP platform Share.
   * 
   * @param sProject project identifier
   * @param sPath path to the file without the file name (directory path)
   * @param sName base file name
   * 
   * @return byte array of the file contents
   * @throws IOException if an error occurs communicating with the platform
   */
  public byte[] get(String sProject, String sPath, String sName)
  throws IOException
  {
    URI uri = getProjectEndpointURI(sProject, sPath, sName);
    return getBytes(uri);
  }
 
  /**
   * Remove a file or a directory at the specified path and with the specified name under
   * the path.
   * 
   * @param sProject project identifier
   * @param sPath path to the file or directory without the file name (directory path)
   * @param sName file or directory base name
   * 
   * @throws IOException if an error occurs communicating with the platform
   */
  public void delete(String sProject, String sPath, String sName)
  throws IOException
  {
    URI uri = getProjectEndpointURI(sProject, sPath, sName);
    delete(uri);
  }
  
  /**
   * List the entries of the remote directory at the specified path.
   * 
   * @param sProject project identifier
   * @param sPath path to the directory
   * 
   * @return list of entries with non-empty names
   * 
   * @throws URISyntaxException if specified path cannot be resolved as a URI
   * @throws IOException if an error occurs performing the request
   * @throws JSONException if the response cannot be parsed
   */
  public List<DTPShareEntry> list(String sProject, String sPath)
  throws IOException, URISyntaxException, JSONException
  {
    JSONObject metadata = getMetadata(sProject, sPath, null, MetadataTypes.children);
    // The children array is read under the same key as the requested metadata type.
    JSONArray listing = metadata.getJSONArray(MetadataTypes.children.name());
    if(listing == null) {
      Logger.getLogger().info("No children metadata for " + sProject + ", " + sPath);
      return Collections.emptyList();
    }
    List<DTPShareEntry> result = new ArrayList<DTPShareEntry>();
    for(int i = 0, length = listing.length(); i < length; ++i) {
      JSONObject entryObject = listing.getJSONObject(i);
      String sName = entryObject.getString(ENTRY_NAME);
      // Entries with empty names are skipped; the type of a skipped entry is never read.
      if(!UString.isEmpty(sName)) {
        String sType = entryObject.getString(ENTRY_TYPE);
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown type, and
        // that exception is not among the JSON, IO or URI errors that callers catch.
        result.add(new DTPShareEntry(sName, DTPShareEntry.EntryTypes.valueOf(sType)));
      }
    }
    return result;
  }
  
  /**
   * Evaluate whether the file or directory at the specified path is editable.
   * 
   * @param sProject project identifier
   * @param sPath path to the file or directory
   * 
   * @return {@code true} if the path file or directory can be edited, false otherwise
   * 
   * @throws URISyntaxException if specified path cannot be resolved as a URI
   * @throws IOException if an error occurs performing the request
   * @throws JSONException if the response cannot be parsed
   */
  public boolean editable(String sProject, String sPath)
  throws URISyntaxException, IOException, JSONException
  {
    JSONObject metadata = getMetadata(sProject, sPath, null, MetadataTypes.isEditable);
    // The flag is read under the key that matches the requested type name "isEditable".
    return metadata.getBoolean(MetadataTypes.isEditable.name());
  }
  
  /** 
   * Get attributes of a remote file or directory on the Share platform.
   * 
   * @param sProject project identifier
   * @param sPath path to the file without the file name (directory path)
   * @param sEntryName base file name
   * 
   * @return {@link ShareAttributes} with the timestamp and type of the entry
   * 
   * @throws URISyntaxException if specified path cannot be resolved as a URI
   * @throws IOException if an error occurs performing the request
   * @throws JSONException if the response cannot be parsed
   */
  public ShareAttributes attributes(String sProject, String sPath, String sEntryName)
  throws URISyntaxException, IOException, JSONException
  {
    ShareAttributes result = new ShareAttributes();
    JSONObject metadata = getMetadata(sProject, sPath, sEntryName, MetadataTypes.metadata);
    // The timestamp is copied as it stands from the JSON long, with no unit conversion.
    result.timestamp = metadata.getLong(ENTRY_TIMESTAMP);
    result.type = toType(metadata.getString(ENTRY_TYPE));
    return result;
  }

  /**
   * Retrieves the properties from the directory with specified path.
   * 
   * @param sProject project identifier
   * @param sPath path to the file or directory without the file name (directory path)
   * 
   * @throws URISyntaxException if specified path cannot be resolved as a URI
   * @throws IOException if an error occurs performing the request
   * @throws JSONException if the response cannot be parsed
   */
  public Properties properties(String sProject, String sPath)
  throws URISyntaxException, IOException, JSONException
  {
    JSONObject metadata = getMetadata(sProject, sPath, null, MetadataTypes.properties);
    JSONObject props = metadata.getJSONObject(ENTRY_PROPERTIES);
    if(props == null) {
      return null;
    }
    Properties result = new Properties();
    // Every property value is read as a string, so the resulting Properties holds only string keys
    // and values.
    for(Iterator<?> keys = props.keys(); keys.hasNext(); ) {
      String sKey = (String)keys.next();
      result.setProperty(sKey, props.getString(sKey));
    }
    return result;
  }
  
  //------------------------------------------------------------------------------------------------

  /** 
   * Get the status of the Share service for the specified project name.
   * */
  public DTPShareStatus status(String sProject)
  throws URISyntaxException, JSONException, IOException
  {
    DTPShareStatus result = new DTPShareStatus();
    JSONObject metadata = getMetadata(sProject, null, null, MetadataTypes.status);
    // An unknown status string makes valueOf throw IllegalArgumentException.
    result.status = toStatus(metadata.getString(SHARE_STATUS));
    // The message is optional; when absent, sMessage keeps whatever default DTPShareStatus gives
    // it.
    if(metadata.has(SHARE_STATUS_MESSAGE)) {
      result.sMessage = metadata.getString(SHARE_STATUS_MESSAGE);
    }
    return result;
  }
  
  //------------------------------------------------------------------------------------------------
  
  /**
   * Processes a JSON error content returned from the server and returns its message element.
   * 
   * @param sJsonErrorResponse String JSON content is defined and must have the status object
   * 
   * @return errorResponse String with the message to report or null if the status is not an error
   *         or the error response content cannot be processed
   */
  static String readErrorMessage(String sJsonErrorResponse) {
    // Returns null for unparsable or non-error content, so callers can fall back to a generic
    // exception.
    try {
      JSONObject response = new JSONObject(sJsonErrorResponse);
      String sStatus = response.getString(SHARE_STATUS);
      if(!DTPShareStatus.Statuses.Error.name().equals(sStatus)) {
        Logger.getLogger().infoTrace("Not an error status from json error response: " + sJsonErrorResponse);
        return null;
      }
      return response.getString(SHARE_STATUS_MESSAGE);
    } catch(JSONException e) {
      Logger.getLogger().error(e);
    }
    return null;
  }
  
  /** Returns the endpoint URI for a global path or a general project path depending on whether a 
   * project identifier is empty or not.
   *  
   * @param  sProject  defines the project identifier if defined or empty indicating a global
   *         path
   * @param  asSubPath additional sub-path of the endpoint
   * 
   * @return {@link URI} 
   */
  private URI getProjectEndpointURI( String sProject, String... asSubPath )
  {
    // prepare the complete path including the project or globals resources
    List<String> segments = new ArrayList<String>();
    // A blank project (whitespace only) is treated the same as an empty one and selects the global
    // path.
    if(UString.isEmptyTrimmed(sProject)) {
      segments.add(GLOBAL_PROJECT_PATH);
    } else {
      segments.add(NAMED_PROJECT_PATH);
      segments.add(sProject);
    }
    // A null sub-path or name, as used by deletePath and by metadata requests, is added to the
    // segments list as a null segment; how it is handled is left to getEndpointURI.
    segments.addAll(Arrays.asList(asSubPath));
    String[] asCompleteSubPath = segments.toArray(new String[segments.size()]);
    return getEndpointURI(asCompleteSubPath);
  }
  
  /** 
   * Converts Share entry type to {@link ShareAttributes} object type. Assumes the input exists so
   * no boundary error checking is performed.
   * 
   */
  private static ShareAttributes.ObjectType toType(String sType) {
    // Throws IllegalArgumentException when the service returns a type name that is not one of the
    // enum constants.
    return ShareAttributes.ObjectType.valueOf(sType);
  }
  
  /** 
   * Converts Share status to {@link DTPShareStatus} status value. Assumes the input exists so
   * no boundary error checking is performed.
   * 
   */
  private static DTPShareStatus.Statuses toStatus(String sStatus) {
    return DTPShareStatus.Statuses.valueOf(sStatus);
  }
  
  /**
   * Obtain JSON metadata describing a Share entry path and provided metadata types 
   * description.
   * 
   * @param sProject String projectID
   * @param sPath path to the entry
   * @param sName entry name
   * @param type requested metadata type
   * 
   * @return JSON content returned directly by the service
   * 
   * @throws URISyntaxException {@link URISyntaxException} is specified subpath is incorrect
   * @throws IOException if an error occurs performing the request
   * @throws JSONException {@link JSONException} is the content of the stream cannot be parsed as JSON
   */
  private JSONObject getMetadata( String sProject, String sPath, String sName, MetadataTypes type )
  throws URISyntaxException, IOException, JSONException
  {
    // Example: project "p1", path "a/b", type children gives projects/p1/a/b with query
    // data=children.
    URIBuilder builder = new URIBuilder(getProjectEndpointURI(sProject, sPath, sName));
    URI uri = builder.addParameter(PARAM_METADATA, type.name()).build();
    // get the metadata response as JSON
    String sResponse = getString(uri);
    return new JSONObject(sResponse);
  }
  
  //------------------------------------------------------------------------------------------------
  // Client Creation
  //------------------------------------------------------------------------------------------------
  
  /**
   * Creates a Share client for the DTP from the specified registry and authorized client context.
   * 
   * @param  dtpRegistry {@link IDtpServiceRegistry} of services used by the DTP registry for all DTP-
   *         accessing services and the Share one included
   * @param  context {@link IParasoftServiceContext} authorized context
   * 
   * @return DTPShareClient {@link DTPShareClient} for accessing the Share functionality of the DTP
   *          implementing the specified {@link IDtpServiceRegistry}
   *          
   * @throws DtpException {@link DtpException} if the resources service URI cannot be retrieved from the
   *         specified registry
   */
  public static DTPShareClient createFor(IDtpServiceRegistry dtpRegistry, IParasoftServiceContext context)
  throws DtpException
  {
    // The Share client is pinned to version "v1.6" of the "resources" service.
    URI uri = dtpRegistry.getServiceURI( "resources", "v1.6"); //$NON-NLS-1$ //$NON-NLS-2$
    if(uri == null) {
      throw new DtpException("Resources service not present - cannot create share client.");
    }
    IDtpPreferences prefs = dtpRegistry.getPreferences();
    DTPShareClient result = new DTPShareClient(uri, context, prefs);
    return result;
  }

  
}
