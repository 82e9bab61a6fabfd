/*
 * Adds the single diagnostics file from the service diagnostic collector to a tech support
 * package; state updates are ignored and no display name or key is given.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.File;

/**
 * The Diagnostics techsupport - packs the diagnostics file provided by {@link ServiceDiagnosticCollector}.
 */
public class DiagnosticsTechSupportItem implements ITechSupportItem {

  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    // do nothing
  }

  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException {
    final File diagnosticsFile = ServiceDiagnosticCollector.getDiagnosticsFile();
    // With no diagnostics file the item returns null, not an empty array, so callers must treat
    // null as no entries.
    if(diagnosticsFile == null) {
      return null;
    }
    // One file gives exactly one entry, under the entry's default name.
    final TechSupportPackageEntry[] aResult = new TechSupportPackageEntry[] { new TechSupportPackageEntry( diagnosticsFile) };
    return aResult;
  }

  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getItemKey() {
    return null;
  }
}
