/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * The Ecore model of comparisons, built at class load and registered under its namespace URI, so
 * comparisons can be copied and saved like any model.
 */
public final class CompareModel {

    public static final String NS_URI = "http://www.eclipse.org/emf/compare";

    static final EPackage PACKAGE;
    static final EClass COMPARISON;
    static final EClass MATCH;
    static final EReference COMPARISON_MATCHES;
    static final EReference MATCH_SUBMATCHES;
    static final EReference MATCH_LEFT;
    static final EReference MATCH_RIGHT;

    static {
        EcoreFactory factory = EcoreFactory.eINSTANCE;
        PACKAGE = factory.createEPackage();
        PACKAGE.setName("compare");
        PACKAGE.setNsPrefix("compare");
        PACKAGE.setNsURI(NS_URI);
        COMPARISON = createClass("Comparison");
        MATCH = createClass("Match");
        // This stub defines only the Comparison and Match classes and four references; the
        // library's package defines many more classes and features.
        COMPARISON_MATCHES = createReference(COMPARISON, "matches", MATCH, true, ETypedElement.UNBOUNDED_MULTIPLICITY);
        MATCH_SUBMATCHES = createReference(MATCH, "submatches", MATCH, true, ETypedElement.UNBOUNDED_MULTIPLICITY);
        MATCH_LEFT = createReference(MATCH, "left", EcorePackage.Literals.EOBJECT, false, 1);
        MATCH_RIGHT = createReference(MATCH, "right", EcorePackage.Literals.EOBJECT, false, 1);
        PACKAGE.setEFactoryInstance(new EFactoryImpl() {
            @Override
            public EObject create(EClass eClass) {
                if (eClass == COMPARISON) {
                    return new ComparisonImpl();
                }
                if (eClass == MATCH) {
                    return new MatchImpl();
                }
                return super.create(eClass);
            }
        });
        EPackage.Registry.INSTANCE.put(NS_URI, PACKAGE);
    }

    private CompareModel() {
    }

    private static EClass createClass(String name) {
        EClass ret = EcoreFactory.eINSTANCE.createEClass();
        ret.setName(name);
        PACKAGE.getEClassifiers().add(ret);
        return ret;
    }

    private static EReference createReference(EClass owner, String name, EClass type, boolean containment, int upperBound) {
        EReference ret = EcoreFactory.eINSTANCE.createEReference();
        ret.setName(name);
        ret.setEType(type);
        ret.setContainment(containment);
        ret.setUpperBound(upperBound);
        owner.getEStructuralFeatures().add(ret);
        return ret;
    }
}
