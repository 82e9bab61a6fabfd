package com.ellelia.xtest.authorship.reassignments;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.reassignments.IReassignmentsService;

/**
 * Reassignments service allowing to reassign author for chosen violations.
 */
public interface IEditableReassignmentService extends IReassignmentsService {

	/**
	 * Assign author for provided violations.
	 * @param aViolations
	 *            violations to be reassigned
	 * @param sAuthor
	 *            a new author for provided violations
	 * @param monitor
	 *            monitor
	 * @return result of reassignment including list of updated violations or exception or {@code canceled} status
	 */
	ReassignResult assignAuthor(IViolation[] aViolations, String sAuthor, IProgressMonitor monitor);
	
}
