/*
 * Numbers every parent-chain segment of the recipes' variable arguments with ids "@v1", "@v2", and
 * so on. It emits one parentable description per segment that points to its parent's id, then
 * stamps the ids back onto every argument occurrence through setVarID. The steps run in a fixed
 * order: collect all arguments with duplicates, deduplicate, sort by combined presentation so
 * numbering is deterministic, record callable parents, build descriptions, then rename. Id and
 * parent state live in instance fields that are filled during one call and cleared at its end.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.vardescs;

import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.io.ParentableVariableDescription;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.io.utils.URecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds description for function argument, the description (dependencies) is based on previous
 * arguments, each part of an argument gets its own id referring to the id of its parent.<br/>
 * For variable a1.a2.a3 this method produces:<br/>
 * <pre>
 * @v1=a1
 * @v2=@v1.a2
 * @v3=@v2.a3
 * </pre> <br/>
 * {@link WrappedVariableDescriptionBuilder} supports call description style e.g. a1.a2.a3(a4.a5)()()
 */
public class WrappedVariableDescriptionBuilder implements IVariableDescriptionBuilder
{
    /**
     * Maps a segment key from getKey to its id; the map's size plus one supplies the next id
     * number, so ids follow the order in which keys are first requested.
     */
    private Map<String, String> _argumentToVarDescID = new HashMap<String, String>();
    /**
     * Callable segments that appear before the last position of some chain, meaning they have a
     * child. They decide whether a call number is added to ids and keys.
     */
    private Set<CallableVariableArgument> _callableParents = new HashSet<CallableVariableArgument>();
    private static final String _VAR_DESC_PREFIX = "@v";

    @Override
    public Set<VariableDescription> buildVariableDescriptions( List<Recipe> recipes ) throws PreconditionException
    {
        Set<VariableDescription> result = new HashSet<VariableDescription>();
        List<VariableDescriptionArgument> allVarArgs = URecipe.collectAllArguments( recipes );
        // Deduplicated so each distinct argument is described once; the full list is kept so
        // renaming can reach every occurrence.
        Set<VariableDescriptionArgument> varArgs = new HashSet<VariableDescriptionArgument>( allVarArgs );
        // Sorting fixes the order in which ids are assigned, so numbering does not depend on
        // HashSet iteration order.
        List<ComparableVariableArgument> orderedVarArgs = convert( varArgs );
        // Must run before the description loop, because getParentId and getKey read
        // _callableParents through getCallNumber.
        buildCallableParentsSet( orderedVarArgs );

        for( ComparableVariableArgument compVarArg : orderedVarArgs ) {
            VariableDescriptionArgument varArg = compVarArg._argument;
            List<VariableDescriptionArgument> varDescArgs = UArgument.splitByParent( varArg );
            Set<VariableDescription> varDescs = buildVarDescs( varDescArgs );

            result.addAll( varDescs );
        }

        // Uses the list with duplicates so every occurrence object gets setVarID, not just the
        // representative kept in the set; a segment whose key was never assigned an id makes
        // renameVariableArguments throw.
        List<VariableDescriptionArgument> allSplitedByParentVarArgs = UArgument.splitByParent( allVarArgs );
        renameVariableArguments( allSplitedByParentVarArgs );
        // Clearing lets the same instance build again, with ids restarting at "@v1".
        _argumentToVarDescID.clear();
        _callableParents.clear();

        return result;
    }

    private void buildCallableParentsSet( List<ComparableVariableArgument> orderedVarArgs )
    {
        for( ComparableVariableArgument compVarArg : orderedVarArgs ) {
            VariableDescriptionArgument varArg = compVarArg._argument;
            List<VariableDescriptionArgument> varDescArgs = UArgument.splitByParent( varArg );
            // The last segment is skipped because only segments with a child count as callable
            // parents.
            for( int i = 0; i < varDescArgs.size() - 1; i++ ) {
                VariableDescriptionArgument vDescArg = varDescArgs.get( i );
                if( vDescArg instanceof CallableVariableArgument )
                    _callableParents.add( (CallableVariableArgument)vDescArg );
            }
        }
    }

    private List<ComparableVariableArgument> convert( Set<VariableDescriptionArgument> varArgs )
    {
        List<ComparableVariableArgument> result = new ArrayList<ComparableVariableArgument>();
        for( VariableDescriptionArgument vArg : varArgs ) {
            result.add( new ComparableVariableArgument( vArg ) );
        }
        Collections.sort( result );
        return result;
    }

    private void renameVariableArguments( List<VariableDescriptionArgument> varArgs ) throws PreconditionException
    {
        for( VariableDescriptionArgument varDescArg : varArgs ) {
            String sKey = getKey( varDescArg );
            String sID = _argumentToVarDescID.get( sKey );
            if( sID == null ) {
                throw new PreconditionException( "Cannot find var id for argument : " + varDescArg.getPresentation() );
            }
            varDescArg.setVarID( sID );
        }
    }

    private Set<VariableDescription> buildVarDescs( List<VariableDescriptionArgument> varDescArgs )
        throws PreconditionException
    {
        Set<VariableDescription> result = new HashSet<VariableDescription>();
        // Treats element i-1 as the parent of element i, so splitByParent must return segments
        // from the root outward; the parent's id already exists because it was assigned in the
        // previous iteration.
        for( int i = 0; i < varDescArgs.size(); i++ ) {
            VariableDescriptionArgument vArg = varDescArgs.get( i );
            validate( vArg );

            // The first segment has no parent, and getParentId returns "" for it.
            VariableDescriptionArgument parent = i > 0 ? varDescArgs.get( i - 1 ) : null;

            String varDescId = getId( vArg );
            String parentVarDescId = getParentId( parent );

            String sName = vArg.getName();
            String sSig = vArg.getSignature();
            String sKind = vArg.getKind();
            String sType = vArg.getVariableDescriptionType();

            VariableDescription vDesc = new ParentableVariableDescription( varDescId, parentVarDescId, sName, sKind,
                                                                           sType, sSig );
            result.add( vDesc );
        }
        return result;
    }

    private void validate( VariableDescriptionArgument vArg ) throws PreconditionException
    {
        // Kind "StringConstant" is exempt from the name and signature checks; every other kind
        // must have both.
        if(UString.isEmpty( vArg.getName() ) && !vArg.getKind().equals( "StringConstant" )) {
            throw new PreconditionException( "Cannot create variable description cause name of vArg is empty" );
        }

        if(UString.isEmpty( vArg.getSignature() ) && !vArg.getKind().equals( "StringConstant" )) {
            throw new PreconditionException( "Cannot create variable description cause signature of vArg is empty" );
        }

        if(UString.isEmpty( vArg.getKind() )) {
            throw new PreconditionException( "Cannot create variable description cause kind of vArg is empty" );
        }

        if(UString.isEmpty( vArg.getVariableDescriptionType() )) {
            throw new PreconditionException( "Cannot create variable description cause type of vArg is empty" );
        }
    }

    private String getId( VariableDescriptionArgument argument )
    {
        String sKey = getKey( argument );
        String result = _argumentToVarDescID.get( sKey );
        if( result == null ) {
            // For example, with two keys already mapped, a new key gets "@v3".
            result = _VAR_DESC_PREFIX + (_argumentToVarDescID.size() + 1);
            _argumentToVarDescID.put( sKey, result );
        }
        return result;
    }

    private String getParentId( VariableDescriptionArgument argument )
    {
        if( argument == null ) {
            return "";
        }

        String sID = getId( argument );
        int mcNumber = getCallNumber( argument );
        // For example, id "@v4" with call number 2 gives "@v4#2"; this happens only when the call
        // number is shown.
        if( mcNumber != -1 ) {
            return sID + "#" + mcNumber;
        }

        return sID;
    }

    private int getCallNumber( VariableDescriptionArgument argument )
    {
        if( argument instanceof CallableVariableArgument ) {
            CallableVariableArgument callVarArg = (CallableVariableArgument)argument;
            // Counts the callable parents that have a matching parent and the same name. The
            // number is shown only when there is more than one, so a single call keeps a plain id.
            boolean bShowCallNumber = getNumbersOfCallableVariableArgument( callVarArg.getParent(),
                                                                            callVarArg.getName() ) > 1;
            return bShowCallNumber ? callVarArg.getCallNumber() : -1;
        }

        return -1;
    }

    private int getNumbersOfCallableVariableArgument( VariableDescriptionArgument parent, String name )
    {
        int counter = 0;
        for( CallableVariableArgument callVarArg : _callableParents ) {
            if( matchArgs( parent, callVarArg.getParent() ) && callVarArg.getName().equals( name ) ) {
                counter++;
            }
        }

        return counter;
    }

    private boolean matchArgs( VariableDescriptionArgument p1, VariableDescriptionArgument p2 )
    {
        // Two null parents match, so root-level callables with the same name are counted together.
        if( p1 == null && p2 == null )
            return true;
        else if( p1 != null && p2 != null ) {
            if( p1 instanceof MethodCallArgument && p2 instanceof MethodCallArgument ) {
                // Two method calls match even when their parameters differ.
                return ((MethodCallArgument)p1).equalsIgnoringParameters( p2 );
            }

            return p1.equals( p2 );
        }

        return false;
    }

    private String getKey( VariableDescriptionArgument argument )
    {
        String sParentKey = getParentSuffix( argument );
        String sArgKey = getKeyName( argument );
        // For a root argument x of type int there is no parent suffix, so the key is "_x_int";
        // descendants prefix their ancestors' suffixes.
        return sParentKey + "_" + sArgKey;
    }

    private String getKeyName( VariableDescriptionArgument argument )
    {
        return argument.getName() + "_" + argument.getVariableDescriptionType();
    }

    private String getParentSuffix( VariableDescriptionArgument argument )
    {
        StringBuilder sb = new StringBuilder();
        VariableDescriptionArgument parent = UArgument.getParent( argument );
        if( parent != null ) {
            // Recursing first puts ancestors in root-to-nearest order, each ending with "|".
            sb.append( getParentSuffix( parent ) );
            sb.append( UArgument.getNameWithParent( parent ) );
            sb.append( "_" );
            sb.append( parent.getVariableDescriptionType() );

            // Including the call number keeps separate calls of the same callable apart, so their
            // children get distinct keys and ids.
            int callNumber = getCallNumber( parent );
            if( callNumber != -1 ) {
                sb.append( callNumber );
            }
            sb.append( "|" );
        }

        return sb.toString();
    }

    /**
     * Wraps an argument to give it an ordering by the text of its whole parent chain, which
     * convert uses to sort before ids are assigned.
     */
    private static class ComparableVariableArgument implements Comparable<ComparableVariableArgument>
    {
        private VariableDescriptionArgument _argument;

        public ComparableVariableArgument( VariableDescriptionArgument argument )
        {
            _argument = argument;
        }

        /**
         * Concatenates the presentations of all segments from splitByParent with no separator,
         * since the appended "" adds nothing.
         */
        private String combinePresentation()
        {
            StringBuilder sb = new StringBuilder();
            List<VariableDescriptionArgument> asd = UArgument.splitByParent( _argument );
            for( VariableDescriptionArgument varg : asd ) {
                sb.append( varg.getPresentation() ).append( "" );
            }
            return sb.toString();
        }

        @Override
        public int compareTo( ComparableVariableArgument o )
        {
            // The combined presentation is rebuilt for both sides on every comparison.
            return combinePresentation().compareTo( o.combinePresentation() );
        }
    }
}
