/*
 * Stand-in for EMF Compare (org.eclipse.emf.compare), which no package registry serves: the
 * match engine only (proximity matching of two EMF models, match post processors); no diff,
 * merge or conflict detection.
 */
package org.eclipse.emf.compare.postprocessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.compare.scope.IComparisonScope;

public class PostProcessorDescriptorRegistryImpl<K> implements IPostProcessor.Descriptor.Registry<K> {

    private final Map<K, IPostProcessor.Descriptor> descriptors = new LinkedHashMap<>();

    public PostProcessorDescriptorRegistryImpl() {
    }

    @Override
    public synchronized IPostProcessor.Descriptor put(K key, IPostProcessor.Descriptor descriptor) {
        return descriptors.put(key, descriptor);
    }

    @Override
    public synchronized List<IPostProcessor> getPostProcessors(IComparisonScope scope) {
        Set<String> nsURIs = scope.getNsURIs();
        List<IPostProcessor> ret = new ArrayList<>();
        for (IPostProcessor.Descriptor descriptor : descriptors.values()) {
            if (descriptor.getNsURI() == null || nsURIs.stream().anyMatch(uri -> descriptor.getNsURI().matcher(uri).matches())) {
                ret.add(descriptor.getPostProcessor());
            }
        }
        return ret;
    }
}
