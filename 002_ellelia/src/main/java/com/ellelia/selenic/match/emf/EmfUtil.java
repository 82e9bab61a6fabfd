package com.ellelia.selenic.match.emf;

import org.apache.commons.io.output.StringBuilderWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EAttributeImpl;
import org.eclipse.emf.ecore.impl.EClassImpl;
import org.eclipse.emf.ecore.impl.EReferenceImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Utility methods for EMF
 *
 *
 */
public final class EmfUtil {
    private EmfUtil() {
        // Utility class
    }

    /**
     * Create and register an EMF package for similarity matching data.
     *
     * @param name the package name.
     * @param nsPrefix the namespace prefix to use for the package.
     * @param nsURI the namespace URI to use for the package.
     * @return the newly created package.
     */
    public static EPackage createPackage(String name, String nsPrefix, String nsURI) {
        final EPackage ret = EcoreFactory.eINSTANCE.createEPackage();
        ret.setName(name);
        ret.setNsPrefix(nsPrefix);
        ret.setNsURI(nsURI);
        // "Register"
        EPackage.Registry.INSTANCE.put(nsURI, ret);
        return ret;
    }

    /**
     * Create an EMF class for marsheling a portion of the input data.
     *
     * @param ePackage the package in which to create the class.
     * @param name the new class name.
     * @param id the new class id (should be unique within the package).
     * @param superTypes class's super types (i.e. base types in XML).
     * @return the newly created class.
     */
    public static EClass createClass(EPackage ePackage, String name, int id, EClass... superTypes) {
        // The cast needs EcoreFactory to produce EClassImpl, because setClassifierID is called on
        // it.
        final EClassImpl ret = (EClassImpl) EcoreFactory.eINSTANCE.createEClass();
        ret.setName(name);
        ret.setClassifierID(id);
        final List<EClass> superTypeDest = ret.getESuperTypes();
        for (EClass superType : superTypes) {
            superTypeDest.add(superType);
        }
        ePackage.getEClassifiers().add(ret);
        return ret;
    }

    /**
     * Create an EMF attribute for marsheling a portion of the input data.
     *
     * @param owner the parent class.
     * @param name the name of the data field.
     * @param id the feature id (should be unique within the past of the class).
     * @param type the type of data in the field.
     * @return the newly created attribute.
     */
    public static EAttribute createAttribute(EClass owner, String name, int id, EClassifier type) {
        final EAttributeImpl ret = (EAttributeImpl) EcoreFactory.eINSTANCE.createEAttribute();
        ret.setName(name);
        // The feature id is set by hand instead of being derived from the feature's position in
        // the class.
        ret.setFeatureID(id);
        ret.setEType(type);
        owner.getEStructuralFeatures().add(ret);
        return ret;
    }

    /**
     * Create an EMF reference for marsheling a portion of the input data.
     *
     * @param owner the parent class.
     * @param name the name of the data node.
     * @param id the feature id (should be unique within the past of the class).
     * @param type the type of data in the node.
     * @return the newly created reference.
     */
    public static EReference createReference(EClass owner, String name, int id, EClassifier type) {
        final EReferenceImpl ret = (EReferenceImpl) EcoreFactory.eINSTANCE.createEReference();
        ret.setName(name);
        ret.setFeatureID(id);
        ret.setEType(type);
        owner.getEStructuralFeatures().add(ret);
        return ret;
    }

    /**
     * Save the object in original form and persist to string.
     * @param eObject the object to save.
     * @return the serialized object.
     * @throws IOException on serialization error.
     */
    public static String save(EObject eObject) throws IOException {
        final EObject copyRoot = EcoreUtil.copy(eObject);
        final Resource modelResource = createResource(URI.createURI("resource.xml"));
        modelResource.getContents().add(copyRoot);
        return save((XMLResource) modelResource);
    }

    /**
     * Save the resource in original form and persist to string.
     * @param modelResource the resource to save.
     * @return the serialized resource.
     * @throws IOException on serialization error.
     */
    public static String save(XMLResource modelResource) throws IOException {
        try (StringBuilderWriter writer = new StringBuilderWriter()) {
            final Map<String, String> options = new HashMap<>();
            // The encoding is forced to UTF-8, which matches the bytes that load reads.
            options.put(XMLResource.OPTION_ENCODING, StandardCharsets.UTF_8.name());
            modelResource.save(writer, options);
            return writer.toString();
        }
    }

    /**
     * Parse an XML model from a string.
     *
     * @param xml the XML string representing the model.
     * @return the parsed object.
     * @throws IOException on parse error.
     */
    public static EObject load(String xml) throws IOException {
        final Resource modelResource = createResource(URI.createURI("resource.xml"));
        modelResource.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Collections.emptyMap());
        // Returns only the first root, or null for an empty resource.
        return modelResource.getContents().size() > 0 ? modelResource.getContents().get(0) : null;
    }

    /**
     * Create a resource for the given URI.
     *
     * @param modelURI the URI of the resource.
     * @return the created resource (may be a new instance).
     */
    public static Resource createResource(URI modelURI) {
        return createResource(modelURI, new ResourceSetImpl());
    }

    /**
     * Create a resource for the given URI.
     *
     * @param modelURI the URI of the resource.
     * @param resourceSet the resource set in which to create the resource.
     * @return the created resource.
     */
    public static Resource createResource(URI modelURI, ResourceSet resourceSet) {
        final String fileExtension = modelURI.fileExtension();
        // A URI with no extension uses the "*" factory entry.
        String extension = fileExtension != null && fileExtension.length() != 0 ? fileExtension : "*";
        Resource.Factory.Registry registry = resourceSet.getResourceFactoryRegistry();
        // Lookup order is the resource set's registry first, then the global one. When neither has
        // a factory, XMI is installed, so createResource always has a factory to use.
        Object resourceFactory = registry.getExtensionToFactoryMap().get(extension);
        if (resourceFactory == null) {
          registry = Resource.Factory.Registry.INSTANCE;
          resourceFactory = registry.getExtensionToFactoryMap().get(extension);
          if (resourceFactory != null) {
            resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(extension, resourceFactory);
          } else {
            resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(extension, new XMIResourceFactoryImpl());
          }
        }
        return resourceSet.createResource(modelURI);
    }

    /**
     * Validate the EMF data model.
     *
     * @param eObject the object to validate
     * @param logger the output for any error messages.
     * @return <code>true</code> for a valid model, otherwise <code>false</code>
     */
    public static boolean validate(EObject eObject, org.slf4j.Logger logger) {
        final Diagnostic rootDiag = new Diagnostician().validate(eObject);
        // A model counts as valid only when the diagnostic has no children, and the severity of
        // those children is not considered.
        final boolean ret = rootDiag.getChildren().size() == 0;
        if (!ret) {
            final List<Diagnostic> stack = new ArrayList<>();
            stack.add(rootDiag);
            while (!stack.isEmpty()) {
                final Diagnostic d = stack.remove(0);
                logger.debug("{}: {}", d.getSource(), d.getMessage(), d.getException());
                // Children are inserted at the front of the list, which makes the logging a
                // depth-first preorder walk.
                stack.addAll(0, d.getChildren());
            }
        }
        return ret;
    }
}
