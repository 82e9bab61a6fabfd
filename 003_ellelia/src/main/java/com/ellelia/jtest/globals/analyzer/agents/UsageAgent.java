/*
 * Gathers type, method and field usages from one compilation unit. collect builds a UsageSearcher
 * over the unit and three listeners bound to the given compilation, runs a single search that
 * feeds all three, then keeps each listener's resulting array. getEntitiesToSave joins those
 * arrays into a new list, types first, then methods, then fields; the arrays stay null until
 * collect has run.
 */
package com.ellelia.jtest.globals.analyzer.agents;

import com.ellelia.jtest.database.api.entities.IGCompilation;
import com.ellelia.jtest.database.entities.GFieldUsage;
import com.ellelia.jtest.database.entities.GMethodUsage;
import com.ellelia.jtest.database.entities.GTypeUsage;
import com.ellelia.jtest.database.entities.IGEntity;
import com.ellelia.jtest.database.exceptions.DAOException;
import com.ellelia.jtest.globals.analyzer.agents.usages.UsageFieldListener;
import com.ellelia.jtest.globals.analyzer.agents.usages.UsageMethodListener;
import com.ellelia.jtest.globals.analyzer.agents.usages.UsageSearcher;
import com.ellelia.jtest.globals.analyzer.agents.usages.UsageTypeListener;
import com.ellelia.jtest.parser.api.java.IXCompilationUnit;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class UsageAgent {
    private GTypeUsage[] _gTypeUsages = null;
    private GMethodUsage[] _gMethodUsages = null;
    private GFieldUsage[] _gFieldUsages = null;

    /**
     * Each call replaces the arrays from the previous call, so nothing from an earlier unit is
     * kept.
     */
    public void collect(IGCompilation gCompilation, IXCompilationUnit xCompilationUnit) throws DAOException {
        UsageSearcher searcher = new UsageSearcher(xCompilationUnit);
        UsageTypeListener usageTypeListener = new UsageTypeListener(gCompilation);
        UsageMethodListener usageMethodListener = new UsageMethodListener(gCompilation);
        UsageFieldListener usageFieldListener = new UsageFieldListener(gCompilation);
        searcher.search(usageTypeListener, usageMethodListener, usageFieldListener);
        _gTypeUsages = usageTypeListener.getUsages();
        _gMethodUsages = usageMethodListener.getUsages();
        _gFieldUsages = usageFieldListener.getUsages();
    }

    public int getCheckedElements() {
        // Always reports zero checked elements, whatever was collected.
        return 0;
    }

    public List<IGEntity> getEntitiesToSave() {
        List<IGEntity> entitiesToSave = new LinkedList<>();
        entitiesToSave.addAll(Arrays.asList(_gTypeUsages));
        entitiesToSave.addAll(Arrays.asList(_gMethodUsages));
        entitiesToSave.addAll(Arrays.asList(_gFieldUsages));
        return entitiesToSave;
    }
}
