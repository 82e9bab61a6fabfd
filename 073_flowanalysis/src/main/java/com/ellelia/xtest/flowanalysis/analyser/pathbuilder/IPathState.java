package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

/**
 * Indications for user to find user-specific path state.
 * <p>
 * Semantic - classes implementing this interface gather user information which
 * is originated per-path, so the whole state (if any) should be propagated with
 * FlowPath object. Internally all states should have implemented deep clone()
 * method.
 * <p>
 * In most cases it is expected, that single IPathState will hold all
 * requirements for one rule instance from one of the rules groups of rules.
 * <p>
 * See {@link IPathStateFactory} for usage.
 */
public interface IPathState {
}
