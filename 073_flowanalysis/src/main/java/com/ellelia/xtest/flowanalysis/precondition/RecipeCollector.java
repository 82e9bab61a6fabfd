/*
 * Collects recipes keyed by their condition list, so a later recipe with an equal list replaces
 * the earlier one. Recipes with neither conditions nor a path are ignored. remove looks a recipe
 * up by its conditions list.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RecipeCollector {
    /**
     * Lists are hash keys here, so changing a recipe's condition list after it is added breaks
     * later lookups and removal.
     */
    private HashMap<List<Condition>, Recipe> _recipesMap = new HashMap<List<Condition>, Recipe>();

    public void tryToAddPath( Recipe recipe ) {
        if( !isEmptyRecipe( recipe ) )
            _recipesMap.put( recipe.getConditions(), recipe );
    }

    public Collection<Recipe> getRecipes() {
        return _recipesMap.values();
    }

    public void remove( Recipe path ) {
        _recipesMap.remove( path.getConditions() );
    }

    public boolean isEmpty() {
        return _recipesMap.isEmpty();
    }

    public void clear() {
        _recipesMap.clear();
    }

    private boolean isEmptyRecipe( Recipe recipe ) {
        return recipe.getConditions().isEmpty() && recipe.getPath().isEmpty();
    }

}
