/*
 * Reports flow-analysis violations only when they occur inside C++ methods that are registered as
 * handlers, and points each kept violation at the call that registered the handler. initializeData
 * reads the handler model from handlers.xml, scans every method call in every control flow graph,
 * and records in _handlers each method passed as a pointer to member to a matching registration
 * call. removeDuplicates runs that scan and then filters and rewrites the incoming violations
 * against the map. Subclasses choose the handler type through the constructor and can narrow which
 * registration calls count by overriding matches.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppMemberPointerGeneralType;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.util.UViolationComparer;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.HandlerRequirementsDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.HandlerRequirementsInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractHandlerRule
   extends Rule
{
   /**
    * Keys are the handler methods and values are the registration calls that passed them. Entries
    * are never removed, and a method that is already present keeps its first call, so repeated
    * scans add only new methods.
    */
   private Map<IModelMethod, IMethodCall> _handlers = new HashMap<IModelMethod, IMethodCall>();
   /**
    * Compared for equality with the handler descriptor's type; registrations of any other type are
    * ignored.
    */
   private final String _sRequiredTypeOfHandler;

   public AbstractHandlerRule( String sAnalyzerId, IRuleDescription ruleDescription, String sRequiredTypeOfHandler )
   {
      super( sAnalyzerId, ruleDescription );

      _sRequiredTypeOfHandler = sRequiredTypeOfHandler;
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public String[] getErrorMessagePatterns()
   {
      // No message patterns are supplied, so violations of this rule are not matched by message
      // text.
      return new String[0];
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public String getDefaultPointMessage()
   {
      return Messages.NORETURN_DEFAULT_POINT_MESSAGE;
   }

   /**
    * Filters which handler registration calls are taken into account; accepts all by default.
    */
   protected boolean matches( IMethodCall methodCall )
   {
      return true;
   }

   /**
    * Fills _handlers; a call is recorded only if every check below passes, and any failed check
    * moves on to the next element.
    */
   protected void initializeData()
   {
      // The model interpreters turn handlers.xml into method descriptors, and the HANDLER aspect
      // of that model drives the matcher below.
      IModelersBuilder<ModelMethodDescriptor> builder = UModels
         .buildModel( new InputStream[] { CppCSFARuleStrategy.getModelStream( "handlers.xml" ) },
                      new IModelInterpreter[] { new HandlerRequirementsInterpreter() } );

      IMethodCallMatcher<ModelMethodDescriptor> handlerMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
         builder.getModeler( ModelAspectId.HANDLER ) );
      ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();
      for( ICfgIdentifier identifier : provider.getGraphIdentifiers() ) {
         IMethodCfg graph = provider.getGraph( identifier );
         for( IControlFlowElement element : graph ) {
            if( !(element instanceof IMethodCall) ) {
               continue;
            }
            IMethodCall methodCall = (IMethodCall)element;

            IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
            // A target method with no associated descriptor, or with a descriptor that is not a
            // handler requirement, is skipped by the instanceof test.
            ModelMethodDescriptor desc = handlerMatcher.getAssociatedObject( descriptor.getTargetMethod() );
            if( !(desc instanceof HandlerRequirementsDescriptor) ) {
               continue;
            }
            // The loop does not stop at the first hit, so the last affected parameter wins; with
            // three arguments where parameters 0 and 2 are affected, index ends as 2.
            int index = -1;
            for( int i = 0; i < descriptor.getParameters().length; i++ ) {
               if( desc.getParameterDescriptor( i ).isAffected() ) {
                  index = i;
               }
            }
            // Either no affected parameter was found, or the affected argument carries no type
            // from which the handler could be read.
            if( index == -1 || !(descriptor.getParameters()[index] instanceof ITyped) ) {
               continue;
            }
            HandlerRequirementsDescriptor handlerDescriptor = (HandlerRequirementsDescriptor)desc;
            if( !handlerDescriptor.getType().equals( _sRequiredTypeOfHandler ) ) {
               continue;
            }
            // The subclass filter runs only after the type check, so it sees only calls of the
            // required handler type.
            if( !matches( methodCall ) ) {
               continue;
            }

            // The element type of the argument's type must be a pointer to member that points to a
            // method; pointers to data members are not recorded.
            IModelGeneralType type = ((ITyped)descriptor.getParameters()[index]).getType()
               .getElementType();
            if( type instanceof CppMemberPointerGeneralType ) {
               IModelMember member = ((CppMemberPointerGeneralType)type).getPointedMember();
               if( member instanceof IModelMethod ) {
                  if( !_handlers.containsKey( member ) ) {
                     _handlers.put( (IModelMethod)member, methodCall );
                  }
               }
            }
         }
      }
   }

   /**
    *{@inheritDoc}
    */
   @Override
   public List<FAViolation> removeDuplicates( List<FAViolation> violations )
   {
      // The scan runs on every call to this method, and a failure is only logged, so filtering
      // proceeds with whatever handlers were collected before the exception.
      try {
         initializeData();
      }
      catch( Exception e ) {
         Logger.getLogger().warn( "Exception caught while initializing data for rule "
                                  + getRuleDescription().getRuleId()
                                  + ". Results of this rule may be corrupted." );
         Logger.getLogger().warn( e );
      }

      List<FAViolation> newViolations = new ArrayList<FAViolation>();

      for( FAViolation violation : violations ) {
         // The lookup key is the method that owns the cause element's graph, so a violation is
         // kept only when its cause lies inside a registered handler.
         IMethodCall call = _handlers.get( violation.getCauseElement().getCfgElement().getCfg().getMethod() );

         if( call == null ) {
            continue;
         }

         // Only the first element descriptor is changed: its existing children are cleared and
         // replaced with a single child at the registration call's location.
         FAViolationElementDescriptor desc = violation.getElementDescriptors()[0];
         FAViolationElementDescriptor child = new FAViolationElementDescriptor( call.getSourceLocation(),
                                                                                new FAViolationElementDescriptor.FAElementDescriptorType( null,
                                                                                                             null,
                                                                                                             'C' ),
                                                                                null );
         desc.setChildren( new FAViolationElementDescriptor[0] );
         desc.appendChild( child );
         violation.setCauseLocation( call.getSourceLocation() );
         newViolations.add( violation );
      }

      // Removes duplicates from the violations that were kept after the cause locations were moved
      // to the registration sites.
      return UViolationComparer.handleDuplicates( newViolations, true, true, false );
   }
   
   /**
    *{@inheritDoc}
    */
   public boolean usesViolationValidation(){
      // Violations from this rule are not passed through violation validation.
      return false;
   }
}
