package com.ellelia.selenic.match.emf;

import com.google.common.collect.Sets;
import com.ellelia.selenic.util.USystemProperties;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Match;
import org.eclipse.emf.compare.match.DefaultComparisonFactory;
import org.eclipse.emf.compare.match.DefaultEqualityHelperFactory;
import org.eclipse.emf.compare.match.DefaultMatchEngine;
import org.eclipse.emf.compare.match.IComparisonFactory;
import org.eclipse.emf.compare.match.IMatchEngine;
import org.eclipse.emf.compare.match.eobject.CachingDistance;
import org.eclipse.emf.compare.match.eobject.EditionDistance;
import org.eclipse.emf.compare.match.eobject.EqualityHelperExtensionProvider;
import org.eclipse.emf.compare.match.eobject.EqualityHelperExtensionProviderDescriptorRegistryImpl;
import org.eclipse.emf.compare.match.eobject.IEObjectMatcher;
import org.eclipse.emf.compare.match.eobject.ProximityEObjectMatcher;
import org.eclipse.emf.compare.match.eobject.WeightProvider;
import org.eclipse.emf.compare.match.eobject.WeightProviderDescriptorRegistryImpl;
import org.eclipse.emf.compare.postprocessor.BasicPostProcessorDescriptorImpl;
import org.eclipse.emf.compare.postprocessor.IPostProcessor;
import org.eclipse.emf.compare.postprocessor.PostProcessorDescriptorRegistryImpl;
import org.eclipse.emf.compare.scope.DefaultComparisonScope;
import org.eclipse.emf.compare.scope.IComparisonScope;
import org.eclipse.emf.compare.utils.UseIdentifiers;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Utility for working with EMF Compare
 *
 */
public final class EmfCompareUtil {
    /**
     * Lower bound applied to the configured matcher cache size; smaller configured values are
     * raised to this before use.
     */
    private static final int MIN_MATCHER_CACHE_SIZE = 10_000;
    /**
     * Shared by every comparison in the process; processors added through addPostProcessor stay
     * registered and are applied to all later matches whose scope they select.
     */
    private static IPostProcessor.Descriptor.Registry<String> postProcessorDescriptorRegistry =
        new PostProcessorDescriptorRegistryImpl<>();

    private EmfCompareUtil() {
        // Utility class.
    }

    /**
     * Builds a proximity matcher whose distance cache can hold at least MIN_MATCHER_CACHE_SIZE
     * entries. If the cache field cannot be reached, it falls back to the default matcher, so a
     * matcher is always returned.
     */
    private static IEObjectMatcher getMatcher() {
        IEObjectMatcher matcher = null;
        final WeightProvider.Descriptor.Registry weightProviderRegistry = WeightProviderDescriptorRegistryImpl.createStandaloneInstance();
        final EqualityHelperExtensionProvider.Descriptor.Registry equalityHelperExtensionProviderRegistry =
            EqualityHelperExtensionProviderDescriptorRegistryImpl.createStandaloneInstance();
        final EditionDistance editionDistance = new EditionDistance(weightProviderRegistry, equalityHelperExtensionProviderRegistry);
        final CachingDistance cachedDistance = new CachingDistance(editionDistance);
        int matcherCacheSize = USystemProperties.EMF_MATCHER_CACHE_MAX_SIZE.getValue();
        // A configured value of 500, for example, is logged and replaced by 10000.
        if (matcherCacheSize < MIN_MATCHER_CACHE_SIZE) {
            Logger.getLogger().warn("System property \"{}\" is less than minimally allowed, setting to {}.",
                                    USystemProperties.EMF_MATCHER_CACHE_MAX_SIZE.getKey(),
                                    Integer.valueOf(MIN_MATCHER_CACHE_SIZE));
            matcherCacheSize = MIN_MATCHER_CACHE_SIZE;
        }
        try {
            // Raise the private size limit of the CachingDistance cache via reflection.
            final Field fun = cachedDistance.getClass().getDeclaredField("distanceCache");
            fun.setAccessible(true);
            final Object value = fun.get(cachedDistance);
            final Field maxSize = value.getClass().getDeclaredField("maxSize");
            maxSize.setAccessible(true);
            maxSize.set(value, Integer.valueOf(matcherCacheSize));
            // The matcher is created only after the cache limit has been set, so the enlarged
            // cache is in place before matching starts.
            matcher = new ProximityEObjectMatcher(cachedDistance);
            Logger.getLogger().debug("Using custom matching engine initialization with {} cache.",
                                     Integer.valueOf(matcherCacheSize));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.getLogger().error("Failed to set extra cache - performance may be affected.", e);
            // Identifiers are never used, so matching relies only on content similarity, just as
            // in the default branch of match.
            matcher = DefaultMatchEngine.createDefaultEObjectMatcher(UseIdentifiers.NEVER);
        }
        return matcher;
    }

    /**
     * Match the two models and run the registered post processors.
     *
     * @param monitor the comparison progress monitor.
     * @param eLeft the left EMF model.
     * @param eRight the right EMF model.
     * @return a comparison report.
     */
    public static Comparison match(Monitor monitor, EObject eLeft, EObject eRight) {
        // When the property is set, the cache tuning and its reflection are skipped completely.
        final IEObjectMatcher matcher = USystemProperties.EMF_MATCHER_USE_DEFAULT.getValue() ?
                DefaultMatchEngine.createDefaultEObjectMatcher(UseIdentifiers.NEVER) : getMatcher();
        final IComparisonFactory comparisonFactory = new DefaultComparisonFactory(new DefaultEqualityHelperFactory());
        final IMatchEngine matchEngine = new DefaultMatchEngine(matcher, comparisonFactory);
        // Has no origin model, so this is a two-way comparison.
        final IComparisonScope scope = new DefaultComparisonScope(eLeft, eRight, null);
        final Comparison comparison = matchEngine.match(scope, monitor);
        // Post processors run after matching, in the order the registry returns them; a null list
        // is treated as if none were registered.
        final List<IPostProcessor> postProcessors = postProcessorDescriptorRegistry.getPostProcessors(scope);
        if(postProcessors != null) {
            for(final IPostProcessor iPostProcessor : postProcessors) {
                iPostProcessor.postMatch(comparison, monitor);
            }
        }
        return comparison;
    }

    /**
     * Add post processor.
     *
     * @param postProcessor the post processor.
     * @param name the processor name.
     * @param nsURI the namespace URI this processor applies to.
     */
    public static void addPostProcessor(IPostProcessor postProcessor, String name, String nsURI) {
        // nsURI is compiled as a regular expression, so dots and other metacharacters match as
        // regex patterns, not literally. Registering under an existing name replaces the earlier
        // processor.
        final IPostProcessor.Descriptor descriptor = new BasicPostProcessorDescriptorImpl(postProcessor, Pattern.compile(nsURI), null);
        postProcessorDescriptorRegistry.put(name, descriptor);
    }

    /**
     * Get the left EMF model's root
     *
     * @param model the comparison model.
     * @return matching root.
     */
    public static EObject getLeftRoot(Comparison model) {
        return getRoot(model, Match::getLeft);
    }

    /**
     * Get the right EMF model's root
     *
     * @param model the comparison model.
     * @return matching root.
     */
    public static EObject getRightRoot(Comparison model) {
        return getRoot(model, Match::getRight);
    }

    /**
     * (non-API) Get objects from root.
     *
     * @param model the comparison model.
     * @param leftOrRight function to retrieve left or right from a match.
     * @return root object.
     */
    private static EObject getRoot(Comparison model, Function<Match, EObject> leftOrRight) {
        // Returns the root container of the first non-null side found in breadth-first order, or
        // null when no match has that side.
        EObject ret = null;
        // Simple breadth-first search:
        final List<Match> toCheck = new LinkedList<>();
        List<Match> matches = model.getMatches();
        if (matches != null) {
            toCheck.addAll(matches);
        }
        // Searching stops at the first hit. Submatches are expanded only for matches whose
        // requested side is null.
        while (!toCheck.isEmpty() && ret == null) {
            final Match nextMatch = toCheck.remove(0);
            ret = leftOrRight.apply(nextMatch);
            if (ret == null) {
                matches = nextMatch.getSubmatches();
                if (matches != null) {
                    toCheck.addAll(matches);
                }
            }
        }
        if (ret != null) {
            // The match's object may be nested, so the search climbs to its topmost container.
            ret = EcoreUtil.getRootContainer(ret);
        }
        return ret;
    }

    /**
     * Save the comparison in original form and persist to string.
     *
     * @param object the object to save.
     * @return the serialized model.
     * @throws IOException on serialization error.
     */
    public static String save(Comparison object) throws IOException {
        // Works on a copy, so the caller's comparison keeps its objects where they are. The roots
        // are copied together with the comparison, so the copied references point at the copies.
        final EcoreUtil.Copier copier = new EcoreUtil.Copier();
        final Comparison copyRoot = (Comparison) copier.copy(object);
        final EObject leftRoot = copyOf(copier, getLeftRoot(object));
        final EObject rightRoot = copyOf(copier, getRightRoot(object));
        copier.copyReferences();
        Resource modelResource = EmfUtil.createResource(URI.createURI("resource.xml"));
        modelResource.getContents().add(copyRoot);
        // Adding the model roots to the same resource saves them in one document, so the
        // comparison's references point inside that document.
        if (leftRoot != null) {
            modelResource.getContents().add(leftRoot);
        }
        if (rightRoot != null) {
            modelResource.getContents().add(rightRoot);
        }
        return EmfUtil.save((XMLResource) modelResource);
    }

    /**
     * (non-API) Copies the given object with the copier, reusing an existing copy.
     *
     * @param copier the copier.
     * @param original the object to copy, may be null.
     * @return the copy, or null.
     */
    private static EObject copyOf(EcoreUtil.Copier copier, EObject original) {
        if (original == null) {
            return null;
        }
        final EObject existing = copier.get(original);
        return existing != null ? existing : copier.copy(original);
    }

    /**
     * Attach a "new" model object to the left model.
     *
     * @param comparison the comparison containing the matches.
     * @param leftMatch match from the left of right (typically nested under parent Match)
     * @param rightMatch match from the right (may match leftMatch, may be a new "extra" object in the right)
     * @param newRight new EObject to nest in "virtual" right side (already nullified from actual right-side by derivation
     * of comparison).
     */
    public static void resetMatch(Comparison comparison, Match leftMatch, Match rightMatch, EObject newRight) {
        // Moves newRight onto leftMatch. Both rightMatch and the match that held the previous
        // right object lose their right side; a match whose sides are then both null is taken out
        // of its parent.
        EObject oldRight = leftMatch.getRight();
        leftMatch.setRight(newRight);
        if (rightMatch != null) {
            // Submatches move to leftMatch before rightMatch is nullified, so a removed rightMatch
            // does not take its children with it.
            leftMatch.getSubmatches().addAll(rightMatch.getSubmatches());
            nullifyMatch(rightMatch);
        }
        if (oldRight != null) {
            // The old right object is looked up only after setRight has run above, so this finds
            // whatever match the comparison still reports for it.
            Match oldRightMatch = comparison.getMatch(oldRight);
            if (oldRightMatch != null) {
                nullifyMatch(oldRightMatch);
            }
        }
    }

    /**
     * Nullifies the right side of a match.
     *
     * @param match
     */
    public static void nullifyMatch(final Match match) {
        match.setRight(null);
        // The right side was cleared just above, so this check passes exactly when the left side
        // is also null.
        if (match.getLeft() == null && match.getRight() == null) {
            removeMatch(match);
        }
    }

    /**
     * (non-API) Removes a match from the model.
     *
     * @param match
     */
    private static void removeMatch(final Match match) {
        // Only a match contained in another Match is detached. A top-level match keeps its place
        // in the comparison and is left with both sides null.
        match.setLeft(null);
        match.setRight(null);
        EObject parent = match.eContainer();
        if (parent instanceof Match) {
            Match parentMatch = (Match) parent;
            List<Match> siblings = parentMatch.getSubmatches();
            siblings.remove(match);
        }
    }

    /**
     * Gets the name similarity. Since this is used to score bad to good matches (i.e. "Submit" is a better match for "Submit Button" than
     * for "Cancel Button"), this does not fit the definition of a true distance, as this value may be from 0:1. 0 should not be returned
     * unless the strings have nothing in common, and if strings are the same, 1 should always be returned.
     *
     * @param nameA the first name.
     * @param nameB the second name.
     * @return the similarity score.
     */
    public static double getNameSimilarity(String nameA, String nameB) {
        // Two nulls, or two equal strings, score 1. Otherwise the score comes from character
        // pairs, so one-character strings that differ score 0.
        final double ret;
        if (Objects.equals(nameA, nameB)) {
            ret = 1;
        } else {
            ret = distance(nameA, nameB);
        }
        return ret;
    }

    /**
     * (non-API) Computes a similarity between the two strings.
     *
     * @param str1 first string.
     * @param str2 second string.
     * @return similarity.
     */
    private static double distance(String str1, String str2) {
        final Set<String> a = pairs(str1);
        final Set<String> b = pairs(str2);
        // character pairs present in both strings
        final Set<String> pairsInCommon = Sets.intersection(a, b);
        // no pairs at all (strings shorter than two characters): nothing in common
        if (a.size() + b.size() == 0) {
            return 0;
        }
        // This is the Dice coefficient over distinct pairs. For "night" and "nacht", the pair sets
        // {ni,ig,gh,ht} and {na,ac,ch,ht} share only ht, giving 2*1/(4+4) = 0.25.
        return 2.0*(pairsInCommon.size()) / (a.size()+b.size());
    }

    /**
     * (non-API) Get pairs of characters from the given string.
     *
     * @param source the source string.
     * @return pairs.
     */
    private static Set<String> pairs(String source) {
        // Because a set is used, repeated pairs count once: "aaa" yields only {aa}. Null and
        // strings shorter than two characters give an empty set.
        final Set<String> result = new LinkedHashSet<>();
        if (source != null) {
            final int length = source.length();
            for (int i = 0; i < length - 1; i++) {
                result.add(source.substring(i, i + 2));
            }
        }
        return result;
    }
}
