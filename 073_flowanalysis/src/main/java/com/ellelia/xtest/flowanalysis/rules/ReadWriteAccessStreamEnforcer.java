/*
 * Flags a file or stream opened along an analysed path while the same file name is still open in
 * an incompatible mode. The enforcer builds method matchers from supplied models. At each
 * simulated method exit, an inner detector resolves the file-name argument to a simulated value
 * and derives the open mode. It then asks the per-path rule state whether an earlier open
 * conflicts, records the new open, and releases any regions passed to a modelled close method. The
 * rule state keeps parallel lists tied by index to its tracked sets, and copies them on deep clone
 * so that forked paths keep separate open-file records.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.rules.UOpenFileMode.OpenMode;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class ReadWriteAccessStreamEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer{

    /**
     * These four matchers are built from the caller's model stream and return a descriptor for a
     * matching call (integer mode, character mode, close, file name); a null descriptor is treated
     * as no match.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> modeIntegerMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> modeCharMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> methodCloseMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> fileNameMatcher;
    
    /**
     * Built from the shared XML open-resource models rather than the caller's stream, and used
     * only to fetch a return-value constraint for the opened resource.
     */
    private final AbstractMethodMatcher<ModelMethodDescriptor> _openMatcher;


    public ReadWriteAccessStreamEnforcer(InputStream modelSources, ParameterizableMap params, IRuleDescriptor rule){
        super(params, rule);
        // All four interpreters read the same model stream in one buildModel call, so each
        // aspect's modeler comes from a single builder.
        IModelInterpreter[] interpreters = new IModelInterpreter[4];
        interpreters[0] = new SimpleModelAspectInterpreter(ModelAspectId.MODE_INT_MODEL, "mode_int");
        interpreters[1] = new SimpleModelAspectInterpreter(ModelAspectId.MODE_CHAR_MODEL, "mode_char");
        interpreters[2] = new SimpleModelAspectInterpreter(ModelAspectId.CLOSE_FILE_METHOD, "stream_close");
        interpreters[3] = new SimpleModelAspectInterpreter(ModelAspectId.OPEN_FILE_NAME, "file_name");
        
        final IModelersBuilder<ModelMethodDescriptor> modelersBuilder1 = UModels.buildModel(new InputStream[]{modelSources}, interpreters);
        this.modeIntegerMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelersBuilder1.getModeler(ModelAspectId.MODE_INT_MODEL));
        this.modeCharMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelersBuilder1.getModeler(ModelAspectId.MODE_CHAR_MODEL));
        this.methodCloseMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelersBuilder1.getModeler(ModelAspectId.CLOSE_FILE_METHOD));
        this.fileNameMatcher = new MethodCallMatcher<ModelMethodDescriptor>(modelersBuilder1.getModeler(ModelAspectId.OPEN_FILE_NAME));

        final IModelersBuilder<ModelMethodDescriptor> modelersBuilder2 = new ResourceParameters(true, true).getModelersBuilder(UModels.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL));
        this._openMatcher = modelersBuilder2.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState ruleState) {
        return new ReadWriteAccessStreamViolationDetector(ruleState); 
    }

    @Override
    protected RuleState createRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
        return new ReadWriteAccessStreamRuleState(path, trackedSetFactory);
    }

    /**
     * Only READ with READ and WRITE with WRITE are compatible; any other pairing, including
     * UNKNOWN or a null mode, counts as a conflict, e.g. WRITE against an earlier READ gives
     * false.
     */
    private static boolean areCompatible(final OpenMode mode1, final OpenMode mode2){
        if(mode1 == OpenMode.READ){
            return mode2 == OpenMode.READ;
        }

        if(mode1 == OpenMode.WRITE){
            return mode2 == OpenMode.WRITE;
        }

        return false;
    }

    /**
     * Resolves the file-name argument to the simulated value at the end of its reference chain,
     * and returns null unless there is exactly one expression and it is an lvalue.
     */
    private static Value getFileNameValue(final List<ISimpleExpression> fileNameExprList, final PathSimulationState simulationState){
        if(fileNameExprList.size() != 1){
            return null;
        }

        final ISimpleExpression fileNameExpr = fileNameExprList.get(0);

        if(!(fileNameExpr instanceof ILValue)){
            return null;
        }

        Region fileNameRegion = USimulationStateReading.getRegion(simulationState, (ILValue)fileNameExpr);
        Value fileNameValue = USimulationStateReading.getRegionValue(simulationState, fileNameRegion);

        // Follows reference targets while each target still has a value, so the last value reached
        // wins: a variable whose region refers to a region holding a string constant yields that
        // constant, and a variable with no target yields its own value, possibly null.
        while(true){
            final Region refRegion = USimulationStateReading.getReferenceTarget(simulationState, fileNameRegion);
            if(null == refRegion){
                break;
            }

            final Value refValue = USimulationStateReading.getRegionValue(simulationState, refRegion);
            if(null == refValue){
                break;
            }

            fileNameRegion = refRegion;
            fileNameValue = refValue;
        }

        return fileNameValue;
    }

    private class ReadWriteAccessStreamViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector{

        public ReadWriteAccessStreamViolationDetector(RuleState ruleState){
            super(ruleState);
        }

        /**
         * A constant name is shown trimmed as a source-code string literal; any other value falls
         * back to the printed form of the argument expression.
         */
        private String getFileName(final Value fileNameValue, final ISimpleExpression fileNameExpr){
            if(fileNameValue instanceof StringConstant){
                return UString.toSourceCodeString(((StringConstant)fileNameValue).getStringValue().trim(), false);
            }else{
                return UExpressionDumper.getPresentationForExpression(getPath(), fileNameExpr);
            }
        }

        /**
         * Open and close bookkeeping happens only at method exits, where the call's arguments and
         * defined variable are known; every other element goes straight to the base class.
         */
        @Override
        public void postSimulation(final IPathElement pathElement){
            final ReadWriteAccessStreamRuleState ruleState = (ReadWriteAccessStreamRuleState)getState();

            // Runs before the MethodExit check, for every element kind, so opens whose
            // return-value constraint the latest step broke are dropped and cannot report a
            // conflict later.
            ruleState.closeFilesWhichFailedToOpen();

            if(!(pathElement instanceof MethodExit)){
                super.postSimulation(pathElement);
                return;
            }

            final PathSimulationState simulationState = getPath().getSimulationState();

            final MethodExit methodExit = (MethodExit)pathElement;
            final IMethodCall methodCall = methodExit.getMethodCall();

            final IMethodDescriptor modeIntegerDescriptor = (IMethodDescriptor)modeIntegerMatcher.getAssociatedObject(methodExit.getMethodCall(), methodExit.getTargetMethod(), simulationState);
            final IMethodDescriptor modeCharDescriptor = (IMethodDescriptor)modeCharMatcher.getAssociatedObject(methodExit.getMethodCall(), methodExit.getTargetMethod(), simulationState);
            final IMethodDescriptor methodCloseDescriptor = (IMethodDescriptor)methodCloseMatcher.getAssociatedObject(methodExit.getMethodCall(), methodExit.getTargetMethod(), simulationState);
            final IMethodDescriptor fileNameDescriptor = (IMethodDescriptor)fileNameMatcher.getAssociatedObject(methodExit.getMethodCall(), methodExit.getTargetMethod(), simulationState);

            final List<ISimpleExpression> fileNameExprList = UAffectedElement.getAffectedElements(fileNameDescriptor, methodCall, ruleState);
            final Value fileNameValue = getFileNameValue(fileNameExprList, simulationState);
            // Without a resolvable file name nothing is recorded, but the close handling below
            // still runs.
            if(null != fileNameValue){
                // The integer-mode model takes precedence; the character-mode model is used only
                // when the call has no integer-mode descriptor.
                final boolean bIntegerMode = (modeIntegerDescriptor != null);
                final List<ISimpleExpression> modeExprList = bIntegerMode ?
                    UAffectedElement.getAffectedElements(modeIntegerDescriptor, methodCall, ruleState) :
                    UAffectedElement.getAffectedElements(modeCharDescriptor, methodCall, getState());

                final OpenMode mode = UOpenFileMode.getOpenMode(modeExprList, simulationState, bIntegerMode);
                // With an UNKNOWN mode the open is neither checked nor recorded, so it can never
                // take part in a later conflict.
                if(mode != OpenMode.UNKNOWN){
                    // A non-null result is the path size stored when the conflicting file was
                    // opened, e.g. an earlier READ of the same value stored at size 7 makes this
                    // WRITE report at element 5.
                    final Integer elementOrdinal = ruleState.canOpenFile(fileNameValue, mode);
                    if(null != elementOrdinal){
                        final String sFileName = getFileName(fileNameValue, fileNameExprList.get(0));
                        violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{sFileName}), elementOrdinal - 2);
                    }

                    // The open is recorded even after a conflict is reported, so later opens of
                    // the same name are checked against both entries.
                    final ILValue definedVariable = methodCall.getDefinedVariable();
                    ILValueConstraint constraint = null;

                    // iff the type of descriptor is ResourceMethodDescriptor, use constraint.
                    final ModelMethodDescriptor des = _openMatcher.getAssociatedObject(methodExit.getTargetMethod());
                    if(des instanceof ResourceMethodDescriptor){
                        constraint = ((ResourceMethodDescriptor)des).getReturnValueConstraint();
                    }

                    // The current path size becomes this entry's ordinal, which canOpenFile later
                    // returns for reporting.
                    ruleState.addOpenedFile(USimulationStateReading.getRegion(simulationState, definedVariable), fileNameValue, mode, getPath().getSize(), constraint);
                }
            }

            // Every open whose tracked set contains a region affected by the close call is
            // released, so a later open of that name in another mode is not reported.
            final List<ISimpleExpression> closingExpressions = UAffectedElement.getAffectedElements(methodCloseDescriptor, methodCall, ruleState);
            for(final Region region : UAffectedElement.getRegions(closingExpressions, ruleState)){
                ruleState.closeFile(region);
            }

            super.postSimulation(pathElement);
        }
    }

    /**
     * Per-path open-file table in which entry i sits at index i of the four lists and the code
     * relies on it matching tracked set i; closed entries are nulled, not removed, so the other
     * entries keep their indices.
     */
    class ReadWriteAccessStreamRuleState extends RuleState{

        private List<Value> _fileNameValues = new ArrayList<Value>();
        private List<OpenMode> _openModes = new ArrayList<OpenMode>();
        private List<Integer> _elementOrdinal = new ArrayList<Integer>();
        private List<ILValueConstraint> _returnedValueConstraints = new ArrayList<ILValueConstraint>();

        public ReadWriteAccessStreamRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory){
            super(path, trackedSetFactory);
        }

        /**
         * The first open reuses the default tracked set and each later one adds a new set, keeping
         * list and tracked-set indices aligned; when the call result is not stored (null region),
         * the entry is still recorded but its set gets no region.
         */
        private void addOpenedFile(Region definedRegion, Value fileNameValue, OpenMode openMode, Integer elementOrdinal, ILValueConstraint constraint){
            // the first tracked set is used as "default" one
            final TrackedSet trackedSet = (_fileNameValues.size() == 0 ? getDefaultTrackedSet() : addNewTrackedSet());
            
            if(null != definedRegion){
                trackedSet.add(definedRegion);
            } 

            _fileNameValues.add(fileNameValue);
            _openModes.add(openMode);
            _elementOrdinal.add(elementOrdinal);
            _returnedValueConstraints.add(constraint);
        }

        /**
         * Clears the tracked set and nulls all four slots at this index while keeping the slot, so
         * the indices of other entries do not shift.
         */
        private void closeFile(final int index){
            getTrackedSetsArrayList().get(index).clear();

            _fileNameValues.set(index, null);
            _openModes.set(index, null);
            _elementOrdinal.set(index, null);
            _returnedValueConstraints.set(index, null);
        }

        /**
         * Closes every entry whose tracked set contains the region, not just the first match.
         */
        private void closeFile(Region region){
            int index = 0;
            for(final TrackedSet trackedSet : getTrackedSetsArrayList()){
                if(trackedSet.contains(region)){
                    closeFile(index);
                }

                index++;
            }
        }

        /**
         * Returns the ordinal of the first entry with an equal name value and an incompatible
         * mode, or null when none conflicts; closed entries hold a null name, which equals should
         * not match.
         */
        private Integer canOpenFile(Value fileNameValue, OpenMode openMode){
            int index = 0;
            for(final Value fileName : _fileNameValues){
                if(fileNameValue.equals(fileName)){
                    if(!areCompatible(openMode, _openModes.get(index))){
                        return _elementOrdinal.get(index);
                    }
                }

                index++;
            }

            return null;
        }

        /**
         * Drops opens that the simulation shows to have failed: if any region in an entry's
         * tracked set breaks the constraint recorded for the returned value, that entry is closed.
         */
        private void closeFilesWhichFailedToOpen(){
            int index = 0;
            for(final TrackedSet trackedSet : getTrackedSetsArrayList()){
                boolean bFailedToOpen = false;
                // Tracked sets may outnumber recorded entries, so an index past the list end is
                // treated as having no constraint.
                final ILValueConstraint constraint = (index >= _returnedValueConstraints.size() ?
                                                      null : _returnedValueConstraints.get(index));
                if(constraint != null){
                    for(final Region region : trackedSet){
                        if(ULValueConstraint.isConstraintBroken(this, region, constraint)){
                            bFailedToOpen = true;
                            break;
                        }
                    }

                    if(bFailedToOpen){
                        closeFile(index);
                    }
                }

                index++;
            }
        }

        /**
         * Each list is copied into a fresh ArrayList so a forked path's opens and closes leave the
         * original unchanged; the elements themselves are shared, not cloned.
         */
        @Override
        public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
            final ReadWriteAccessStreamRuleState result = (ReadWriteAccessStreamRuleState) super.deepClone(clones);

            result._fileNameValues = new ArrayList<Value>();
            for(final Value fileNameValue : _fileNameValues){
                result._fileNameValues.add(fileNameValue);
            }

            result._openModes = new ArrayList<OpenMode>();
            for(final OpenMode openMode : _openModes){
                result._openModes.add(openMode);
            }

            result._elementOrdinal = new ArrayList<Integer>();
            for(final Integer ordinal : _elementOrdinal){
                result._elementOrdinal.add(ordinal);
            }

            result._returnedValueConstraints = new ArrayList<ILValueConstraint>();
            for(final ILValueConstraint constraint : _returnedValueConstraints){
                result._returnedValueConstraints.add(constraint);
            }

            return result;
        }
    }
}
