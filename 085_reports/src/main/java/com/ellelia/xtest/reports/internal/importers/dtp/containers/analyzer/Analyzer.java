package com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer;

/**
 * Plain holder for a tool ID; the v1_6 parser fills it with optString, so id may be an empty
 * string rather than null.
 */
public final class Analyzer {

   /** The tool ID */
   public String id;

}
