/*
 * Builds parent-linked variable descriptions with generated IDs, then writes each ID back into the
 * recipes' variable arguments. Arguments are deduplicated and sorted by their combined
 * presentation so IDs are handed out in a fixed order, and callable parents are gathered first so
 * call numbers appear only when needed. Every argument is split into its parent chain, and each
 * link gets a description whose ID is looked up by a key built from its ancestry. The ID map and
 * parent set live on the instance and are cleared at the end of each build.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.vardescs;

import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.json.ParentableVariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.utils.URecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WrappedVariableDescriptionBuilder implements IVariableDescriptionBuilder {

   /**
    * Maps an ancestry key to its generated ID; entries are only added during a build, so the map
    * size gives the next ID number.
    */
   private Map<String, String> _argumentToVarDescID = new HashMap<>();
   /**
    * Callable arguments that appear as a parent somewhere in the chains, used to decide whether
    * call numbers are shown.
    */
   private Set<CallableVariableArgument> _callableParents = new HashSet<>();

   private final static String _VAR_DESC_PREFIX = "@v"; //$NON-NLS-1$

   @Override
   public Set<VariableDescription> buildVariableDescriptions(List<Recipe> recipeList) throws PreconditionException {
      //built var descs objects
      Set<VariableDescription> result = new HashSet<>();
      List<VariableArgument> allVarArgs = URecipe.collectAllArguments(recipeList);
      Set<VariableArgument> varArgs = new HashSet<>(allVarArgs);
      // Sorting the deduplicated arguments fixes the order in which IDs are handed out.
      List<ComparableVariableArgument> orderedVarArgs = convert(varArgs);

      // Must run before descriptions are built, because getParentId and getParentSuffix count
      // these parents to decide on call numbers.
      buildCallableParentsSet(orderedVarArgs);

      for (ComparableVariableArgument compVarArg : orderedVarArgs) {
         VariableArgument varArg = compVarArg._argument;
         List<VariableDescriptionArgument> varDescArgs = UArgument.splitByParent(varArg);
         Set<VariableDescription> varDescs = buildVarDescs(varDescArgs);
         result.addAll(varDescs);
      }
      //rename
      List<VariableDescriptionArgument> allSplitedByParentVarArgs = UArgument.splitByParent(allVarArgs);
      // Renames from the full list, not the deduplicated set, so argument objects dropped by the
      // dedupe also receive their IDs.
      renameVariableArguments(allSplitedByParentVarArgs);

      // Clearing lets the same builder start its next build from @v1 with no stale parents.
      _argumentToVarDescID.clear();
      _callableParents.clear();
      return result;
   }

   private void buildCallableParentsSet(List<ComparableVariableArgument> orderedVarArgs) {
      for (ComparableVariableArgument compVarArg : orderedVarArgs) {
         VariableArgument varArg = compVarArg._argument;
         List<VariableDescriptionArgument> varDescArgs = UArgument.splitByParent(varArg);
         // The last link is the argument itself, so only links acting as parents are collected; a
         // call that appears only as a leaf is not counted.
         for (int i = 0; i < varDescArgs.size() - 1; i++) { //iterate all but the last
            VariableDescriptionArgument vDescArg = varDescArgs.get(i);
            if (vDescArg instanceof CallableVariableArgument) {
               _callableParents.add((CallableVariableArgument) vDescArg);
            }
         }
      }

   }

   private List<ComparableVariableArgument> convert(Set<VariableArgument> varArgs) {
      List<ComparableVariableArgument> result = new ArrayList<>();
      for (VariableArgument vArg : varArgs) {
         result.add(new ComparableVariableArgument(vArg));
      }
      Collections.sort(result);
      return result;
   }

   /**
    * Only links that are VariableArgument instances get an ID set; a key that received no ID in
    * the build pass raises PreconditionException.
    */
   private void renameVariableArguments(List<VariableDescriptionArgument> varArgs) throws PreconditionException {
      for (VariableDescriptionArgument varDescArg : varArgs) {
         if (!(varDescArg instanceof VariableArgument)) {
            continue;
         }
         VariableArgument variableArgument = (VariableArgument) varDescArg;
         String sKey = getKey(variableArgument);
         String sID = _argumentToVarDescID.get(sKey);
         if (sID == null) {
            throw new PreconditionException("Cannot find var id for argument : " + variableArgument.getPresentation()); //$NON-NLS-1$
         }
         variableArgument.setVarID(sID);
      }
   }

   private Set<VariableDescription> buildVarDescs(List<VariableDescriptionArgument> varDescArgs) {
      Set<VariableDescription> result = new HashSet<>();
      for (int i = 0; i < varDescArgs.size(); i++) {
         VariableDescriptionArgument vArg = varDescArgs.get(i); //current
         // The previous link in the split list serves as the parent; the first link has none, so
         // its parent ID is the empty string.
         VariableDescriptionArgument parent = (i > 0) ? varDescArgs.get(i - 1) : null; //parent

         String varDescId = getId(vArg);
         String parentVarDescId = getParentId(parent);
         String sName = vArg.getName();
         String sSig = vArg.getSignature();
         String sKind = vArg.getKind();
         String sType = vArg.getVariableDescriptionType();
         VariableDescription vDesc = new ParentableVariableDescription(varDescId, parentVarDescId, sName, sKind, sType,
               sSig);
         result.add(vDesc);
      }
      return result;
   }

   private String getId(VariableDescriptionArgument argument) {
      String sKey = getKey(argument);
      String result = _argumentToVarDescID.get(sKey);
      if (result == null) {
         // Example: with two keys stored, a new key gets @v3, while a repeated key reuses its
         // stored ID.
         result = _VAR_DESC_PREFIX + (_argumentToVarDescID.size() + 1);
         _argumentToVarDescID.put(sKey, result);
      }

      return result;
   }

   private String getParentId(VariableDescriptionArgument argument) {
      if (argument == null)
         return ""; //$NON-NLS-1$

      String sID = getId(argument);
      int mcNumber = getCallNumber(argument);

      if (mcNumber != -1) {
         return sID + "#" + mcNumber; //$NON-NLS-1$
      }
      return sID;
   }

   private int getCallNumber(VariableDescriptionArgument argument) {
      if (argument instanceof CallableVariableArgument) {
         CallableVariableArgument callVarArg = (CallableVariableArgument) argument;
         // The number is shown only when more than one collected callable parent has the same name
         // under a matching parent, e.g. two distinct calls of one method on the same object.
         boolean bShowCallNumber = getNumbersOfCallableVariableArgument(callVarArg.getParent(),
               callVarArg.getName()) > 1;
         return bShowCallNumber ? callVarArg.getCallNumber() : -1;
      } else {
         return -1;
      }
   }

   /**
    * Counts members of the parent set, so arguments that are equal to each other count once.
    */
   private int getNumbersOfCallableVariableArgument(VariableDescriptionArgument parent, String name) {
      int counter = 0;
      for (CallableVariableArgument callVarArg : _callableParents) {
         if (matchArgs(parent, callVarArg.getParent())
               && callVarArg.getName().equals(name)) {
            counter++;
         }
      }
      return counter;
   }

   /**
    * Two absent parents count as a match, so top-level callables with equal names are counted
    * together; method-call parents are compared with equalsIgnoringParameters instead of equals.
    */
   private boolean matchArgs(VariableDescriptionArgument p1, VariableDescriptionArgument p2) {
      if (p1 == null && p2 == null) {
         return true;
      }
      if (p1 == null || p2 == null) {
         return false;
      }
      if (p1 instanceof MethodCallArgument && p2 instanceof MethodCallArgument) {
         return ((MethodCallArgument) p1).equalsIgnoringParameters(p2);
      }
      return p1.equals(p2);
   }

   private String getKey(VariableDescriptionArgument argument) {
      String sParentKey = getParentSuffix(argument);
      String sArgKey = getKeyName(argument);
      // A key is the ancestry suffix, '_', then name, '_' and description type; e.g. for bb of
      // type primitive_int under parent P, the key is the suffix for P followed by
      // '_bb_primitive_int'.
      return sParentKey + "_" + sArgKey; //$NON-NLS-1$
   }

   private String getKeyName(VariableDescriptionArgument argument) {
      return argument.getName() + "_" + argument.getVariableDescriptionType(); //$NON-NLS-1$
   }

   /**
    * Recurses to the root first, so each ancestor contributes, outermost first, its
    * nameWithParent, '_', its type, its call number when shown, and '|'; a top-level argument
    * yields an empty suffix.
    */
   private String getParentSuffix(VariableDescriptionArgument argument) {
      StringBuilder sb = new StringBuilder();
      VariableDescriptionArgument parent = UArgument.getParent(argument);
      if (parent != null) {
         sb.append(getParentSuffix(parent));
         sb.append(UArgument.getNameWithParent(parent));
         sb.append("_"); //$NON-NLS-1$
         sb.append(parent.getVariableDescriptionType());
         int callNumber = getCallNumber(parent);
         if (callNumber != -1) {
            sb.append(callNumber);
         }
         sb.append("|"); //$NON-NLS-1$
      }
      return sb.toString();
   }

   /**
    * Wraps an argument so it can be sorted by the concatenated presentations of its parent chain;
    * the string is rebuilt on every comparison.
    */
   private static class ComparableVariableArgument implements Comparable<ComparableVariableArgument> {

      private VariableArgument _argument;

      public ComparableVariableArgument(VariableArgument argument) {
         super();
         this._argument = argument;
      }

      private String combinePresentation() {
         StringBuilder sb = new StringBuilder();
         List<VariableDescriptionArgument> parts = UArgument.splitByParent(_argument);
         for (VariableDescriptionArgument part : parts) {
            sb.append(part.getPresentation()).append(""); //$NON-NLS-1$
         }
         return sb.toString();
      }

      @Override
      public int compareTo(ComparableVariableArgument o) {
         return this.combinePresentation().compareTo(o.combinePresentation());
      }

   }
}
