package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Class responsible for collection of all possible preconditions paths. Represents result of
 * precondition analysis.
 *
 */
public class RecipeCollector {

  /**
   * Keyed by the condition list, so a recipe with an equal condition list replaces the earlier
   * one.
   */
  private HashMap<List<Condition>, Recipe> _recipesMap = new HashMap<>();

  /**
   * Try adding recipe. Adding can happen only if {@link Recipe} has not empty content (see
   * {@link #isEmptyRecipe(Recipe)}).
   *
   * @param recipe object to be added
   */
  public void tryToAddPath(Recipe recipe) {
    if (!isEmptyRecipe(recipe)) {
      _recipesMap.put(recipe.getConditions(), recipe);
    }
  }

  /**
   * Returns collection of recipes.
   *
   * @return collection of recipes
   */
  public Collection<Recipe> getRecipes() {
    return _recipesMap.values();
  }

  /**
   * Removes {@link Recipe} from collection.
   *
   * @param path object to be removed.
   */
  public void remove(Recipe path) {
    // Removes whichever recipe is stored under an equal condition list, which need not be the same
    // object.
    _recipesMap.remove(path.getConditions());

  }

  /**
   * Recipe is empty when conditions and path are empty.
   *
   * @param recipe object to be checked
   * @return true when recipe is empty, false otherwise
   */
  private boolean isEmptyRecipe(Recipe recipe) {
    return recipe.getConditions().isEmpty() && recipe.getPath().isEmpty();
  }

  /**
   * Check if there is at least one recipe.
   *
   * @return true if exists at least one recipe, false otherwise
   */
  public boolean isEmpty() {
    return _recipesMap.isEmpty();
  }

  public void clear() {
    _recipesMap.clear();
  }
}
