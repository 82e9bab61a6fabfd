package com.ellelia.xtest.suppressions.internal.share;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.path.IPathContext;
import com.ellelia.xtest.results.api.suppressions.ISuppression;
import com.ellelia.xtest.results.api.suppressions.SuppressionsException;
import com.ellelia.xtest.suppressions.share.IPathContextFilter;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

/**
 * Storage of suppressions.<br>
 * <b>Remarks:</b><br>
 * The <code>loadSuppressions()</code>, <code>storeSuppressions()</code>,
 * and <code>removeSuppressions()</code> methods <b>must</b> be called
 * only from within one thread.
 *
 */
public interface ISuppressionsStorage {

  /**
   * Sets the <code>SuppressionsFactory</code> object which storage will be used
   * basing on storage file name and context.
   *
   * @param factory <code>SuppressionsFactory</code> instance.
   */
  void setSuppressionsFactory( SuppressionsFactory factory );

  /**
   * Sets the <code>IPathContextFilter</code> object which filters out
   * some of the storage contexts that are not supported.
   *
   * @param contextFilter <code>IPathContextFilter</code> instance.
   */
  void setContextFilter( IPathContextFilter contextFilter );

  /**
   * Adds the instances of the <code>ISuppression</code> interface form
   * <code>suppressions</code> collection to the storage. The storage can
   * access the collection content only during the operation of adding.
   *
   * @param aSuppressions an array of the <code>ISuppression</code> instances
   * to be added to the storage.
   * @param progress progress monitor.
   * @return <code>true</code> if suppressions have been added of
   * <code>false</code> if the storage is read-only or some error occurred.
   */
  boolean storeSuppressions( ISuppression[] aSuppressions, IProgressMonitor progress )
                          throws SuppressionsException;

  /**
   * Removes the instances of the <code>ISuppression</code> interface form
   * <code>suppressions</code> collection to the storage. The storage can
   * access the collection content only during the operation of adding.
   *
   * @param aSuppressions an array of the <code>IStorableSuppression</code> instances
   * to be removed from the storage.
   * @param progress progress monitor.
   * @return <code>true</code> if suppressions have been removed or
   * <code>false</code> if the storage is read-only or some error occurred.
   */
  boolean removeSuppressions( IStorableSuppression[] aSuppressions, IProgressMonitor progress )
                             throws SuppressionsException;

  /**
   * Loads all the suppressions from the storage. This method will be called
   * by <code>ISuppressionsManager</code> when query access to the manager
   * encounters and the manager requires to set its cache.
   *
   * @param aContexts array of path contexts <code>IPathContext</code> that the suppressions
   * have to be loaded for.
   * @param progress progress monitor.
   * @return a null or an array of <code>IStorableSuppression</code>.
   */
  IStorableSuppression[] loadSuppressions( IPathContext[] aContexts, IProgressMonitor progress )
                                           throws SuppressionsException;

  /**
   * Notifies the storage that a path context <code>context</code> has been
   * removed from the test and the related suppressions must be refreshed.
   *
   * @param context a removed path context.
   * @param progress progress monitor.
   * @return true if the context suppressions have been refreshed and
   * can be accessed.
   */
  boolean contextChanged( IPathContext context, IProgressMonitor progress );

  /**
   * Notifies the storage that an array of path contexts <code>aContexts</code>
   * has been removed from the test and the related suppressions must be refreshed.
   * Because, the combination of the <code>contextChanged()</code> method calls
   * results in storage's cache refresh many times and can slow down the storage
   * access, this method should be used.
   *
   * @param aContexts an array <code>IPathContext</code> instances to be removed.
   * @param progress progress monitor.
   * @return <code>true</code> if the context suppressions have been refreshed and
   * can be accessed.
   */
  boolean contextsChanged( IPathContext[] aContexts, IProgressMonitor progress );

  /**
   * Returns true if the suppressions storage can read information, but is not
   * able to write it to the suppressions file.
   *
   * @return true if the suppressions storage is read only.
   */
  boolean isReadOnly();

  /**
   * Returns the status of the suppressions storage.
   *
   * @return could be information if the storage is read only or there is a problem
   * with suppression file.
   * SUPPRESSIONS_FILE_STATUS_SAVABLE - the suppressions storage is can read
   * and write,
   * SUPPRESSIONS_FILE_STATUS_READ_ONLY - the suppressions storage can read,
   * but cannot write,
   * SUPPRESSIONS_FILE_STATUS_NOT_READABLE - there is some problem and the
   * storage cannot read information.
   */
  int getStorageStatus();

  /**
   * Shutdown suppressions storage.
   *
   */
  void shutdown();
}
