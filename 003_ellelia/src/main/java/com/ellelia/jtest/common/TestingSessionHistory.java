/*
 * Collects data for a testing session: a set of test outcome files, a list of settings, and
 * metrics and database path values. The two collections are locked on themselves, so adding to
 * them and reading them as arrays can happen from different threads; the metrics and path fields
 * are read and written without locking.
 */
package com.ellelia.jtest.common;

import com.ellelia.jtest.common.api.ITestingSessionHistory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds information about Jtest settings and outcome files from various sources used during testing session
 */
public final class TestingSessionHistory implements ITestingSessionHistory {

  public TestingSessionHistory() {
    _hsTestOutcomeFile = new HashSet<File>();
    _cSettingsHistory = new ArrayList<String>();
    _bMetricsEnabled = false;
    _iEnabledMetricsAmount = 0;
    _sDatabasePathPrefix = null;
  }

  @Override
  public void addTestOutcomeFile( File file ) {
    // A null file is ignored, and a file already present is not added twice because the store is a
    // set.
    if( file == null ) {
      return;
    }
    synchronized( _hsTestOutcomeFile ) {
      _hsTestOutcomeFile.add( file );
    }
  }

  @Override
  public File[] getTestOutcomeFiles() {
    synchronized( _hsTestOutcomeFile ) {
      // Returns a new array taken under the lock, in the set's iteration order rather than the
      // order files were added.
      return _hsTestOutcomeFile.toArray( new File[_hsTestOutcomeFile.size()] );
    }
  }

  @Override
  public void setSettingsHistory( List<String> history ) {
    // A null history keeps the previous list; otherwise the list is cleared and refilled inside
    // one lock, so a reader never sees it half replaced.
    if( history == null ) {
      return;
    }
    synchronized( _cSettingsHistory ) {
      _cSettingsHistory.clear();
      _cSettingsHistory.addAll( history );
    }
  }

  @Override
  public String[] getSettingsHistory() {
    synchronized( _cSettingsHistory ) {
      return _cSettingsHistory.toArray( new String[_cSettingsHistory.size()] );
    }
  }

  @Override
  public void setMetricsEnabled( boolean bState ) {
    _bMetricsEnabled = bState;
  }

  @Override
  public boolean isMetricsEnabled() {
    return _bMetricsEnabled;
  }

  @Override
  public void setEnabledMetricsAmount( int amount ) {
    _iEnabledMetricsAmount = amount;
  }

  @Override
  public int getEnabledMetricsAmount() {
    return _iEnabledMetricsAmount;
  }

  @Override
  public void setDatabasePathPrefix( String sPathPrefix ) {
    _sDatabasePathPrefix = sPathPrefix;
  }

  @Override
  public String getDatabasePathPrefix() {
    return _sDatabasePathPrefix;
  }


  private final Set<File> _hsTestOutcomeFile;

  private final List<String> _cSettingsHistory;

  private boolean _bMetricsEnabled;

  private int _iEnabledMetricsAmount;

  private String _sDatabasePathPrefix;

}
