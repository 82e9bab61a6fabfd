/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.utils;

/**
 * Whether objects are matched by their identifiers; this stand-in matches by content only.
 */
public enum UseIdentifiers {
    NEVER
}
