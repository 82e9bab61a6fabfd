/*
 * Defines a four-space indent string as a shared constant.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.writer;

public class PreconditionJSONWriterConsts
{
  public final static String _INDENT = "    ";
}
