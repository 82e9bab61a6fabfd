package com.ellelia.xtest.reports.internal.importers.xml;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.locations.ITestableInputLocationMatcher;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IImportedData;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the violations of the XML report given by the import preferences. A report that cannot
 * be read gives no violations and an error message.
 */
public final class ReportViolationsIterator implements Iterator<IViolation> {

  private final IImportedData _importedData;

  public ReportViolationsIterator( IImportPreferences prefs,
                                   ITestableInputLocationMatcher locationMatcher,
                                   ITestIdentifierService.ITestIdentifierAdapter adapter,
                                   IParasoftServiceContext context,
                                   IProgressMonitor monitor ) {
    // All reading happens here in the constructor. A null result means the report could not be
    // imported.
    _importedData = XmlReportViolationsImporter.importData( context, prefs, locationMatcher, adapter, monitor );
  }

  public boolean hasNext() {
    // A failed import behaves as an empty iteration.
    return (_importedData != null) && _importedData.hasNext();
  }

  public IViolation next() {
    if( _importedData == null ) {
      // Keeps the Iterator contract when nothing was imported.
      throw new NoSuchElementException();
    }
    return _importedData.next();
  }

  /**
   * @return the reason why the report could not be read, <code>null</code> if it was read
   */
  public String getErrorMessage() {
    // Null data gives the generic IO_ERROR text. Otherwise the data's own message is returned, and
    // it may be null.
    return (_importedData == null) ? Messages.IO_ERROR : _importedData.getErrorMessage();
  }
}
