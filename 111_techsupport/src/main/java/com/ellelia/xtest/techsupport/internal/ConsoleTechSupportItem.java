/*
 * Supplies the console's tech support files to a tech support package, with no state handling,
 * display name or key of its own. The files are fetched from the console service on each call, so
 * a package holds whatever files exist at that moment.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.common.console.AbstractConsoleService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Arrays;

/**
 * The XtestConsole techsupport - packs the techsupport file created by the console.
 */
public class ConsoleTechSupportItem implements ITechSupportItem {

  //CS_JAVADOC_OFF
  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    // do nothing
  }
  //CS_JAVADOC_ON

  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException {
    File[] consoleTechsupportFiles = AbstractConsoleService.getConsoleTechsupportFiles();
    // Each file becomes one entry built with the single-file constructor. A null array from the
    // console service yields null rather than an empty array.
    return consoleTechsupportFiles == null ? null : Arrays.stream( consoleTechsupportFiles ).map( TechSupportPackageEntry::new ).toArray( TechSupportPackageEntry[]::new );
  }

  //CS_JAVADOC_OFF
  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getItemKey() {
    return null;
  }
}
//CS_JAVADOC_ON
