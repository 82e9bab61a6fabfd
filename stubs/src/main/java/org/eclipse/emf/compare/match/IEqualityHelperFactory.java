/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match;

/**
 * Supplies the equality helpers of comparisons; the proximity matching of this stand-in compares
 * values itself, so the factory carries no settings.
 */
public interface IEqualityHelperFactory {
}
