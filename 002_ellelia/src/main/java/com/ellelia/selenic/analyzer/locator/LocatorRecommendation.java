package com.ellelia.selenic.analyzer.locator;

import com.ellelia.selenic.locator.creator.HistoryBasedLocatorIntelligence;
import com.ellelia.selenic.locator.creator.ILocatorIntelligence;
import com.ellelia.selenic.locator.creator.LocatorCreatorType;
import com.ellelia.selenic.locator.model.ILocator;
import com.ellelia.selenic.locator.model.SeleniumLocator;
import com.ellelia.selenic.match.ActionComparisonUtil;
import com.ellelia.selenic.match.IComparison;
import com.ellelia.selenic.match.IHistoryComparison;
import com.ellelia.selenic.match.IMatch;
import com.ellelia.selenic.session.CachingTestAction;
import com.ellelia.selenic.session.CommandsUtil;
import com.ellelia.selenic.session.ISession;
import com.ellelia.selenic.session.ITestAction;
import com.ellelia.selenic.session.MetaData;
import com.ellelia.selenic.session.processor.ILocatorRecommendation;
import com.ellelia.selenic.util.Pair;
import com.ellelia.selenic.xml.JsoupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A locator recommended for the element of a find element action, with how stable it was over the
 * recorded history, how much its kind is preferred (weight) and the product of both (confidence).
 */
public class LocatorRecommendation implements ILocatorRecommendation {

	private final String locator;
	private final String term;
	private final double stability;
	private final double weight;
	private final double confidence;

	private LocatorRecommendation(SeleniumLocator seleniumLocator, double stability, double weight) {
		this.locator = seleniumLocator.getLocator();
		this.term = seleniumLocator.getTerm();
		this.stability = stability;
		this.weight = weight;
		// For example, stability 0.8 and weight 0.5 give confidence 0.4.
		this.confidence = stability * weight;
	}

	@Override
	public String getLocator() {
		return locator;
	}

	@Override
	public String getTerm() {
		return term;
	}

	@Override
	public double getStability() {
		return stability;
	}

	@Override
	public double getWeight() {
		return weight;
	}

	@Override
	public double getConfidence() {
		return confidence;
	}

	/**
	 * Recommends locators for a find element action, best first. A passing action gets them only
	 * when all locators are asked for. An action that failed or was healed is located again in its
	 * own DOM from the most recent passing run of the same action in the previous sessions; without
	 * such a run, or if the element cannot be found again, the list is empty. Other commands get
	 * null.
	 */
	public static List<LocatorRecommendation> getLocatorRecommendations(CachingTestAction action, List<ISession> previousSessions,
			boolean actionFailedOrHealed, boolean isRecommendingAllLocators) throws IOException {
		MetaData metaData = action.getMetaData();
		// Null means recommendations do not apply here: the command is not a find, the action
		// passed and not all locators were asked for, or there is no DOM.
		if (!CommandsUtil.isGeneralFindElementCommand(metaData.getCommand()) || !(actionFailedOrHealed || isRecommendingAllLocators)
				|| !action.hasDom()) {
			return null;
		}
		// findAgain takes the first entry whose element can be located, so the order of this list
		// decides which run the element is matched from.
		List<SoftLocatorResult> passingResults = ActionComparisonUtil.findMatchingActions(action, previousSessions, true, true)
			.stream().map(passing -> new SoftLocatorResult(CachingTestAction.create(passing))).collect(Collectors.toList());
		HistoryBasedLocatorIntelligence intelligence = new HistoryBasedLocatorIntelligence();
		// The history is fed into the intelligence before any locator is created. A passing run
		// whose element cannot be located in its own DOM adds nothing.
		for (SoftLocatorResult passingResult : passingResults) {
			Pair<Node, Node> passingPair = passingResult.getNodeContextPair();
			if (passingPair != null) {
				intelligence.analyze(passingPair.getFirst());
			}
		}

		// A passing action is located directly in its own DOM. A failed or healed one is found by
		// matching against a passing run.
		Pair<Node, Node> target = actionFailedOrHealed ? findAgain(action, passingResults, intelligence)
				: AbstractLocatorResult.getNodeContextPair(action);
		List<LocatorRecommendation> ret = new ArrayList<>();
		// An empty list, unlike null, means recommendations applied but the element could not be
		// found.
		if (target == null) {
			Logger.getLogger().debug("element of action not found: {}", action);
			return ret;
		}
		// The target is analyzed after the history, so it counts in the intelligence too.
		intelligence.analyze(target.getFirst());
		LocatorStabilities stabilities = LocatorStabilities.create(target, passingResults, intelligence);
		LocatorWeights weights = LocatorWeights.getInstance();
		// The same Selenium locator can come from several creators; its best score is kept.
		Map<SeleniumLocator, LocatorRecommendation> byLocator = new LinkedHashMap<>();
		for (LocatorCreatorType creatorType : LocatorCreatorType.values()) {
			List<ILocator> locators = creatorType.create().createLocators(target.getFirst(), target.getSecond(), intelligence);
			// A creator may give null, which means it has no locators for this element.
			if (locators == null) {
				continue;
			}
			for (ILocator locator : locators) {
				// All Selenium forms of one locator share its stability; only their weights
				// differ.
				double stability = stabilities.getStability(LocatorStabilities.createKey(creatorType, locator));
				for (SeleniumLocator seleniumLocator : locator.getPreferred()) {
					LocatorRecommendation recommendation = new LocatorRecommendation(seleniumLocator, stability,
							weights.getWeight(creatorType, seleniumLocator));
					LocatorRecommendation existing = byLocator.get(seleniumLocator);
					// Only a strictly higher confidence replaces an entry. On a tie the creator
					// that comes first in enum order keeps it, and replacing never moves a key in
					// the map.
					if (existing == null || existing.confidence < recommendation.confidence) {
						byLocator.put(seleniumLocator, recommendation);
					}
				}
			}
		}
		ret.addAll(byLocator.values());
		// Confidence is compared first, then weight. For example, 0.4 with weight 0.5 sorts before
		// 0.4 with weight 0.4. The sort is stable, so full ties keep creator order.
		ret.sort(Comparator.comparingDouble(LocatorRecommendation::getConfidence).reversed()
				.thenComparing(Comparator.comparingDouble(LocatorRecommendation::getWeight).reversed()));
		return ret;
	}

	/**
	 * The locators of the element a (passing) action found, each with its stability over the
	 * given passing results, most stable first; null when the action found no element.
	 */
	public static List<Pair<ILocator, Double>> getLocators(CachingTestAction action, ILocatorIntelligence intelligence,
			List<SoftLocatorResult> passingLocatorResults) throws IOException {
		Pair<Node, Node> pair = AbstractLocatorResult.getNodeContextPair(action);
		if (pair == null) {
			return null;
		}
		LocatorStabilities stabilities = LocatorStabilities.create(pair,
				passingLocatorResults != null ? passingLocatorResults : new ArrayList<>(), intelligence);
		List<Pair<ILocator, Double>> ret = new ArrayList<>();
		for (LocatorCreatorType creatorType : LocatorCreatorType.values()) {
			// Unlike getLocatorRecommendations, this neither feeds the element into the
			// intelligence nor merges equal Selenium locators.
			List<ILocator> locators = creatorType.create().createLocators(pair.getFirst(), pair.getSecond(), intelligence);
			if (locators != null) {
				for (ILocator locator : locators) {
					ret.add(Pair.create(locator, stabilities.getStability(LocatorStabilities.createKey(creatorType, locator))));
				}
			}
		}
		// Most stable first. The sort is stable, so ties keep creator order.
		ret.sort(Comparator.comparingDouble((Pair<ILocator, Double> p) -> p.getSecond().doubleValue()).reversed());
		return ret;
	}

	/**
	 * Matches the DOM of the most recent passing run with the DOM of the action and returns the
	 * counterpart of the element that run found, with the action's context element.
	 */
	private static Pair<Node, Node> findAgain(CachingTestAction action, List<SoftLocatorResult> passingResults,
			HistoryBasedLocatorIntelligence intelligence) throws IOException {
		// Only the first run with a locatable element is used. Its result is returned even when
		// matching fails, and older runs are never tried.
		for (SoftLocatorResult passingResult : passingResults) {
			Pair<Node, Node> passingPair = passingResult.getNodeContextPair();
			if (passingPair == null) {
				continue;
			}
			Node passingNode = passingPair.getFirst();
			Document actionDocument = JsoupUtil.createDocument(action.getDom());
			Node actionContext;
			try {
				actionContext = AbstractLocatorResult.getContextNode(actionDocument, action.getMetaData());
			} catch (XPathExpressionException e) {
				throw new IOException(e);
			}
			IComparison<Node, Document> comparison = NodeComparisonStrategyProvider.getNodeComparisonStrategy()
				.match(passingNode.getOwnerDocument(), actionDocument);
			ITestAction passingAction = passingResult.getTestAction();
			// A history-aware comparison also gets the passing action, the action's context, the
			// intelligence and all passing results. Any other comparison gets only the node.
			IMatch<Node> match = comparison instanceof IHistoryComparison
					? ((IHistoryComparison) comparison).getMatch(passingNode, passingAction, actionContext, intelligence, passingResults)
					: comparison.getMatch(passingNode);
			// The match is paired with the action's own context, never the context from the
			// passing run.
			return match != null && match.getRight() != null ? Pair.create(match.getRight(), actionContext) : null;
		}
		return null;
	}
}
