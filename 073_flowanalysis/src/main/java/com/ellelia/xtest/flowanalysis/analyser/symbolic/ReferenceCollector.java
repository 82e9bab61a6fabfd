/*
 * Collects the references through which a starting region of a simulation state can be reached,
 * each one a localized reference plus a chain of region operations. A traverser walks the state
 * outward from the initial region and calls back into StateVisitor. Each callback takes the
 * operation lists already recorded for the region being left, prepends one operation (field
 * selection, array access, pointer dereference or arithmetic) and records the result for the
 * region reached. When a localized reference is reached, its lists become References. Unknown
 * array indices and fact values open branch descriptions on a stack, which are popped once the
 * index's own references are collected. The visitor keeps per-call state, so init must run before
 * each traversal.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementAccessOperation;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IRegionOperation;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IRegionOperationVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.KnownIndexArrayElementAccessOperation;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.KnownSecondOperandArithmeticOperation;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ObjectFieldSelection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.PointerDereference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.PointerFieldSelection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.UnknownIndexArrayElementAccessOperation;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.UnknownSecondOperandArithmeticOperation;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferenceCollector {

  private final AbstractSimulationState _simulationState;
  /**
   * Reused across calls; getReferencesCollection resets its state through init before every
   * traversal.
   */
  private final StateVisitor _visitor;
  private final SimulationStateTraverser _traverser;

  public ReferenceCollector( AbstractSimulationState simulationState ) {
    this( simulationState, null );
  }

  public ReferenceCollector( AbstractSimulationState simulationState, Comparator<? super Region> regionsComparator ) {
    this( simulationState, regionsComparator, new StateVisitor() );
  }

  public ReferenceCollector( AbstractSimulationState simulationState, Comparator<? super Region> regionsComparator,
      StateVisitor visitor ) {
    _simulationState = simulationState;
    // Without a comparator, regions are traversed in plain order; with one, an ordered traverser
    // is used.
    if( regionsComparator == null ) {
      _traverser = new SimulationStateTraverser( _simulationState );
    } else {
      _traverser = new OrderedSimulationStateTraverser( _simulationState, regionsComparator, true, true );
    }
    _visitor = visitor;
  }

  public final Collection<References.Reference> getReferencesCollection( Region initialRegion ) {
    // init must come first: it clears earlier results and pushes one description whose initial
    // region maps to a single empty operation list.
    _visitor.init( _simulationState, initialRegion );
    _traverser.traverse( initialRegion, _visitor );
    // The result comes from the topmost description on the stack, which is the main one only if
    // every branch opened during traversal was popped.
    Collection<References.Reference> result = _visitor.getReferencesCollection();
    return result;
  }

  public References getReferencesForRegion( Region initialRegion ) {
    return References.asReferences( getReferencesCollection( initialRegion ) );
  }

  /*default*/ static boolean addPointerDereference( LinkedList<IRegionOperation> operationList,
      PointerDereference pointerDereference, IModelGeneralType pointerType, boolean bRefersToArray ) {
    // Modifies the list in place and returns false when the dereference cannot be matched against
    // the list's leading field selections.
    return new PointerDerefereceAdder( operationList, pointerDereference, pointerType, bRefersToArray )
        .addPointerDereference();
  }

  /**
   * A structure region yields null, which makes the caller skip the drop. An array yields the
   * pointer type of its initial component type. Anything else is cast to ScalarRegion and yields
   * its own type.
   */
  private static IModelGeneralType findPointerType( Region reference ) {
    if( reference instanceof StructureRegion ) {
      return null;
    } else if( reference instanceof ArrayRegion ) {
      IModelGeneralType componentType = ((ArrayRegion)reference).getGeneralType().getInitialComponentType();
      return componentType.getPointerType();
    } else {
      ScalarRegion referenceScalarRegion = (ScalarRegion)reference;
      return referenceScalarRegion.getType();
    }
  }

  /**
   * Copies each list and prepends the operation, leaving the input untouched: lists [[a],[b,c]]
   * with operation X give [[X,a],[X,b,c]], and an empty input gives an empty output.
   */
  private static ArrayList<LinkedList<IRegionOperation>> addReferences( IRegionOperation operation,
      ArrayList<LinkedList<IRegionOperation>> references ) {
    ArrayList<LinkedList<IRegionOperation>> referencesToParent = new ArrayList<>();
    int referencesSize = references.size();
    for( int i = 0; i < referencesSize; i++ ) {
      LinkedList<IRegionOperation> parentFieldList = new LinkedList<>( references.get( i ) );
      parentFieldList.addFirst( operation );
      referencesToParent.add( parentFieldList );
    }
    return referencesToParent;
  }

  static public class StateVisitor extends SimulationStateTraverserVisitor {

    private AbstractSimulationState _simulationState = null;
    /**
     * Stack of descriptions: the first is the main one and later ones are branches opened for
     * unknown values.
     */
    private final LinkedList<RegionDescription> _descriptions = new LinkedList<>();
    /**
     * Caches the references collected per value, because collecting a value pops its branches and
     * can only be done once.
     */
    private final Map<Value, Collection<References.Reference>> _referencesToValues = new HashMap<>();

    protected StateVisitor() {
      super();
    }

    void init( AbstractSimulationState simulationState, Region initialRegion ) {
      _simulationState = simulationState;
      _descriptions.clear();
      _referencesToValues.clear();
      _descriptions.addLast( new RegionDescription( initialRegion, Collections.<Region> emptySet() ) );
    }

    @Override
    public boolean visit( Region region ) {
      // Set.add returns false when the region was already seen in the current description. A
      // branch starts with a copy of its parent's visited set, so regions first visited inside a
      // branch are never added to the parent's set.
      return getCurrentRegionDescription()._visitedRegions.add( region );
    }

    @Override
    public void localizedReferenceReached( LocalizedReference localizedReference, Region region ) {
      List<LinkedList<IRegionOperation>> references = getCurrentReferences( region );
      // May be null. In that case the reference still counts but takes no part in the
      // temporary-variable filtering.
      Region referenceTarget = USimulationStateReading.getReferenceTarget( _simulationState, region );
      RegionDescription current = getCurrentRegionDescription();
      for( LinkedList<IRegionOperation> opList : references ) {
        References.Reference reference = new References.Reference( localizedReference, opList );
        current.addReference( reference, referenceTarget );
      }
    }

    @Override
    public final void dropFromReferredRegionToReference( Region referredRegion, Value referenceValue,
        Region reference ) {
      RegionDescription current = getCurrentRegionDescription();
      // The first path into a region wins; later drops into the same region in this description
      // are ignored.
      if( current._map.containsKey( reference ) ) {
        return;
      }

      IModelGeneralType pointerType = findPointerType( reference );
      if( pointerType == null ) {
        return;
      }

      boolean bRefersToArray = referredRegion instanceof ArrayRegion;

      ArrayList<LinkedList<IRegionOperation>> referencesToReference = new ArrayList<>();
      ArrayList<LinkedList<IRegionOperation>> references = getCurrentReferences( referredRegion );
      // One dereference object is built per drop and passed with every copied list.
      PointerDereference deref = createPointerDereference( referredRegion, pointerType );
      int referencesSize = references.size();
      for( int i = 0; i < referencesSize; i++ ) {
        LinkedList<IRegionOperation> list = new LinkedList<>( references.get( i ) );
        // Lists the adder cannot rewrite consistently are dropped. An empty list is still recorded
        // below, which also blocks later drops into this reference.
        if( addPointerDereference( list, deref, pointerType, bRefersToArray ) ) {
          referencesToReference.add( list );
        }
      }

      current._map.put( reference, referencesToReference );
    }

    @Override
    public final void dropFromFieldToParent( FieldBinding fieldBinding ) {
      // Moving from a field to its owner is recorded as selecting that source field.
      dropFromSubRegionToParent( fieldBinding, new ObjectFieldSelection( fieldBinding.getSourceField() ) );
    }

    @Override
    public final void dropFromElementToArray( ArrayElementBinding arrayElementBinding ) {
      Value indexValue = arrayElementBinding.getIndex();
      RefineableGeneralType arrayType = arrayElementBinding.getContainingArrayRegion().getGeneralType();
      ArrayElementAccessOperation arrayElementAccessOperation;

      // A constant index gives a known-index access. Otherwise the branches opened for that index
      // value are popped, and their collected references describe the index.
      if( indexValue instanceof IntegerConstant ) {
        arrayElementAccessOperation = new KnownIndexArrayElementAccessOperation( arrayType,
            (IntegerConstant)indexValue );
      } else {
        Collection<References.Reference> referencesToIndex = collectReferences( indexValue );
        arrayElementAccessOperation = new UnknownIndexArrayElementAccessOperation( arrayType,
            References.asReferences( referencesToIndex ) );
      }

      dropFromSubRegionToParent( arrayElementBinding, arrayElementAccessOperation );
    }

    @Override
    public final void dropFromArrayElementToReferenceToIndex( ArrayElementBinding arrayElementBinding,
        Region referenceToIndex ) {
      // The cast assumes an unknown index. A branch rooted at the region holding the index is
      // opened, so the traversal from there gathers the references to the index.
      createBranchForRegion( referenceToIndex, (UnknownValue)arrayElementBinding.getIndex() );
    }

    @Override
    public final boolean dropBetweenFactValues( Region from, FactValueType fromType, Region to, FactValueType toType,
        BinaryExpressionFact fact, boolean generateOperation ) {
      Operator operator = fact.getOperator();
      // The fact's operator is used as is only when moving away from the fact's result. From an
      // operand, invertArithmeticOperator is applied.
      if( fromType != FactValueType.RESULT ) {
        operator = ((BinaryOperator)operator).invertArithmeticOperator();
      }

      if( generateOperation ) {
        // When the target is the result, the source's operand type selects the other operand;
        // otherwise the target's operand type does.
        return generateArithmeticOperation( from, to, fact.getExpression(), operator, toType == FactValueType.RESULT
            ? fromType
            : toType );
      } else {
        // Without a generated operation, only an unknown target value opens a branch and returns
        // true. A constant target returns false.
        Value toValue = toType.getValue( fact );
        if( toValue instanceof UnknownValue ) {
          createBranchForRegion( to, (UnknownValue)toValue );
          return true;
        }
      }

      return false;
    }

    public final Collection<References.Reference> getReferencesCollection() {
      return getCurrentRegionDescription().getResult();
    }

    private void createBranchForRegion( Region region, UnknownValue value ) {
      // The branch starts with a copy of the current visited set, so regions already seen are not
      // walked again inside it.
      _descriptions.addLast( new RegionDescription( region, value, getCurrentRegionDescription()._visitedRegions ) );
    }

    private boolean generateArithmeticOperation( Region from, Region to, BinaryExpression expression, Operator operator,
        FactValueType operandType ) {
      Value otherOperand = operandType.getOtherOperandValue( expression );
      IRegionOperation operation;

      // A constant second operand is stored directly. Any other operand is described by its own
      // references, which come from the cache or from popping its branches.
      if( otherOperand instanceof IntegerConstant ) {
        operation = new KnownSecondOperandArithmeticOperation( operator, (Constant)otherOperand );
      } else {
        operation = new UnknownSecondOperandArithmeticOperation( operator,
            References.asReferences( getReferencesToValue( otherOperand ) ) );
      }

      ArrayList<LinkedList<IRegionOperation>> references = getCurrentReferences( from );
      // Unlike the other drops, this overwrites any lists already recorded for the target in the
      // current description.
      getCurrentRegionDescription()._map.put( to, addReferences( operation, references ) );

      return true;
    }

    private Collection<References.Reference> getReferencesToValue( Value value ) {
      Collection<References.Reference> result = _referencesToValues.get( value );

      if( result == null ) {
        result = collectReferences( value );
        _referencesToValues.put( value, result );
      }

      return result;
    }

    private Collection<References.Reference> collectReferences( Value value ) {
      Collection<References.Reference> result = new LinkedHashSet<>();
      RegionDescription current = getCurrentRegionDescription();

      // Pops every consecutive top description opened for this value and merges their results. The
      // loop stops at the main description because its index value is null, and yields an empty
      // set if the top is not a branch for this value.
      while( current._indexValue != null && current._indexValue.equals( value ) ) {
        result.addAll( current.getResult() );
        _descriptions.removeLast();
        current = _descriptions.getLast();
      }

      return result;
    }

    private RegionDescription getCurrentRegionDescription() {
      return _descriptions.getLast();
    }

    private ArrayList<LinkedList<IRegionOperation>> getCurrentReferences( Region region ) {
      // Descriptions are searched from the oldest, so a region's lists from an outer description
      // take precedence over lists in a newer branch.
      for( RegionDescription previousDescription : _descriptions ) {
        ArrayList<LinkedList<IRegionOperation>> result = previousDescription._map.get( region );
        if( result != null ) {
          return result;
        }
      }
      // An unknown region yields a fresh empty list, so any operation prepended to it produces no
      // references.
      return new ArrayList<>();
    }

    private void dropFromSubRegionToParent( SubRegionBinding subRegionBinding, IRegionOperation regionOperation ) {
      CompoundRegion containingRegion = subRegionBinding.getContainingRegion();
      RegionDescription current = getCurrentRegionDescription();
      // The first binding that reaches a container wins in this description.
      if( current._map.containsKey( containingRegion ) ) {
        return;
      }

      ArrayList<LinkedList<IRegionOperation>> references = getCurrentReferences( subRegionBinding.getRegion() );
      current._map.put( containingRegion, addReferences( regionOperation, references ) );
    }

  }

  /**
   * Prepends a pointer step to an operation list, choosing the step by the kind of the list's
   * current first operation. _bResult stays true unless a pointer-to-first-field pattern is only
   * partly matched.
   */
  private static final class PointerDerefereceAdder implements IRegionOperationVisitor {

    private final LinkedList<IRegionOperation> _operationList;
    private final PointerDereference _pointerDereference;
    private final IModelGeneralType _pointerType;
    private final boolean _bRefersToArray;
    private boolean _bResult = true;

    PointerDerefereceAdder( LinkedList<IRegionOperation> operationList, PointerDereference pointerDereference,
        IModelGeneralType pointerType, boolean bRefersToArray ) {

      _operationList = operationList;
      _pointerDereference = pointerDereference;
      _pointerType = pointerType;
      _bRefersToArray = bRefersToArray;
    }

    boolean addPointerDereference() {
      // An empty list just gets the dereference, marked as an array selection when the referred
      // region is an array.
      if( _operationList.isEmpty() ) {
        if( _bRefersToArray ) {
          _pointerDereference.setArraySelection();
        }
        _operationList.addFirst( _pointerDereference );
        return true;
      }

      // Double dispatch on the first operation decides how the list is rewritten.
      _operationList.getFirst().accept( this );
      return _bResult;
    }

    @Override
    public void visit( UnknownIndexArrayElementAccessOperation arrayElementAccess ) {
      visitArrayElementAccessOperation( arrayElementAccess );
    }

    @Override
    public void visit( KnownIndexArrayElementAccessOperation arrayElementAccess ) {
      visitArrayElementAccessOperation( arrayElementAccess );
    }

    @Override
    public void visit( PointerDereference pointerDereference ) {
      // An existing dereference stays in place, and the new one is prepended before it.
      _operationList.addFirst( _pointerDereference );
    }

    @Override
    public void visit( PointerFieldSelection pointerFieldSelection ) {
      _operationList.addFirst( _pointerDereference );
    }

    @Override
    public void visit( ObjectFieldSelection objectFieldSelection ) {
      // The field selection is always removed. It is replaced by a pointer field selection of the
      // same field, unless a pointer to a first field is recognized and rewritten instead.
      _operationList.removeFirst();

      IModelField field = objectFieldSelection.getField();
      boolean bIsPointer = UModelGeneralType.isPointerOrByRef( _pointerType );
      boolean bRecognized = bIsPointer && removeFieldSelectionsForPointerToFirstField( field );

      if( !bRecognized ) {
        _operationList.addFirst( new PointerFieldSelection( field, _pointerType ) );
      }
    }

    /**
     * Arithmetic operations leave the list unchanged and the result true.
     */
    @Override
    public void visit( KnownSecondOperandArithmeticOperation knownSecondArithemticOperation ) {
      // no action
    }

    @Override
    public void visit( UnknownSecondOperandArithmeticOperation unknownSecondArithmeticOperation ) {
      // no action
    }

    private void visitArrayElementAccessOperation( ArrayElementAccessOperation arrayElementAccess ) {
      // When the pointer refers to an array, the element access is replaced by its pointer-access
      // form. Otherwise a dereference is prepended.
      if( _bRefersToArray ) {
        _operationList.removeFirst();
        _operationList.addFirst( arrayElementAccess.createPointerAccess( _pointerType ) );
      } else {
        _operationList.addFirst( _pointerDereference );
      }
    }

    /**
     * Returns false when the caller should fall back to a pointer field selection. Returns true
     * when the pattern was handled, with _bResult set to false if the following operations do not
     * match. Example: a path of three fields means skipping two; the next two operations must
     * select path[2] and then path[1], and a dereference typed by path[2] is prepended.
     */
    private boolean removeFieldSelectionsForPointerToFirstField( IModelField selectedField ) {
      IModelGeneralType pointerTargetType = _pointerType.getElementType();
      IModelType pointerTargetSimpleType = pointerTargetType != null ? pointerTargetType.getSimpleType() : null;
      // A field declared directly in the pointed-to type is an ordinary field selection.
      if( pointerTargetSimpleType != null && pointerTargetSimpleType.equals( selectedField.getDeclaringType() ) ) {
        return false;
      }
      List<IModelField> pathToFirstField = USimulationState.getPathToFirstField( pointerTargetType,
          selectedField.getDeclaringType() );
      if( pathToFirstField == null ) {
        return false;
      }
      int countOfObjectFieldSelectionsToSkip = pathToFirstField.size() - 1;

      // Fewer remaining operations than selections to skip means the path cannot match.
      if( _operationList.size() < countOfObjectFieldSelectionsToSkip ) {
        _bResult = false;
        return true;
      }
      for( int i = countOfObjectFieldSelectionsToSkip; i > 0; i-- ) {
        IRegionOperation previousRegionOperation = _operationList.removeFirst();
        if( !(previousRegionOperation instanceof ObjectFieldSelection)
            || !((ObjectFieldSelection)previousRegionOperation).getField()
                .equals( pathToFirstField.get( i ) ) ) {
          _bResult = false;
          return true;
        }
      }
      IModelField field = pathToFirstField.get( countOfObjectFieldSelectionsToSkip );
      _operationList.addFirst( new PointerDereference( _pointerType, field.getGeneralType(), null ) );
      return true;
    }

  }

  /**
   * One frame of the visitor's stack: either the main description or a branch opened for an
   * unknown value. It maps each region to its operation lists and gathers the references found.
   */
  private static final class RegionDescription {

    final UnknownValue _indexValue;
    final Set<Region> _visitedRegions;
    final Map<Region, ArrayList<LinkedList<IRegionOperation>>> _map = new HashMap<>();
    private final MultiMap<Region, References.Reference> _referenceTargetReferencesMap = new MultiMap<>();
    private final Collection<References.Reference> _references = new ArrayList<>( 2 );

    RegionDescription( Region initialRegion, Set<Region> visitedRegions ) {
      this( initialRegion, null, visitedRegions );
    }

    RegionDescription( Region initialRegion, UnknownValue indexValue, Set<Region> visitedRegions ) {
      ArrayList<LinkedList<IRegionOperation>> initialReferences = new ArrayList<>();
      initialReferences.add( new LinkedList<IRegionOperation>() );
      // The initial region starts with one empty list, so the first drop from it yields
      // single-operation lists.
      _map.put( initialRegion, initialReferences );
      _indexValue = indexValue;
      // Copied so that visits inside this description never alter its parent's set.
      _visitedRegions = new HashSet<>( visitedRegions );
    }

    public void addReference( References.Reference reference, Region referenceTarget ) {
      if( referenceTarget != null ) {
        _referenceTargetReferencesMap.add( referenceTarget, reference );
      }
      _references.add( reference );
    }

    /**
     * Filters the references in place on each call; calling it again leaves the result unchanged.
     */
    public final Collection<References.Reference> getResult() {
      removeReferencesWithTemporaryVariablesIfAnyOtherExists();
      return _references;
    }

    private void removeReferencesWithTemporaryVariablesIfAnyOtherExists() {
      // For each target reached by two or more references that mix temporary-variable and other
      // references, the temporary ones are removed. Example: a target reached through temporary t1
      // and variable x keeps only the reference through x.
      for( Collection<References.Reference> references : _referenceTargetReferencesMap.values() ) {
        if( references.size() < 2 ) {
          continue;
        }
        if( containsReferencesWithAndWithoutTemporaryVariables( references ) ) {
          removeReferencesWithTemporaryVariables( references );
        }
      }
    }

    private void removeReferencesWithTemporaryVariables( Collection<References.Reference> references ) {
      for( References.Reference reference : references ) {
        if( isTemporaryVariableReference( reference ) ) {
          _references.remove( reference );
        }
      }
    }

    private static boolean containsReferencesWithAndWithoutTemporaryVariables(
        Collection<References.Reference> references ) {
      Iterator<References.Reference> iterator = references.iterator();
      // Calling next without a check relies on the caller passing only collections of size two or
      // more.
      References.Reference firstReference = iterator.next();
      boolean bExpectedResult = isTemporaryVariableReference( firstReference );

      while( iterator.hasNext() ) {
        References.Reference reference = iterator.next();
        if( bExpectedResult != isTemporaryVariableReference( reference ) ) {
          return true;
        }
      }

      return false;
    }

    private static boolean isTemporaryVariableReference( References.Reference reference ) {
      return reference.getLocalizedReference().getSimpleLValue() instanceof TemporaryVariable;
    }

  }

  /**
   * A scalar region supplies its type as the target type, and a compound region supplies its
   * refineable type. Any other region leaves both null.
   */
  private static PointerDereference createPointerDereference( Region referredRegion, IModelGeneralType pointerType ) {
    IModelGeneralType targetType = null;
    RefineableGeneralType refineableType = null;

    if( referredRegion instanceof ScalarRegion ) {
      targetType = ((ScalarRegion)referredRegion).getType();
    } else if( referredRegion instanceof CompoundRegion ) {
      refineableType = ((CompoundRegion)referredRegion).getGeneralType();
    }

    return new PointerDereference( pointerType, targetType, refineableType );
  }

}
