/*
 * Gathers output paths keyed by their condition list, so adding a path whose list equals an
 * existing key replaces the earlier path. Paths with no conditions and no path lines are dropped.
 * Keys rely on List equality, which compares element by element.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.precondition.condition.ICondition;
import com.ellelia.xtest.flowanalysis.precondition.json.output.PreconditionOutputPath;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PreconditionOutputPathCollector {

    /**
     * A key list changed after insertion may no longer be found by remove or a replacing put.
     */
    private HashMap<List<ICondition>, PreconditionOutputPath> _outputPaths;

    public PreconditionOutputPathCollector() {
        _outputPaths = new HashMap<List<ICondition>, PreconditionOutputPath>();
    }

    public void tryToAddPath(PreconditionOutputPath path) {
        if (!isEmptyPath(path)) {
            _outputPaths.put(path.getConditions(), path);
        }
    }

    /**
     * Returns the map's live values view, which reflects later adds, removals and clear.
     */
    public Collection<PreconditionOutputPath> getPaths() {
        return _outputPaths.values();
    }

    public void remove(PreconditionOutputPath path) {
        _outputPaths.remove(path.getConditions());
    }

    public boolean isEmpty() {
        return _outputPaths.isEmpty();
    }

    public void clear() {
        _outputPaths.clear();
    }

    private boolean isEmptyPath(PreconditionOutputPath path) {
        // A path is dropped only when both parts are empty; conditions without lines, or lines
        // without conditions, are kept.
        return path.getConditions().isEmpty() && path.getPathLines().isEmpty();
    }
}
