/*
 * Static helpers that answer questions about regions for the symbolic simulator: whether a region
 * is primitive, atomic or a union structure, whether two regions match directly or through one
 * reference step, and which simple type lies behind a compound region.
 * getArrayRegionsMovedByPointer reads plus and minus facts on an array's unknown reference value
 * to find arrays reached by pointer arithmetic. The binding lookups branch on region kind, and
 * isSubRegionOfAtomicStructRegion climbs field bindings from a region to its enclosing structures.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.NotEqualityFactResolver;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Various static methods for some operations with regions.
 *
 */
public class URegion {

  /**
   * Only scalar regions are checked; every compound region yields false even if its type would be
   * primitive.
   */
  public static boolean isPrimitive( Region region ) {
    if( region instanceof ScalarRegion ) {
      return ((ScalarRegion)region).getType().isPrimitive();
    } else {
      return false;
    }
  }

  /**
   * Compare two regions, valid comparison:
   * <ul>
   *  <li>if both regions are equal</li>
   *  <li>region one is equal to region two dereference</li>
   *  <li>region two is equal to region one dereference</li>
   * </ul>
   * 
   * @param simState Source value of regions
   * @param region1 First region to compare.
   * @param region2 Second region to compare.
   * @return True if region are equal or one of regions dereference is equal to other.
   */
  public static boolean isRegionOrReferenceTargetEqual( Region region1, Region region2,
                                                        AbstractSimulationState simState ) {
    // Three checks in order, each following at most one reference step and never a chain: equal
    // regions, region1's target equal to region2, then region1 equal to region2's target. Example:
    // if region1 is a pointer whose target is region2, the second check succeeds.
    if( areEquals( region1, region2 ) ) {
      return true;
    }
    Region refernceTarget1 = USimulationStateReading.getReferenceTarget( simState, region1 );
    if( areEquals( refernceTarget1, region2 ) ) {
      return true;
    }
    Region refernceTarget2 = USimulationStateReading.getReferenceTarget( simState, region2 );
    if( areEquals( region1, refernceTarget2 ) ) {
      return true;
    }
    return false;
  }

  /**
   * Either argument null gives false, so two null regions do not count as equal.
   */
  public static boolean areEquals( Region r1, Region r2 ) {
    if( r1 == null || r2 == null ) {
      return false;
    }
    return r1.equals( r2 );
  }

  /**
   * Arrays answer with the simple type of their initial component type, structures with the
   * defined type of their refined simple type; other compound kinds and missing parts give null.
   */
  public static IModelType getSimpleType( CompoundRegion<?> compoundRegion ) {
    if( compoundRegion instanceof ArrayRegion ) {
      RefineableGeneralType componentType = ((ArrayRegion)compoundRegion).getGeneralType();
      IModelGeneralType initialComponentType = componentType.getInitialComponentType();
      return initialComponentType != null
        ? initialComponentType.getSimpleType()
        :
        null;
    } else if( compoundRegion instanceof StructureRegion ) {
      RefineableGeneralType componentType = ((StructureRegion)compoundRegion).getGeneralType();
      RefineableType refSimpleType = componentType.getSimpleType();
      return refSimpleType != null
        ? refSimpleType.getDefined()
        :
        null;
    } else {
      return null;
    }
  }

  /**
   * True only for a structure region whose defined type has the union flag; a missing refined type
   * or defined type gives false.
   */
  public static boolean isUnion( Region region ) {
    if( !(region instanceof StructureRegion) ) {
      return false;
    }
    RefineableType parentType = ((StructureRegion)region).getType();
    IModelType simpleType = parentType != null
      ? parentType.getDefined()
      :
      null;
    return simpleType != null && UFlags.isUnion( simpleType.getFlags() );
  }

  public static List<ArrayRegion> getArrayRegionsMovedByPointer( ArrayRegion arrayRegion,
                                                           PathSimulationState simState ) {
    // Only an unknown reference value can carry pointer facts, so an array with a known reference
    // value yields an empty list.
    Value arrayValue = simState.getReference( arrayRegion );
    if( !(arrayValue instanceof UnknownValue) ) {
      return Collections.emptyList();
    }

    List<ArrayRegion> result = new ArrayList<ArrayRegion>();
    Collection<IFact> facts = simState.getFacts( (UnknownValue)arrayValue );
    for( IFact fact : facts ) {
      if( !(fact instanceof BinaryExpressionFact) ) {
        continue;
      }
      BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
      BinaryOperator operator = binaryFact.getExpression().getOperator();
      // Only facts built on plus or minus describe a pointer offset; comparisons and other
      // operators are skipped.
      if( !UOperator.isAnyOf( operator, UOperator.PLUS_MINUS ) ) {
        continue;
      }
      binaryFact = NotEqualityFactResolver.transform( binaryFact, arrayValue );
      // After the transform the left-hand side is read as a reference; candidates whose target is
      // not an array region are ignored.
      Region newArrayRegion = simState.getReferenceTarget( binaryFact.getLeftHandSide() );
      if( newArrayRegion instanceof ArrayRegion ) {
        result.add( (ArrayRegion)newArrayRegion );
      }
    }
    return result;
  }

  /**
   * Scalars give their declared type, compound regions their base general type, and any other
   * region null.
   */
  public static IModelGeneralType getInitType( Region region ) {
    if( region instanceof ScalarRegion ) {
      return ((ScalarRegion)region).getType();
    } else if( region instanceof CompoundRegion<?> ) {
      CompoundRegion<?> compRegion = (CompoundRegion<?>)region;
      return compRegion.getGeneralType().getBaseIModelGeneralType();
    }
    return null;
  }


  /**
   * A region without an initial type is treated as not atomic.
   */
  public static boolean isRegionTypeAtomic( Region region ) {
    IModelGeneralType initType = getInitType( region );
    return(initType != null && UModelGeneralType.isAtomic( initType ));
  }

  public static boolean isSubRegionOfAtomicStructRegion( Region region, PathSimulationState pss ) {
    Set<SubRegionBinding> subRegionBindings = pss.getSubRegionBindings( region );
    // Array element bindings are skipped; the loop returns on the first field binding found, so
    // only that binding's parent structure is checked and then climbed recursively until an atomic
    // structure or a region with no field binding is reached.
    for( SubRegionBinding binding : subRegionBindings ) {
      if( !(binding instanceof FieldBinding) ) {
        continue;
      }
      FieldBinding fieldBinding = (FieldBinding)binding;
      StructureRegion parentRegion = fieldBinding.getParentRegion();
      return isRegionTypeAtomic( parentRegion ) ? true : isSubRegionOfAtomicStructRegion( parentRegion, pss );
    }
    return false;
  }

  public static Set<SubRegionBinding> getSubRegionBinding( Region region, PathSimulationState simState ) {
    // The cast makes the compiler choose the ArrayRegion overload, which searches through
    // referring regions instead of the region itself.
    if( region instanceof ArrayRegion ) {
      return getSubRegionBinding( (ArrayRegion)region, simState );
    } else {
      return simState.getSubRegionBindings( region );
    }
  }

  /**
   * For array regions, binding to sub regions preforms from referencing region to array region.
   * So have to extract it by the regions referring to the array region.
   */
  public static Set<SubRegionBinding> getSubRegionBinding( ArrayRegion arrayRegion, PathSimulationState simState ) {
    // Bindings of every region referring to the array are merged into one set, so duplicates
    // collapse and an array with no referrers yields an empty set.
    Collection<Region> refferingRegions = USimulationStateReading.getReferringRegions( simState, arrayRegion );
    Set<SubRegionBinding> bindings = new HashSet<>();
    for( Region region : refferingRegions ) {
      for( SubRegionBinding binding : simState.getSubRegionBindings( region ) ) {
        bindings.add( binding );
      }
    }
    return bindings;
  }

  private static IModelType getScalarRegionSimpleType( ScalarRegion scalarRegion ) {
    IModelGeneralType generalType = scalarRegion.getType();
    if( generalType.isPointer() || generalType.isArray() ) {
      generalType = generalType.getElementType();
    }

    if( generalType == null ) {
      return null;
    }
    return generalType.getSimpleType();
  }

  private static boolean containsFields( IModelType modelType ) {
  
    if( modelType.getFields().length > 0 ) {
      return true;
    }
    IModelType[] superTypes = modelType.getAllSupertypes();
    return Arrays.stream( superTypes ).anyMatch( superType -> containsFields( superType ) );
  
  }

}
