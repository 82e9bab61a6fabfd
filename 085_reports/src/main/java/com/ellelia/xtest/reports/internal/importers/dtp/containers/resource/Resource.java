package com.ellelia.xtest.reports.internal.importers.dtp.containers.resource;

/**
 * Plain holder for a file reference. Every string field is null when its key is absent, and module
 * is null when there is no "module" object.
 */
public class Resource {
   /** The resource ID */
   public String id;
   /** The hash data */
   public String hash;
   /** The resource path */
   public String path;
   /** The module-relative path to the resource */
   public String moduleRelativePath;
   /** The source control path. */
   public String sourceControlPath;
   /** The source-controlled branch. */
   public String branch;
   /** Module details */
   public Module module;

   /** The uri to the resource */
   public String uri;
}
