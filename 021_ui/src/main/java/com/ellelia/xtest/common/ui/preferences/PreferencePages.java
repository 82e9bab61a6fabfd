package com.ellelia.xtest.common.ui.preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The preference pages open now, by page id.
 */
public final class PreferencePages {

  private static final PreferencePages _INSTANCE = new PreferencePages();

  /**
   * Guarded by the synchronized methods, because a HashMap alone gives no thread safety.
   */
  private final Map<String, PreferencePage> _pages = new HashMap<String, PreferencePage>();

  public static PreferencePages getInstance() {
    return _INSTANCE;
  }

  private PreferencePages() {
  }

  /**
   * Registers the page under its id; a page without id is not registered.
   */
  public synchronized void registerPage( PreferencePage page ) {
    String sPageId = page.getPageId();
    if( sPageId != null ) {
      // A second page with the same id replaces the first.
      _pages.put( sPageId, page );
    }
  }

  /**
   * Removes the page if it is the one registered under its id.
   */
  public synchronized void unregisterPage( PreferencePage page ) {
    String sPageId = page.getPageId();
    // Identity check: a page that a newer one with the same id has replaced must not remove the
    // newer one.
    if( sPageId != null && _pages.get( sPageId ) == page ) {
      _pages.remove( sPageId );
    }
  }

  /**
   * @return the open page of the id, <code>null</code> if none
   */
  public synchronized PreferencePage getRegisteredPage( String sPageId ) {
    return _pages.get( sPageId );
  }
}
