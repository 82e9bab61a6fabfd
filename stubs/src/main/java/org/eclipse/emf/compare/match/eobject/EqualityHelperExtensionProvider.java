/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.match.eobject;

/**
 * Extends how values are found equal; this stand-in knows no extensions.
 */
public interface EqualityHelperExtensionProvider {

    interface Descriptor {

        interface Registry {
        }
    }
}
