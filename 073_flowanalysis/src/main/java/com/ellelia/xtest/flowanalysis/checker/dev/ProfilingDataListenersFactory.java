/*
 * Empty public class with no fields, methods or declared supertype.
 */
package com.ellelia.xtest.flowanalysis.checker.dev;

public class ProfilingDataListenersFactory{
	
}
