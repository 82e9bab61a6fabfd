/*
 * Holds the four-space indent unit for the precondition JSON writer.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.writer;

public class PreconditionJSONWriterConsts {

	public static final String _INDENT = "    ";
	
}
