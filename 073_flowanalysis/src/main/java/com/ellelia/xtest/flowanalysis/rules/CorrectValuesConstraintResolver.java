package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.models.CorrectValueMethodDescriptor;
import com.ellelia.xtest.language.api.models.IMethodElement;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.MethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ULValueConstraintParser;
import com.ellelia.xtest.language.api.models.UModels;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the models of the values methods accept and return ("correct-value" attributes): the
 * constraint of a parameter is what the method requires of it, the constraint of the returned value
 * what the method returns when it succeeds. The constraint is the "constraint" (or "value")
 * property of the attribute, in the form {@link ULValueConstraintParser} reads (for example
 * "&gt;=0").
 */
public class CorrectValuesConstraintResolver {

  /**
   * "constraint" takes precedence; "value" is read only when "constraint" is absent.
   */
  static final String CONSTRAINT_PROPERTY = "constraint"; //$NON-NLS-1$
  static final String VALUE_PROPERTY = "value"; //$NON-NLS-1$

  public IModelersBuilder<ModelMethodDescriptor> getModelersBuilder( InputStream[] models ) {
    return UModels.<ModelMethodDescriptor>buildModel( models, new CorrectValuesInterpreter() );
  }

  public IModelersBuilder<ModelMethodDescriptor> getModelersBuilder( InputStream model ) {
    // A single model is read as a one-element array.
    return getModelersBuilder( new InputStream[] { model } );
  }

  /**
   * Creates {@link CorrectValueMethodDescriptor}s of the aspect
   * {@link ModelAspectId#CORRECT_VALUE_MODEL}.
   */
  static final class CorrectValuesInterpreter extends ModelAspectInterpreter {

    /**
     * Keyed by parameter index, so a repeated index keeps the last constraint. Insertion order is
     * kept.
     */
    private final Map<Integer, ILValueConstraint> _parameterConstraints = new LinkedHashMap<Integer, ILValueConstraint>();
    private ILValueConstraint _returnConstraint;

    @Override
    protected ModelAspectId getAspect( ModelAttribute attribute ) {
      return ModelAspectId.CORRECT_VALUE_MODEL;
    }

    @Override
    protected String getAttributeName() {
      return ModelAspectId.CORRECT_VALUE_MODEL.getAttributeName();
    }

    @Override
    public void clearState() {
      super.clearState();
      // Reset between methods so constraints of one method do not carry into the next.
      _parameterConstraints.clear();
      _returnConstraint = null;
    }

    @Override
    public void interpret( IMethodElement.Parameter parameter, ModelAttribute attribute ) throws ModelException {
      super.interpret( parameter, attribute );
      ILValueConstraint constraint = getConstraint( attribute );
      if( constraint != null ) {
        // Parameters without a constraint get no entry.
        _parameterConstraints.put( Integer.valueOf( parameter.getIndex() ), constraint );
      }
    }

    @Override
    public void interpret( IMethodElement.Return returnElement, ModelAttribute attribute ) throws ModelException {
      super.interpret( returnElement, attribute );
      // Assigned even when null, so the last return attribute read decides.
      _returnConstraint = getConstraint( attribute );
    }

    @Override
    protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector collector )
      throws ModelException {
      return new CorrectValueMethodDescriptor( aspect,
                                               new MethodDescriptor.ArrayParametersDescriptorsProvider( collector.getParametersDescriptors() ),
                                               collector.getReturnedValueDescriptor(), collector.getThisValueDescriptor(),
                                               _returnConstraint,
                                               new LinkedHashMap<Integer, ILValueConstraint>( _parameterConstraints ) );
    }

    private static ILValueConstraint getConstraint( ModelAttribute attribute ) {
      String sConstraint = attribute.getProperty( CONSTRAINT_PROPERTY );
      if( sConstraint == null ) {
        sConstraint = attribute.getProperty( VALUE_PROPERTY );
      }
      // Null when neither property is present.
      return sConstraint == null ? null : ULValueConstraintParser.valueOf( sConstraint, false );
    }
  }
}
