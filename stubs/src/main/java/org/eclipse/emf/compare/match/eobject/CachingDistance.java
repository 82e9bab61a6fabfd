/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match.eobject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.ecore.EObject;

/**
 * Remembers the distances another function measured, up to a number of pairs (least recently used
 * pairs are forgotten first).
 */
public class CachingDistance implements ProximityEObjectMatcher.DistanceFunction {

    private final ProximityEObjectMatcher.DistanceFunction wrapped;
    private final DistanceCache distanceCache = new DistanceCache(1000);

    public CachingDistance(ProximityEObjectMatcher.DistanceFunction wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public double distance(Comparison comparison, EObject a, EObject b) {
        Key key = new Key(a, b);
        Double cached = distanceCache.get(key);
        if (cached == null) {
            cached = Double.valueOf(wrapped.distance(comparison, a, b));
            distanceCache.put(key, cached);
        }
        return cached.doubleValue();
    }

    private static final class DistanceCache extends LinkedHashMap<Key, Double> {
        private static final long serialVersionUID = 1L;

        private int maxSize;

        DistanceCache(int maxSize) {
            super(16, 0.75f, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Double> eldest) {
            return size() > maxSize;
        }
    }

    /**
     * The pair of objects, compared by identity.
     */
    private static final class Key {
        private final EObject a;
        private final EObject b;

        Key(EObject a, EObject b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(a) + System.identityHashCode(b);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Key && ((Key) obj).a == a && ((Key) obj).b == b;
        }
    }
}
