package com.ellelia.xtest.reports.internal.importers.dtp.containers.resource;

/**
 * Boxed Integers let an absent bound stay null instead of defaulting to 0.
 */
public final class ResourceRegion {
   /** The starting line */
   public Integer startLine;
   /** The starting position */
   public Integer startPos;
   /** The ending line */
   public Integer endLine;
   /** The ending position */
   public Integer endPos;
}
