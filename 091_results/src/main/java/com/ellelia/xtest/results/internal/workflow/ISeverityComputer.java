/*
 * Marker interface that gives severity computers the workflow weight constants.
 */
package com.ellelia.xtest.results.internal.workflow;

public interface ISeverityComputer extends IWorkflowConstants {
}
