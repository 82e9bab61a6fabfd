/*
 * Scores how consistently each locator creator produces the same locator across the current
 * element and earlier passing runs. create runs every LocatorCreatorType over each node/context
 * pair and sorts the resulting Selenium locators into buckets by creator type and match type. It
 * counts how often each locator shows up, then keeps, per bucket, the top count divided by the
 * number of sessions. getStability reads those ratios back by key.
 */
package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.locator.creator.ILocatorIntelligence;
import com.ellelia.selenic.locator.creator.LocatorCreatorType;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.locator.model.SeleniumLocator;
import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.util.StringMatch;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Node;

public class LocatorStabilities {
	
	/**
	 * One ratio per bucket, built from the most frequent locator's count over the session count;
	 * it does not change once built.
	 */
	private final Map<StabilityKey, Double> stabilities;
	
	private LocatorStabilities(Map<StabilityKey, Double> stabilities) {
		this.stabilities = stabilities;
	}
	
	public double getStability(StabilityKey key) {
		Double stability = stabilities.get(key);
		// A bucket that no session produced scores 0.
		return stability != null ? stability.doubleValue() : 0;
	}
	
	public static StabilityKey createKey(LocatorCreatorType creatorType, ILocator locator) {
		// The key ignores the locator's own terms, so all locators of one creator type and match
		// type share a bucket.
		return new StabilityKey(creatorType, locator.getMatchType());
	}
	
	public static LocatorStabilities create(Pair<Node, Node> nodeContextPair, List<SoftLocatorResult> passingLocatorResults, ILocatorIntelligence locatorIntelligence) {
		// Maps each bucket key to how many times each Selenium locator appeared in it;
		// addLocatorsToBuckets fills it.
		Map<StabilityKey, Map<SeleniumLocator, Double>> locatorsCreatorMap = new HashMap<>();
		// current result
		addLocatorsToBuckets(locatorsCreatorMap, nodeContextPair, locatorIntelligence);
		// passing results
		for (SoftLocatorResult passingLocatorResult : passingLocatorResults) {
			try {
				Pair<Node, Node> passingNodeContextPair = passingLocatorResult.getNodeContextPair();
				addLocatorsToBuckets(locatorsCreatorMap, passingNodeContextPair, locatorIntelligence);
			} catch (IOException e) {
				// A result whose DOM can't be read adds nothing to the buckets but still counts in
				// sessionsCount below.
				Logger.getLogger().debug("Problem getting DOM for {}", passingLocatorResult.getTestAction(), e);
			}
		}
		// One for the current node pair plus one per passing result. For example, two passing
		// results give 3, so a locator seen in all three sessions scores 3 / 3 = 1.0 and one seen
		// only once scores about 0.33.
		int sessionsCount = passingLocatorResults.size() + 1;
		// percent the highest per bucket weight is out of all sessions
		Map<StabilityKey, Double> stabilities =locatorsCreatorMap.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey,
						e -> {
							// max weight:
							Optional<Double> max = e.getValue().values().stream().max(Comparator.comparingDouble(Double::doubleValue));
							return max.isPresent() ? max.get().doubleValue() / sessionsCount : 0.0d;
						}));
		
		return new LocatorStabilities(stabilities);
	}

	private static void addLocatorsToBuckets(Map<StabilityKey, Map<SeleniumLocator, Double>> locatorsCreatorMap, Pair<Node, Node> nodeContextPair, ILocatorIntelligence locatorIntelligence) {
		// An interruption stops filling early, so the buckets hold only what was counted up to
		// that point.
		if (nodeContextPair == null || Thread.currentThread().isInterrupted()) {
			return;
		}
		for (LocatorCreatorType locatorCreatorType : LocatorCreatorType.values()) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			List<ILocator> locators = locatorCreatorType.create().createLocators(nodeContextPair.getFirst(), nodeContextPair.getSecond(), locatorIntelligence);
			if (locators != null) {
				Double initalValue = 1.0d;
				// distinct keeps a locator from counting twice within one ILocator's preferred
				// list, but the same locator coming from two ILocators with the same key in one
				// session is counted twice.
				locators.stream()
					.flatMap((ILocator locator) -> locator.getPreferred().stream()
							.distinct()
							.map((SeleniumLocator seleniumLocator) -> Pair.create(seleniumLocator, createKey(locatorCreatorType, locator))))
					.forEach((Pair<SeleniumLocator, StabilityKey> pair) -> {
						SeleniumLocator seleniumLocator = pair.getFirst();
						StabilityKey stabilityKey = pair.getSecond();
						Map<SeleniumLocator, Double> locatorsMap = locatorsCreatorMap.get(stabilityKey);
						if (locatorsMap == null) {
							locatorsMap = new HashMap<>();
							locatorsCreatorMap.put(stabilityKey, locatorsMap);
						}
						Double count = locatorsMap.get(seleniumLocator);
						// The first sighting stores 1.0 and each later one adds 1.
						locatorsMap.put(seleniumLocator, (count != null ? count = Double.valueOf(count.doubleValue() + 1) : initalValue));
					});
			}
		}
		
	}
	

	/**
	 * Equality and hashing use the creator type and match type pair, which lets the key work in
	 * hash maps.
	 */
	public static class StabilityKey {
		
		private final Pair<LocatorCreatorType, StringMatch.MatchType> impl;
		
		private StabilityKey(LocatorCreatorType creatorType, StringMatch.MatchType matchType) {
			this.impl = Pair.create(creatorType, matchType);
		}
		
		public LocatorCreatorType getLocatorCreatorType() {
			return impl.getFirst();
		}

		@Override
		public String toString() {
			return impl.toString();
		}

		@Override
		public int hashCode() {
			return impl.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof StabilityKey))
				return false;
			StabilityKey other = (StabilityKey) obj;
			return impl.equals(other.impl);
		}

		
	}

}
