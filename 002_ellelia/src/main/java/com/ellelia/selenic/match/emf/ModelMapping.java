package com.ellelia.selenic.match.emf;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Map/reverse-map between respective model (primary data and generated EMF) versions of nodes.
 *
 *
 *
 * @param <T> mapped node data type.
 */
public class ModelMapping<T> {
    /**
     * Identity maps are used, so equal but distinct nodes are kept as separate entries, and the
     * node classes' equals and hashCode are never called.
     */
    private final Map<T, EObject> objectMap = new IdentityHashMap<>();
    private final Map<EObject, T> eObjectMap = new IdentityHashMap<>();

    /**
     * Construct a new, empty mapping
     */
    public ModelMapping() {

    }

    /**
     * Add a new mapping between the data and EMF models.
     *
     * @param object the data model object.
     * @param eObject the EMF model object.
     */
    public void addMapping(T object, EObject eObject) {
        // Remapping an object does not remove the old reverse entry, so the two maps can then
        // disagree.
        objectMap.put(object, eObject);
        eObjectMap.put(eObject, object);
    }

    /**
     * Lookup the EMF model node for the data model object.
     *
     * @param object the data model object.
     * @return the matching EMF data model object.
     */
    public EObject lookup(T object) {
        return objectMap.get(object);
    }

    /**
     * Lookup the data model object for the EMF model node .
     *
     * @param eObject the EMF data model object.
     * @return the matching data model object.
     */
    public T lookup(EObject eObject) {
        return eObjectMap.get(eObject);
    }
}
