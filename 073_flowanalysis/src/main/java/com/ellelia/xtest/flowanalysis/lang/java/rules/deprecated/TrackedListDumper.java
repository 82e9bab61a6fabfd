/*
 * Renders a tracked list as a comma-separated string of names, building on LValueDumper's naming
 * of values. dumpTrackedList sorts the entries, asks dumpTrackedVariable for the text of each one
 * and joins the non-null results. dumpTrackedVariable rewrites a field path so that it starts from
 * the tracked variable's topmost variable.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Dumper for tracked lists and its variables.
 */
public final class TrackedListDumper extends LValueDumper {

	public TrackedListDumper(TempVarDefinitionsCollector temporaryVariablesDefinitions) {
		super(temporaryVariablesDefinitions, true, false);
		setHideArtificials(true);
	}

	/**
	 * Dumps representation of all {@link Tracked}s in tracked list.
	 * </br><strong>Do not forget about dumping {@link Tracked#getExpectedTypestate()}!</strong>
	 * @return string representation of tracked list.
	 */
	public String dumpTrackedList(TrackedList trackedList) {
		// An empty list, or one holding a single SimpleTrackedValue, dumps as the empty string.
		if (trackedList.isEmpty() || (trackedList.size() == 1 && trackedList.get(0) instanceof SimpleTrackedValue)) {
			return "";
		}

		Tracked[] aTrackeds = trackedList.toArray(new Tracked[trackedList.size()]);
		// Sorting by toString gives an output order that does not depend on the order in which
		// entries were added.
		Arrays.sort(aTrackeds, new Comparator<Object>() {
			@Override
			public int compare(Object tracked1, Object tracked2) {
				return tracked1.toString().compareTo(tracked2.toString());
			}
		});

		String sTracked;
		StringBuffer sbResult = new StringBuffer();
		for(int i = 0; i < aTrackeds.length; i++) {
			sTracked = dumpTrackedVariable(aTrackeds[i]);
			if (sTracked != null) {
				sbResult.append(", ").append(sTracked);
			}
		}

		if(sbResult.length() == 0) {
			return "";
		}

		// Every part is prefixed with ", ", so dropping the first two characters removes the
		// leading separator: parts a and b give ", a, b" and then "a, b".
		return sbResult.toString().substring(2);
	}

	private String dumpTrackedVariable(Tracked tracked) {
		if (tracked instanceof SimpleTrackedValue) {
			return tracked.toString();
		}

		// Any entry that is not a SimpleTrackedValue must be a TrackedVariable here, or the cast
		// throws.
		TrackedVariable trackedVariable = (TrackedVariable) tracked;
		ILValue topmostVariable = trackedVariable.getTopmost();
		ILValue sourceVariable = trackedVariable.getVirtualVariable().getSourceVariable();

		String sTracked = getValueName(sourceVariable);
		if (sTracked == null || sourceVariable.equals(topmostVariable)) {
			return sTracked;
		}

		String sTopmostName = getValueName(topmostVariable);
		if (sTopmostName == null) {
			return null;
		}

		// The text from the first dot onward is put behind the topmost name: source x.f.g with
		// topmost name y gives y.f.g, and with a this topmost gives f.g. A name without a dot is
		// returned as it is.
		int indexOfDot = sTracked.indexOf('.');
		if (indexOfDot == -1) {
			return sTracked;
		}
		if (topmostVariable instanceof ThisReference) {
			return sTracked.substring(indexOfDot + 1);
		}
		StringBuffer sbResult = new StringBuffer(sTopmostName);
		sbResult.append(sTracked.substring(indexOfDot));

		return sbResult.toString();
	}


}
