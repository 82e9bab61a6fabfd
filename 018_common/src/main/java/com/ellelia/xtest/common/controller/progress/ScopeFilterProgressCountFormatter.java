/*
 * Builds progress text for a scope filter run that shows how many items were rejected, next to the
 * gathered and total ticks. Callers report each item's outcome through addItem or addItems, and
 * format reads that running count.
 */
package com.ellelia.xtest.common.controller.progress;

import com.ellelia.xtest.common.api.progress.IProgressCountFormatter;

import java.text.MessageFormat;

public class ScopeFilterProgressCountFormatter implements IProgressCountFormatter{

	/**
	 * Only ever grows, since accepted items are not added to it.
	 */
	private long _lRejectedItems = 0;

	public ScopeFilterProgressCountFormatter(){
	}

	public void addItem(boolean bAccepted) {
		addItems(1,bAccepted);
	}

	public void addItems(long count, boolean bAccepted) {
		if (!bAccepted){
			_lRejectedItems += count;
		}
	}


	/**
	 * @see com.ellelia.xtest.common.api.progress.IProgressCountFormatter#format(long, long)
	 */
	public String format(long lGatheredTicks, long lTotalTicks) {


		String progressFmt = null;
		// The known-total format is used only when the total is positive and not yet reached. For
		// example, 40 of 100 uses it, while 100 of 100 or a total of 0 uses the unknown-total
		// format, which still receives all three values.
		if ((lTotalTicks > 0) && (lGatheredTicks != lTotalTicks)) {
			progressFmt = MessageFormat.format(Messages.FORMAT_IN_PROGRESS,
					Long.valueOf(_lRejectedItems),
					Long.valueOf(lGatheredTicks),
					Long.valueOf(lTotalTicks));
		}
		else {
			// prepare the unknown total string
			progressFmt = MessageFormat.format(Messages.FORMAT_IN_PROGRESS_UNKNOWN_TOTAL,
					Long.valueOf(_lRejectedItems),
					Long.valueOf(lGatheredTicks),
					Long.valueOf(lTotalTicks));
		}

		return progressFmt;
	}

}
