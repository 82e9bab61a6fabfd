package com.ellelia.xtest.results.api.importer;

import java.net.URL;
import java.util.Set;

/**
 * Says what violations to import and from where.
 */
public interface IImportPreferences {

  /**
   * Returns the kind of import: <code>report.import</code> (from a report file) or
   * <code>dtp.import</code> (from the server).
   */
  public String getImportType();

  /**
   * Returns the url of the report file to import from.
   */
  public URL getReportURL();

  /**
   * Returns the author whose violations are imported, or <code>null</code> for all.
   */
  public String getAuthor();

  /**
   * Returns whether suppressed violations are imported.
   */
  public boolean isSuppressionsEnabled();

  /**
   * Returns the severities of the imported violations, or <code>null</code> for all.
   */
  public int[] getSeverities();

  /**
   * Returns the priorities of the imported violations, or <code>null</code> for all.
   */
  public int[] getPriorities();

  /**
   * Returns the id of the server filter to import from.
   */
  public int getFilterId();

  /**
   * Returns the due date of the imported violations, or <code>null</code>.
   */
  public String getDueDate();

  /**
   * Returns the ids of the projects whose violations are imported.
   */
  public Set<String> getProjectIds();

  /**
   * Returns the directory names of the projects whose violations are imported.
   */
  public Set<String> getProjectDirNames();

  /**
   * Returns the maximum number of imported violations.
   */
  public int getLimit();

}
