/*
 * Sends files to the DTP data collector service as authorized multipart HTTP posts, either one
 * file (zipped in memory first by default) or many files packed into in-memory zip batches. Each
 * public entry point first gets a client from createClient, which looks up the "dataCollectorV2"
 * URI in the service registry, writes a console notice and adds a project parameter when the
 * config asks for one. If no client can be made, the caller gets an empty result. The nested
 * client does one post per call, records failures into the PublishResult it is given, and keeps
 * the last response so the single-file path can read its "message" field. Counts, bytes, messages,
 * exceptions and elapsed time all build up in one PublishResult per public call.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.dtp.IDtpPublisherService;
import com.ellelia.xtest.common.api.dtp.IFileInfo;
import com.ellelia.xtest.common.api.dtp.IPublishResult;
import com.ellelia.xtest.common.api.dtp.PublisherConfig;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.MultipartEntryBuilder;
import com.ellelia.xtest.common.httpclient.ResponseContent;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.TimeFormat;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Publishes files to DTP using data collector service.
 */
public class DtpFilePublisher implements IDtpPublisherService {

  /**
   * Used to reach the console and the DTP service registry, and handed to every client this class
   * creates.
   */
  private final IParasoftServiceContext _context;
  /**
   * Key passed to ConsoleUtil.writeMessageOnce by both failure paths of createClient, so a missing
   * URI and a DtpException share one key.
   */
  private static final String SHOWN_NO_COLLECTOR_MSG = "file_publisher_no_data_collector_msg";

  /**
   * JSON field read from the server's response body by getResponseMessage.
   */
  private static final String RESPONSE_MESSAGE = "message";

  /**
   * Creates new object
   * @param context the service context
   */
  public DtpFilePublisher( IParasoftServiceContext context ) {
    _context = context;
  }

  /**
   * Publish as a single file.
   */
  @Override
  public IPublishResult publish( IFileInfo fileInfo, PublisherConfig config ) {
    // Passes publishZipped as true, so the file is zipped in memory under its DTP name before
    // upload.
    return publish( fileInfo, config, true );
  }

  /**
   * @param fileInfo
   * @param config
   * @param publishZipped <code>true</code> if the file should be published as a zip archive. If <code>false</code> the
   * file will be published as it is now.
   * @return {@link IPublishResult}
   */
  public IPublishResult publish( IFileInfo fileInfo, PublisherConfig config, boolean publishZipped ) {
    // Returned as it is when no client can be made, so in that case it has no count and no time
    // set.
    PublishResult result = new PublishResult();
    IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
    long startTime = System.currentTimeMillis();
    // Null when the registry is missing, the collector URI is missing or a DtpException is raised;
    // the early return skips the timing below.
    XRestPublisherClient client = createClient( config, console );
    if (client == null) {
      return result;
    }
    try {
      byte[] zipFileContent = null;
      File file = null;
      if (publishZipped) {
        // The whole file is zipped into a byte array and file stays null, so the client sends
        // these bytes as a zip part.
        zipFileContent = ZipUtils.toZipByteArray( fileInfo.getDtpName(), fileInfo.getFile() );
      }
      else {
        // zipFileContent stays null, so the client streams this File as an octet-stream part.
        file = fileInfo.getFile();
      }
      // A false return means the client has already recorded the exception, so nothing more is
      // added here.
      if (client.publish( fileInfo.getDtpName(), zipFileContent, file, config.getPublishParameters(), result )) {
        result.addCount( 1 );
        // Uses the response kept from the post that just succeeded; the message is null if the
        // body is not JSON with a "message" field.
        String responseMessage = getResponseMessage( client.getResponse() );
        result.addMessage( responseMessage );
        // Bytes are counted only for zipped uploads; a raw file upload adds none.
        if (zipFileContent != null) {
          result.addBytes( zipFileContent.length );
        }
      }
    }
    catch (Throwable thr) {
      // Catches zip and read failures raised before the post; the elapsed time is still set below.
      result.addException( thr );
      Logger.getLogger().error( thr.getMessage() );
    }

    long endTime = System.currentTimeMillis();

    // The time covers client creation, zipping and upload.
    result.setTime( endTime - startTime );
    return result;
  }

  /**
   * Publishes the files as zip archives, each containing at most the given number of files.
   * @param files
   * @param batchName
   * @param batchSize
   * @param config
   * @return {@link IPublishResult}
   */
  @Override
  public IPublishResult publishZipped( Iterable<IFileInfo> files, String batchName, int batchSize,
                                       PublisherConfig config ) {
    // One result gathers the outcome of every batch.
    PublishResult result = new PublishResult();
    IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
    long startTime = System.currentTimeMillis();
    XRestPublisherClient client = createClient( config, console );
    if (client == null) {
      return result;
    }
    // Reused for every batch and cleared after each flush. Example: 5 files with batchSize 2 post
    // batches of 2, 2 and then 1 after the loop. With batchSize 0 or less, every file is flushed
    // on its own.
    List<IFileInfo> batch = new ArrayList<IFileInfo>();
    files.forEach( fileInfo -> {
      batch.add( fileInfo );
      if (batch.size() >= batchSize) {
        // Every batch is posted under the same batchName.
        publish( batch, batchName, config, client, result );
        batch.clear();
      }
    } );
    // Flushes the last, partly filled batch.
    if (!batch.isEmpty()) {
      publish( batch, batchName, config, client, result );
    }
    long endTime = System.currentTimeMillis();
    result.setTime( endTime - startTime );
    StringBuilder sbTime = new StringBuilder();
    TimeFormat.appendTime( result.getTime(), sbTime, true, 0 );
    return result;
  }

  /**
   * Parses the response body as JSON and returns its "message" string; returns null when there is
   * no response or a JSONException is raised, which is logged.
   */
  private String getResponseMessage( ResponseContent response ) {
    if (response == null) {
      return null;
    }
    String value = null;
    try {
      JSONObject jsonResponse = new JSONObject( response.asString() );
      value = jsonResponse.getString( RESPONSE_MESSAGE );
    }
    catch (JSONException je) {
      Logger.getLogger().error( "Cannot get response message.", je );
    }
    return value;
  }

  /**
   * Writes each existing file as one zip entry named by its DTP name into a single in-memory
   * archive, then posts it. The count added on success is the number of entries written, not the
   * number of files given.
   */
  private void publish( List<IFileInfo> files, String batchName, PublisherConfig config,
                        XRestPublisherClient client, PublishResult stat ) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ZipOutputStream zipOut = new ZipOutputStream( baos );
    int count = 0;
    for (IFileInfo info : files) {
      try {
        File file = info.getFile();
        // Missing or non-regular files are skipped with a warning; they are neither counted nor
        // recorded as exceptions.
        if (!file.isFile()) {
          Logger.getLogger().warn( "File doesn't exists: " + file.getAbsolutePath() );
          continue;
        }
        // Each file is loaded fully into memory before it is written to the archive.
        byte[] fileContent = IOUtils.toByteArray( file );

        ZipEntry entry = new ZipEntry( info.getDtpName() );
        zipOut.putNextEntry( entry );
        zipOut.write( fileContent );
        zipOut.closeEntry();
        count++;
      }
      catch (Throwable thr) {
        // A failure affects only this file; the loop goes on with the next one.
        stat.addException( thr );
        Logger.getLogger().error( thr.getMessage() );
      }
    }
    // Closing finishes the zip stream before its bytes are read; bytes read earlier would not form
    // a complete archive.
    IOUtils.close( zipOut );
    byte[] byteArray = baos.toByteArray();
    // The post is skipped only when the stream produced no bytes at all.
    if (byteArray.length <= 0) {
      return;
    }
    // File is null because the archive is sent as bytes; the count and bytes are added only when
    // the post succeeds.
    if (client.publish( batchName, byteArray, null, config.getPublishParameters(), stat )) {
      stat.addCount( count );
      stat.addBytes( byteArray.length );
    }
  }

  /**
   * Returns a ready client, or null after logging (and, when the URI is missing or a DtpException
   * is raised, a one-time console message).
   */
  private XRestPublisherClient createClient( PublisherConfig config, IConsole console ) {
    Logger.getLogger().info( "Getting IDtpServiceRegistry" );
    IDtpServiceRegistry registry = ServiceUtil.getService( IDtpServiceRegistry.class, _context );
    if (registry == null) {
      Logger.getLogger().warn( "Unable to find IDtpServiceRegistry service" );
      return null;
    }
    try {
      URI serviceURI = registry.getServiceURI( "dataCollectorV2" );

      if (serviceURI == null) {
        Logger.getLogger().warn( "No dataCollectorV2 service URI available, cannot publish content to DTP" );
        String sMessage = NLS.getFormatted( Messages.PUBLISHING_FAIL_NO_SERVICE, "dataCollectorV2" );
        ConsoleUtil.writeMessageOnce( _context, sMessage, MessageSeverity.LOW, SHOWN_NO_COLLECTOR_MSG );
        return null;
      }
      Logger.getLogger().info( "Getting URI for dataCollectorV2" );
      Logger.getLogger().info( "        received URI:" + serviceURI );

      IDtpPreferences prefs = registry.getPreferences();

      String serverSpec = prefs.getServerUrl();
      String project = prefs.getProject();
      // An empty project falls back to the default name, used both in the console message and as
      // the request parameter.
      project = UString.isEmpty( project ) ? Messages.DEFAULT_PROJECT_NAME : project;

      // The console line names the project only when the config publishes per project.
      String sMessage = config.publishForProject()
        ? NLS.getFormatted( Messages.PUBLISHING_TO_DTP_FOR_PROJECT, serverSpec, project )
        : NLS.getFormatted( Messages.PUBLISHING_TO_DTP, serverSpec );
      console.writeln( sMessage );

      Logger.getLogger().info(
                               "XRestPublisherClient created successfully. Authorizing for user: " +
                                 prefs.getUser() );
      XRestPublisherClient publisher = new XRestPublisherClient( serviceURI, _context, prefs );
      if (config.publishForProject()) {
        // Added only for per-project publishing, under the same name shown in the console message.
        publisher.addMandatoryParam( "project", project );
      }
      return publisher;
    }
    catch (DtpException dtpe) {
      // DtpException from the registry calls leads to the same one-time message as a missing URI.
      Logger.getLogger().warn( dtpe );
      String sMessage = NLS.getFormatted( Messages.PUBLISHING_FAIL_NO_SERVICE, "dataCollectorV2" );
      ConsoleUtil.writeMessageOnce( _context, sMessage, MessageSeverity.LOW, SHOWN_NO_COLLECTOR_MSG );
    }
    return null;
  }

  /**
   * Authorized REST client that uploads one multipart body per publish call and keeps the last
   * response.
   */
  private static class XRestPublisherClient extends XRestAuthorizedClient {

    /**
     * Set only when postMultipart returns; a failed post leaves the earlier value in place.
     */
    private ResponseContent _response;

    public XRestPublisherClient( URI endpointURI,
                                 IParasoftServiceContext context, IDtpPreferences prefs ) {
      super( endpointURI, context, prefs );
    }

    /**
     * Builds a "file" part from the bytes when they are given, otherwise from the File, adds each
     * parameter as a text part, and posts to the API URI. Returns true only when the post
     * completes without an exception; every failure is recorded in stats and gives false.
     */
    boolean publish( String fileName, byte[] zipFileContent, File file, Properties params, PublishResult stats ) {
      long start = System.currentTimeMillis();
      try {
        Logger.getLogger().info( "Publishing file: " + fileName );
        MultipartEntryBuilder builder = MultipartEntryBuilder.create();
        if (zipFileContent != null) {
          builder.addBinaryBody( "file", zipFileContent, ContentTypes.ZIP_CONTENT_TYPE, fileName );
        }
        else {
          builder.addBinaryBody( "file", file, ContentTypes.APPLICATION_OCTET_STREAM, fileName );
        }

        // Parameters may be null, and then only the file part is sent.
        if (params != null) {
          params.forEach( ( key, value ) -> {
            // Keys and values are cast to String; a ClassCastException from any other type is
            // caught by the general catch below and gives false.
            builder.addTextBody( (String)key, (String)value );
          } );
        }

        _response = postMultipart( _apiURI, builder );
      }
      catch (TimeoutException toe) {
        stats.addException( toe );

        // The message reports the configured operation timeout.
        String sMessage = NLS.getFormatted( Messages.TIMEOUT_WAS_EXCEEDED, getOperationTimeout() );
        stats.addMessage( sMessage );

        Logger.getLogger().error( toe );

        return false;
      }
      catch (ResponseWithContentException rce) {
        stats.addException( rce );

        // The message comes from the server's error content, is added only when present, and this
        // path writes nothing to the log.
        String sMessage = getMessage( rce );
        if (sMessage != null) {
          stats.addMessage( sMessage );
        }
        return false;
      }
      catch (Exception exc) {
        stats.addException( exc );
        Logger.getLogger().error( exc );
        return false;
      }
      finally {
        // Runs on every path, so the duration is logged for failed posts too.
        long end = System.currentTimeMillis();
        Logger.getLogger().info( "Publishing file ended, total time :" + (end - start) + " [ms]" );
      }

      return true;
    }

    ResponseContent getResponse() {
      return _response;
    }
  }
}
