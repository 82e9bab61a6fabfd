package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

/**
 * Plain holder for one duplicated code location: its resource, region and description.
 */
public final class CodeDuplicate {

   /** The duplicate resource information */
   public Resource resource;
   /** The duplicate resource region */
   public ResourceRegion resourceRegion;
   /** The duplicate description */
   public String description;

}
