package com.ellelia.xtest.share.internal.dtp;

import com.ellelia.xtest.common.async.AsyncBoolResult;
import com.ellelia.xtest.common.async.AsyncParams;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.share.api.IReadPropertiesShare;
import com.ellelia.xtest.share.api.IShare;
import com.ellelia.xtest.share.api.ShareAccessException;
import com.ellelia.xtest.share.api.ShareAttributes;
import com.ellelia.xtest.share.internal.ShareProfiler;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;

/**
 * Implementation of the IShare interface that communicates with the DTP platform to access project-
 * and global-scoped resources stored in Share on the platform. This implementation creates a base
 * client and facades it calling the client functionality and only handling exceptions. All other 
 * interface-related functionality is implemented in the base client itself.
 */
public class DTPShare
implements IShare, IReadPropertiesShare {
  
  /** Dtp service client for this share implementation.*/
  private final DTPShareClient _client;
  /** Project identifier if this share is project-specific, empty otherwise (global share). */
  private final String _sProject;
  /** Status of this class instance whether it has been closed or not. */
  private boolean _bClosed = false;
  /** Return code value for not found. */
  private static final int NOT_FOUND = 404;
  
  /** 
   * Constructor creating an implementation of Share that accesses project resources on the DTP 
   * cloud platform.
   *  
   * @param dtpRegistry       {@link IDtpServiceRegistry} of services used to connect to the DTP 
   *        implementing this type of share
   * @param context           {@link IParasoftServiceContext} for creating a DTP service through
   *        the registry
   * @throws DtpException 
   */
  public DTPShare(IDtpServiceRegistry dtpRegistry, IParasoftServiceContext context)
  throws DtpException 
  {
    // The project comes from the registry preferences, so an empty project there selects the
    // global share.
    this(DTPShareClient.createFor(dtpRegistry, context), dtpRegistry.getPreferences().getProject());
  }
  
  /** 
   * Constructor creating an implementation of Share using a supplied DTP client.
   *  
   * @param client {@link DTPShareClient} used to access the Share-supporting DTP platform.
   * @param sProject project identifier, or {@code null} or empty for the global share.
   */
  protected DTPShare(DTPShareClient client, String sProject) 
  {
    _client = client;
    // A null project is normalized to the empty string, so every later call sees a non-null
    // project and an empty value means the global share.
    _sProject = UString.getNotNull(sProject);
  }
  
  /** {@inheritDoc} */
  @Override
  public String[] listFiles(String sPath)
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.listFiles" ); //$NON-NLS-1$
    meter.start();
    try {
      // A missing directory gives null rather than an empty array, so callers must check for null.
      return list(sPath, true);
    } finally {
      meter.stop();
    }
  }

  /** {@inheritDoc} */
  @Override
  public String[] listDirs( String sPath ) throws ShareAccessException {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.listDirs" ); //$NON-NLS-1$
    meter.start();
    try {
      return list(sPath, false);
    } finally {
      meter.stop();
    }
  }

  /** {@inheritDoc} */
  @SuppressWarnings("resource")
  @Override
  public byte[] getFile( String sPath, String sName )
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.getFile" ); //$NON-NLS-1$
    meter.start();
    try {
      return _client.get(_sProject, sPath, sName);
    } catch(ResponseWithContentException e) {
      // A 404 gives null, so a missing file is reported as a null array and not as an exception.
      return handleHttpException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }

  /** {@inheritDoc} */
  @SuppressWarnings("resource")
  @Override
  public void putFile( String sPath, String sName, byte[] abFile )
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.putFile" ); //$NON-NLS-1$
    meter.start();
    try {
      _client.put(_sProject, sPath, sName, abFile);
    } catch(ResponseWithContentException e) {
      // The return value is discarded, so a 404 on upload returns normally as if it succeeded.
      handleHttpException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }
  
  /** {@inheritDoc} */
  @SuppressWarnings("resource")
  @Override
  public Properties getProperties( String sPath )
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.getProperties" ); //$NON-NLS-1$
    meter.start();
    try {
      return _client.properties(_sProject, sPath);
    } catch(ResponseWithContentException e) {
      // Returns null for a missing path, and also when the response has no properties object.
      return handleHttpException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } catch(JSONException e) {
      throw new ShareAccessException(e);
    } catch(URISyntaxException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }
  
  /** {@inheritDoc} */
  @SuppressWarnings("resource")
  @Override
  public void deletePath( String sPath )
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.deletePath" ); //$NON-NLS-1$
    meter.start();
    try {
      _client.delete(_sProject, sPath, null);
    } catch(ResponseWithContentException e) {
      // Deleting a path that does not exist (404) is silently accepted.
      handleHttpException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }
  
  /** {@inheritDoc} */
  @SuppressWarnings("resource")
  @Override
  public void deleteEntry( String sPath, String sEntryName )
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.deleteEntry" ); //$NON-NLS-1$
    meter.start();
    try {
      _client.delete(_sProject, sPath, sEntryName);
    } catch(ResponseWithContentException e) {
      // Deleting an entry that does not exist (404) is silently accepted.
      handleHttpException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }
  
  /** {@inheritDoc} */
  @SuppressWarnings("resource")
  @Override
  public ShareAttributes getEntryAttributes( String sPath, String sEntryName )
  throws ShareAccessException
  {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.getEntryAttributes" ); //$NON-NLS-1$
    meter.start();
    try {
      return _client.attributes(_sProject, sPath, sEntryName);
    } catch(ResponseWithContentException e) {
      // A missing entry gives null attributes, not an exception.
      return handleHttpException(e);
    } catch(URISyntaxException e) {
      throw new ShareAccessException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } catch(JSONException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }

  @SuppressWarnings("resource")
  @Override
  public synchronized AsyncBoolResult isEditable( String sPath, AsyncParams asyncParams )
  throws ShareAccessException {
    PerformanceMeter meter = ShareProfiler.getMeter( getClass(), "DTPShare.isEditable" ); //$NON-NLS-1$
    meter.start();
    try {
      boolean bCanWrite = _client.editable(_sProject, sPath);
      return AsyncBoolResult.getValue( asyncParams, bCanWrite );
    } catch(ResponseWithContentException e) {
      handleHttpException(e);
      // A 404 reports the path as not editable instead of failing.
      return AsyncBoolResult.getFalse( asyncParams );
    } catch(URISyntaxException e) {
      throw new ShareAccessException(e); 
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } catch(JSONException e) {
      throw new ShareAccessException(e);
    } finally {
      meter.stop();
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void close() {
    // This only sets the flag; the client is not released, and later calls on the share still
    // reach the client.
    _bClosed = true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isClosed() {
    return _bClosed;
  }
  
  /**
   * List files or directories as named strings. Filter on {@link DTPShareEntry} to obtain files 
   * if {@code bFiles} is {@code true} of directories if {@code bFiles} is {@code false}. Listing 
   * does not return an error and instead returns {@code null} if directory at specified path is not 
   * found.
   * 
   * @param  sPath  path to list contents of
   * @param  bFiles {@code true} if listing files false if directories
   * 
   * @return array of strings for named files or directories
   * 
   * @throws ShareAccessException if system level errors or connectivity problems prevent from 
   *         listing contents of the specified path
   */
  public String[] list(String sPath, boolean bFiles)
  throws ShareAccessException {
    // The same list call serves both files and directories; only the type filter below differs.
    try {
      DTPShareEntry.EntryTypes type = bFiles ? DTPShareEntry.EntryTypes.File : DTPShareEntry.EntryTypes.Directory;
      List<DTPShareEntry> entries = _client.list(_sProject, sPath);
      List<String> names = new ArrayList<String>(entries.size());
      for(DTPShareEntry entry : entries) {
        if(entry.getType() == type) {
          names.add(entry.getName());
        }
      }
      return UString.toArray(names);
    } catch(ResponseWithContentException e) {
      return handleHttpException(e);
    } catch(IOException e) {
      throw new ShareAccessException(e);
    } catch(URISyntaxException e) {
      throw new ShareAccessException(e);
    } catch(JSONException e) {
      throw new ShareAccessException(e);
    }
  }
  
  /**
   * Processes the HTTP result of a client operation and, depending on the error, determines whether
   * it can be handled. Handled errors are file not found resulting in a null result, and a JSON
   * content response with a defined error message - such message is added as the exception error
   * message.
   * <p>
   * All other failed responses are converted to a {@link ShareAccessException} and the exception
   * thrown.
   * 
   * @param e Defines the HTTP exception to process.
   * 
   * @return {@code null} if the requested resource was not found.
   * 
   * @throws ShareAccessException {@link ShareAccessException} a result was not processed.
   */
  private static <T> T handleHttpException(ResponseWithContentException e)
  throws ShareAccessException
  {
    // Not found is the only HTTP error that does not end in an exception.
    if(e.getCode() == NOT_FOUND) {
      return null;
    }
    // When the body is JSON with status "Error", its message and the request URI go into the
    // exception text; any other body gives a generic wrapper.
    String sMessage = DTPShareClient.readErrorMessage(e.getResponseContent().asString());
    if(sMessage != null) {
      String sUri = e.getRequestUri().toString();
      throw new ShareAccessException("Error while connecting to " + sUri + ": " + sMessage, e);
    }
    throw new ShareAccessException(e);
  }
  
}
