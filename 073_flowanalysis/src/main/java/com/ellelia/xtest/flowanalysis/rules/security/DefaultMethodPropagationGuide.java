package com.ellelia.xtest.flowanalysis.rules.security;

/**
 * The guide a tainted data rule uses unless it sets its own: taint is propagated through every
 * call. Matching fragments recognise it and swap in a narrower guide while they check a single
 * call.
 */
public class DefaultMethodPropagationGuide extends MethodPropagationGuide {
}
