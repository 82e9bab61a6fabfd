/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.postprocessor;

import java.util.regex.Pattern;

public class BasicPostProcessorDescriptorImpl implements IPostProcessor.Descriptor {

    private final IPostProcessor postProcessor;
    private final Pattern nsURI;
    private final Pattern resourceURI;

    /**
     * @param resourceURI resources the processor applies to; this stand-in compares models, not
     * resources, and only checks the namespace URI.
     */
    public BasicPostProcessorDescriptorImpl(IPostProcessor postProcessor, Pattern nsURI, Pattern resourceURI) {
        this.postProcessor = postProcessor;
        this.nsURI = nsURI;
        this.resourceURI = resourceURI;
    }

    @Override
    public IPostProcessor getPostProcessor() {
        return postProcessor;
    }

    @Override
    public Pattern getNsURI() {
        return nsURI;
    }
}
