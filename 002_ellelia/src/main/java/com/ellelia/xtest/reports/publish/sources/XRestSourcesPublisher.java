/*
 * Uploads local source files to DTP's data collector service in batches. create looks up the
 * dataCollectorV2 URI in the service registry and returns null when it can't, writing a once-only
 * console message when the URI is missing or the lookup fails. publishSources splits the list into
 * batches of at most the threshold size. publish zips each batch in memory, skipping controlled
 * and missing files, and the inner client sends it as one multipart request. Failures are recorded
 * on the shared PublishStats instead of being thrown, and counts and bytes are added only for
 * batches the server accepted.
 */
package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.MultipartEntryBuilder;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.text.TimeFormat;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 
 * Publisher for source codes using the DTP data collector REST API.
 */
public final class XRestSourcesPublisher {

  private final XRestSourcesPublisherClient _client;
  
  /**
   * Largest number of sources per request; starts at FILES_BATCH_COUNT and can be changed through
   * setPublishThreshold.
   */
  private int _threshold = FILES_BATCH_COUNT;//default: 200 files per request
  private final static int FILES_BATCH_COUNT = 200;//default: 200 files per request

  private final static String FILE_NAME = "sources.zip";/* NON-NLS */
  
  /**
   * Both failure paths in create pass this key to writeMessageOnce, so they share one once-only
   * console message.
   */
  private final static String DATA_COLLECTOR_NOT_PRESENT_MSG = "data_collector_not_present_msg";/* NON-NLS */
  
  private XRestSourcesPublisher (XRestSourcesPublisherClient client) {
    _client = client;
  }
  
  /**
   * Creates Source Publisher. Can return NULL when there is no access to the data collector service.
   */
  public static XRestSourcesPublisher create(IParasoftServiceContext context) {
    Logger.getLogger().info("Getting IDtpServiceRegistry");
    
    IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    if (registry == null) {
      Logger.getLogger().warn("Unable to find IDtpServiceRegistry service");
      return null;
    }
    
    URI serviceURI;
    try{
      serviceURI = registry.getServiceURI("dataCollectorV2");
      if (serviceURI == null) {
        Logger.getLogger().warn("No datacollector service URI available, cannot publish sources to DTP");
        String sMessage = NLS.getFormatted(com.ellelia.xtest.reports.publish.Messages.PUBLISHING_SOURCES_FAIL_NO_SERVICE,"dataCollector");
        ConsoleUtil.writeMessageOnce(context, sMessage, MessageSeverity.HIGH, DATA_COLLECTOR_NOT_PRESENT_MSG);
        return null;
      }

      IDtpPreferences prefs = registry.getPreferences();
      XRestSourcesPublisherClient client = new XRestSourcesPublisherClient(serviceURI, context, prefs);
      return new XRestSourcesPublisher(client);
    } catch(DtpException e){
      Logger.getLogger().warn(e);
      String sMessage = NLS.getFormatted(com.ellelia.xtest.reports.publish.Messages.PUBLISHING_SOURCES_FAIL_NO_SERVICE,"dataCollector");
      ConsoleUtil.writeMessageOnce(context, sMessage, MessageSeverity.HIGH, DATA_COLLECTOR_NOT_PRESENT_MSG);
      return null;
    }
  }

  /** 
   * Publishes sources to the data collector REST endpoint in batches.
   */
  public void publishSources(IParasoftServiceContext context, List<SourceInfo> files, PublishStats stats) {

    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);

    long startTime = System.currentTimeMillis();
    // For an empty list nothing is sent and stats.setTime is not called.
    if (!files.isEmpty()){
      // publish sources
      List<SourceInfo> batch = new ArrayList<>();
      for (SourceInfo info : files) {
        batch.add(info);

        // With 450 files and the default threshold of 200, batches of 200, 200 and a trailing 50
        // are sent. A threshold of zero or less makes every file its own batch, because the size
        // check passes after each add.
        if (batch.size() >= _threshold) {
          publish(batch, console, stats);
          // Reusing the list is possible because publish has finished reading the batch by the
          // time it returns.
          batch.clear();
        }
      }

      if (!batch.isEmpty()) {
        publish(batch, console, stats);
      }

      long endTime = System.currentTimeMillis();
      // The stored time covers every batch, including batches that failed.
      stats.setTime(endTime - startTime);
      
      StringBuilder sbTime = new StringBuilder();
      TimeFormat.appendTime(stats.getTime(), sbTime, true, 0);
    }
  }

  /** Allows to modify number of source files allowed in one request operation */
  void setPublishThreshold(int count) {
    _threshold = count;
  }

  /**
   * count includes only entries actually written, so skipped or failed files are never counted as
   * published.
   */
  private void publish(List<SourceInfo> files, IConsole console, PublishStats stat) {

    // create Zip file
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ZipOutputStream zipOut = new ZipOutputStream(baos);
    int count = 0;
    for (SourceInfo info : files) {
      try {
        File file = info.getFile();

        if (info.isControlled()) {
          continue; //omit already published file
        }

        // A missing or non-regular file is logged and skipped without being recorded as an
        // exception.
        if (!file.isFile()) {
          Logger.getLogger().warn("File doesn't exists: " + file.getAbsolutePath());/* NON-NLS */
          continue;
        }

        byte[] fileContent = IOUtils.toByteArray(file);
        // Each entry is named by the source's DTP name, not its local path.
        ZipEntry entry = new ZipEntry(info.getDtpName());
        zipOut.putNextEntry(entry);
        zipOut.write(fileContent);
        zipOut.closeEntry();
        count++;
      } catch (Throwable thr) {
        stat.addException(thr);
        Logger.getLogger().error(thr.getMessage());
      }
    }
    // Closing finishes the archive, so baos holds a complete zip before it is read.
    IOUtils.close(zipOut);
    byte[] byteArray = baos.toByteArray();
    if(byteArray.length <= 0) {
      return; //cannot create archive
    }
    
    // send single zip file as one multipart/form-data post
    // place for improvement - check instead if all of files published correctly

    if (_client.publish(FILE_NAME, byteArray, console, stat)) {
      stat.addCount(count);
      stat.addBytes(byteArray.length);
    }
  }

  /**
   * Client to send (publish) sources data to linked dtp
   */
  private static class XRestSourcesPublisherClient extends XRestAuthorizedClient {

    public XRestSourcesPublisherClient (URI endpointURI,
                                        IParasoftServiceContext context,
                                        IDtpPreferences prefs) {
      super(endpointURI, context, prefs);
    }

    /**
     * Returns true only when postMultipart completes without throwing. Every caught failure is
     * added to stat as both an exception and a problem message and returns false, and only a
     * timeout is also written to the console.
     */
    private boolean publish(String sFileName, byte[] aZipContents, IConsole console, PublishStats stat) {
      long start = System.currentTimeMillis();
      try {
        MultipartEntryBuilder builder = MultipartEntryBuilder.create();
        builder.addBinaryBody("file", aZipContents, ContentTypes.ZIP_CONTENT_TYPE, sFileName);/* NON-NLS */
        builder.addTextBody("type", "source");
        
        // _apiURI is not declared in this class, so it comes from XRestAuthorizedClient.
        postMultipart(_apiURI, builder);
      } catch (TimeoutException te) {
        stat.addException(te);//add exception
        String sConsoleMessage = NLS.getFormatted(Messages.PUBLISHING_TIMEOUT, getOperationTimeout());
        stat.addProblemMessage(sConsoleMessage);//add problem message
        console.writeln(sConsoleMessage, MessageSeverity.HIGH);
        Logger.getLogger().error(te);
        return false;
      } catch (ResponseWithContentException rce) {
        stat.addException(rce);//add exception
        // Prefers the message extracted from the response content and falls back to the
        // exception's own message when none is found.
        String sMessage = getMessage(rce);
        if(sMessage == null) {
          sMessage = rce.getMessage();
        }
        stat.addProblemMessage(sMessage);//add problem message
        Logger.getLogger().warn(rce);
        return false;
      } catch (Exception exc) {
        stat.addException(exc);//add exception
        stat.addProblemMessage(exc.getMessage());//add problem message
        Logger.getLogger().error(exc);
        return false;
      } finally{
        // Runs on success and on every handled failure, so each attempt logs its elapsed time.
        long end = System.currentTimeMillis();
        Logger.getLogger().info("Publishing sources ended, total time :" +(end-start) + " [ms]");
      }
      return true;
    }

  }

}
