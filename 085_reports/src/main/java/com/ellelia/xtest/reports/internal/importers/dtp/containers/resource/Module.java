package com.ellelia.xtest.reports.internal.importers.dtp.containers.resource;

/**
 * Plain holder for module fields; each one stays null when its key is absent from the JSON.
 */
public final class Module {
   /** The module ID */
   public String originalId;
   /** The module path */
   public String path;
   /** The module display name */
   public String name;
}
