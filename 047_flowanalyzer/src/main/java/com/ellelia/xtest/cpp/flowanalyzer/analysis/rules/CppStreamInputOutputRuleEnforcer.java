/*
 * Detects, along each simulated path, a stream that is read after being written, or written after
 * being read, with no repositioning call of the matching direction in between, and reports it as a
 * violation. One model stream is parsed into five method-call matchers. After each method exit the
 * detector offers the call to every matcher, and a listener for each operation kind updates
 * tracked sets kept in the shared rule state. A tracked set holds the stream's regions, the first
 * operation's kind and function name, and the path size when it opened. Repositioning clears it,
 * propagation adds the returned stream, and an operation of the other kind reports and clears it.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;

public class CppStreamInputOutputRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
	
	/**
	 * Kinds of stream call the model can name; each kind has its own matcher, and performAction
	 * branches on it.
	 */
	private static enum OperationType
	{
		WRITE_TO_STREAM,
		READ_FROM_STREAM,
		/**
		 * Clears tracked sets that began with a read.
		 */
		POSITION_BYTES_ON_STREAM_IN_OUT,
		/**
		 * Clears tracked sets that began with a write.
		 */
		POSITION_BYTES_ON_STREAM_OUT_IN,
		/**
		 * Adds the call's returned stream to every set that holds the affected stream.
		 */
		PROPAGATE_STREAM
	}
	
	/**
	 * Matchers built from the model, one per operation kind; postSimulation tries each of them on
	 * every method exit.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _functionNamesMatcherWriteToStream;
	private final IMethodCallMatcher<ModelMethodDescriptor> _functionNamesMatcherReadFromStream;
	private final IMethodCallMatcher<ModelMethodDescriptor> _functionNamesMatcherPositionStreamInOut;
	private final IMethodCallMatcher<ModelMethodDescriptor> _functionNamesMatcherPositionStreamOutIn;
	private final IMethodCallMatcher<ModelMethodDescriptor> _functionNamesMatcherPropagateStream;
	
	protected CppStreamInputOutputRuleEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor ) {
		super( parameters, descriptor );

		// One interpreter per model aspect, each reading a single affected value under its key;
		// the builder then exposes one modeler per aspect id.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[5];

		aModelInterpreters[0] = new SingleAffectedValueInterpreter( ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL,
			"input_stream" );
		aModelInterpreters[1] = new SingleAffectedValueInterpreter( ModelAspectId.READ_FROM_STREAM_METHODS_MODEL,
			"output_stream" );
		aModelInterpreters[2] = new SingleAffectedValueInterpreter( ModelAspectId.POSITION_STREAM_METHODS_IN_OUT_MODEL,
			"in_out_positioned_stream" );
		aModelInterpreters[3] = new SingleAffectedValueInterpreter( ModelAspectId.POSITION_STREAM_METHODS_OUT_IN_MODEL,
			"out_in_positioned_stream" );
		aModelInterpreters[4] = new SingleAffectedValueInterpreter( ModelAspectId.PROPAGATE_STREAM_MODEL,
			"propagate_stream" );

		// Only the one given model stream is parsed; getModeler is then called with each of the
		// five aspect ids registered above.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[] { model },
			aModelInterpreters );

		_functionNamesMatcherWriteToStream = new MethodCallMatcher( builder.getModeler( ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL ) );
		_functionNamesMatcherReadFromStream = new MethodCallMatcher( builder.getModeler( ModelAspectId.READ_FROM_STREAM_METHODS_MODEL ) );
		_functionNamesMatcherPositionStreamInOut = new MethodCallMatcher( builder.getModeler( ModelAspectId.POSITION_STREAM_METHODS_IN_OUT_MODEL ) );
		_functionNamesMatcherPositionStreamOutIn = new MethodCallMatcher( builder.getModeler( ModelAspectId.POSITION_STREAM_METHODS_OUT_IN_MODEL ) );
		_functionNamesMatcherPropagateStream = new MethodCallMatcher( builder.getModeler( ModelAspectId.PROPAGATE_STREAM_MODEL ) );
	}
	
	@Override
	public IPresentationProvider getPresentationProvider( IViolation violation ) {
		// The cast relies on the violation coming from this enforcer, whose only reported type is
		// StreamInputOutputViolation.
		return new StreamInputOutputPresentationProvider( ( StreamInputOutputViolation )violation );
	}
	
	
	@Override
	protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
		return new CppStreamInputOutputVD( state );
	}
	
	/**
	 * Violation that also keeps the first operation's kind and the names of both calls, which the
	 * presentation provider uses to word its cause and point messages.
	 */
	private final class StreamInputOutputViolation extends Violation {
		
		private static final long serialVersionUID = 1L;
		
		private final OperationType _type;
		private final String _sFirstFunction;
		private final String _sSecondFunction;
		
		public StreamInputOutputViolation( FinishedFlowPath path, IFlowPathElementPointer beginningPointer, IRuleEnforcer enforcer, String sErrorMessagePattern, 
			OperationType type, String sFirstFunction, String sSecondFunction ) {
			super( path, beginningPointer, enforcer, sErrorMessagePattern, 'P' );
			_type = type;
			_sFirstFunction = sFirstFunction;
			_sSecondFunction = sSecondFunction;
		}
	}
	
	private class CppStreamInputOutputVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
		
		protected CppStreamInputOutputVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
			super( CppStreamInputOutputRuleEnforcer.this, ruleState );
		}
		
		@Override
		public void postSimulation( IPathElement element ) {
			super.postSimulation( element );
			if( element instanceof MethodExit ) {
				IMethodCall methodCall = ((MethodExit)element).getMethodCall();

				String sMethodName = methodCall.getTargetMethod().getName();

				// Every matcher is tried on the same call in the order write, in-out, out-in,
				// read, propagate. A call that both writes and repositions out-in therefore opens
				// a write sequence and clears it at once.
				UAffectedElement.invokeActionOnAffectedElement( _functionNamesMatcherWriteToStream, methodCall, getState(), false,
					new StreamOperationAffectedListener( OperationType.WRITE_TO_STREAM, sMethodName ) );
				UAffectedElement.invokeActionOnAffectedElement( _functionNamesMatcherPositionStreamInOut, methodCall, getState(), false,
					new StreamOperationAffectedListener( OperationType.POSITION_BYTES_ON_STREAM_IN_OUT, sMethodName ) );
				UAffectedElement.invokeActionOnAffectedElement( _functionNamesMatcherPositionStreamOutIn, methodCall, getState(), false,
					new StreamOperationAffectedListener( OperationType.POSITION_BYTES_ON_STREAM_OUT_IN, sMethodName ) );
				UAffectedElement.invokeActionOnAffectedElement( _functionNamesMatcherReadFromStream, methodCall, getState(), false,
					new StreamOperationAffectedListener( OperationType.READ_FROM_STREAM, sMethodName ) );
				UAffectedElement.invokeActionOnAffectedElement( _functionNamesMatcherPropagateStream, methodCall, getState(), false,
					new StreamOperationAffectedListener( OperationType.PROPAGATE_STREAM, sMethodName ) );
			}
		}
		
		/**
		 * Listener bound to one operation kind and the called function's name; performAction
		 * receives each region the matched call affects and updates the detector's tracked sets.
		 */
		private class StreamOperationAffectedListener extends AbstractAffectedElementListener {
			
			/**
			 * Keys for values stored in a tracked set: the path size when the sequence opened, the
			 * first function's name and the first operation's kind.
			 */
			private final static String PATH_SIZE = "path_size";
			private final static String FIRST_FUNCTION_NAME = "fn_name";
			private final static String FIRST_FUNCTION = "firstFunction";
			
			private OperationType _operation;
			private String _sFunctionName;
			
			public StreamOperationAffectedListener( OperationType operation, String sFunctionName ) {
				this._operation = operation;
				this._sFunctionName = sFunctionName;
			}
			
			@Override
			public void performAction( ILValue value, Region region ) {
				// Reads and writes share one routine that either opens a sequence or checks it
				// against the kind that opened it.
				if( _operation == OperationType.WRITE_TO_STREAM || _operation == OperationType.READ_FROM_STREAM) {
					performAction( region, _operation );
				} else if( _operation == OperationType.POSITION_BYTES_ON_STREAM_OUT_IN ) {
					// repositioning after a write ends the tracked sequence
					for( TrackedSet ts : getState().getTrackedSetsArrayList() ) {
						// Only sets opened by a write are cleared, so a read sequence on the same
						// stream stays open.
						if( ts.contains( region ) && ((OperationType)ts.getValue( FIRST_FUNCTION )) == OperationType.WRITE_TO_STREAM ) {
							ts.clear();
						}
					}
				} else if( _operation == OperationType.POSITION_BYTES_ON_STREAM_IN_OUT ) {
					// repositioning after a read ends the tracked sequence
					for( TrackedSet ts : getState().getTrackedSetsArrayList() ) {
						// Only sets opened by a read are cleared, so a write sequence on the same
						// stream stays open.
						if( ts.contains( region ) && ((OperationType)ts.getValue( FIRST_FUNCTION )) == OperationType.READ_FROM_STREAM ) {
							ts.clear();
						}
					}
				} else if( _operation == OperationType.PROPAGATE_STREAM ) {
					// the returned stream is tracked together with the affected one
					for( TrackedSet ts : getState().getTrackedSetsArrayList() ) {
						if( ts.contains( region ) ) {
							// The last path element is the exit being simulated, and its defined
							// variable holds the returned stream; if that has no region, the set
							// is left as it is.
							MethodExit methodExit = (MethodExit) getPath().getLastPathElement( );
							Region returnedRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), methodExit.getDefinedVariable() );
							if( returnedRegion != null ){
								ts.add( returnedRegion );
							}
						}
					}
				}
					
			}
			
			private void performAction(Region region, OperationType functionType) {
				// Worked case: write(s) on a path of size 8 finds no set, so it takes an empty one
				// holding region s, PATH_SIZE 7, the name write and kind WRITE. A later read(s)
				// finds that set, sees READ differs from WRITE and reports; another write(s)
				// matches the kind and does nothing.
				TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
				if( trackedSet == null ) {
					trackedSet = getState().getFirstEmptyTrackedSet( );
					trackedSet.add( region );
					// This count is later passed to getPath when the reported path is built.
					trackedSet.addValue( PATH_SIZE, getPath().getSize() - 1 );
					trackedSet.addValue( FIRST_FUNCTION_NAME, _sFunctionName );
					trackedSet.addValue( FIRST_FUNCTION, functionType);
				} else if( functionType != ((OperationType)trackedSet.getValue( FIRST_FUNCTION )) ){

					String sFirstFunctionName = (String)trackedSet.getValue( FIRST_FUNCTION_NAME );
					
					// The first message pattern takes the opening function's name, then the
					// current one.
					final String sMessage = UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[] { sFirstFunctionName, _sFunctionName } );
					int noOfOmittedElements = (Integer)trackedSet.getValue( PATH_SIZE );
					FinishedFlowPath path = getPath( noOfOmittedElements, null, null );
					// The kind passed is that of the opening operation, from which the
					// presentation provider picks its messages.
					StreamInputOutputViolation violation = new StreamInputOutputViolation( path, path.getFlowPath().getViolationBeginningPointer(),
						CppStreamInputOutputRuleEnforcer.this, sMessage, ((OperationType)trackedSet.getValue( FIRST_FUNCTION )),
						sFirstFunctionName, _sFunctionName );

					violateAndContinueFlow( violation );
					
					// Clearing after the report makes the next read or write on this stream start
					// a new sequence rather than report again.
					trackedSet.clear();
				}
			}
		}
	}
	
	/**
	 * Words the cause by the opening operation's kind and the point by the opposite kind, each
	 * naming its own function.
	 */
	private static final class StreamInputOutputPresentationProvider extends PredefinedPresentationProvider {
		
		private final StreamInputOutputViolation _violation;
		
		public StreamInputOutputPresentationProvider( StreamInputOutputViolation violation ) {
			super( violation, null, null );
			_violation = violation;
		}
		
		@Override
		public String getCauseMessage( IViolation violation ) {
			// Example: a read followed by a write gives a read-style cause naming the first
			// function and a write-style point naming the second.
			String sMessage = _violation._type == OperationType.READ_FROM_STREAM ? Messages.STREAMINOUT_READ : Messages.STREAMINOUT_WRITE;
			return UFormat.format( sMessage, new Object[] { _violation._sFirstFunction } );
		}

		@Override
		public String getPointMessage( IViolation violation ) {
			String sMessage = _violation._type == OperationType.READ_FROM_STREAM ? Messages.STREAMINOUT_WRITE : Messages.STREAMINOUT_READ;
			return UFormat.format( sMessage, new Object[] { _violation._sSecondFunction } );
		}
	}
}
