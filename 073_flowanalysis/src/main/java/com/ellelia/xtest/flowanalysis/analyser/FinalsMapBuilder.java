package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.util.BoxedTypesUtil;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Finals map built on final fields that have no ambiguous definitions and
 * whose values are constants.
 */
public class FinalsMapBuilder implements IPreAnalyseLogic2 {

    /**
     * Holds only fields whose every analysed assignment gave the same constant. A field is removed
     * for good once it turns ambiguous.
     */
    private Map<IModelField, Value> _valueMap = new HashMap<IModelField, Value>();
    /**
     * Constants of temporaries, so a field assigned from a temporary that was computed earlier in
     * the same graph still resolves.
     */
    private Map<TemporaryVariable, Value> _tempMap = new HashMap<TemporaryVariable, Value>();
    private Map<IModelField, IModelType> _typeMap = new HashMap<IModelField, IModelType>();

    /**
     * Once a field is in this set it never gets a value again, even if later assignments agree
     * with one another.
     */
    private Set<IModelField> _fieldsWithAmbigousValues = new HashSet<IModelField>();
    private Set<IModelField> _fieldsWithAmbiguousTypes = new HashSet<IModelField>();

    private final PerformanceMeter _postInitializePerformanceMeter = UProfiler.getImportantMeter(getClass().getSimpleName() + ".postInitialize");

    @Override
    public void preInitialize(IParasoftServiceContext context, IProgressMonitor progress) throws InitializationFailedException {}

    /**
     * Returns field modelled by variable or null if it is not one.
     */
    public static IModelField getField(ILValue variable) {
        if (variable instanceof FieldAccess) {
            return ((FieldAccess)variable).getField();
        } else if (variable instanceof GlobalVariable) {
            GlobalVariable globalVariable = (GlobalVariable)variable;
            IModelElement enclosingElement = globalVariable.getEnclosingElement();
            // A GlobalVariable is matched to a field by name only, and the first field of the
            // enclosing type with that name wins.
            if (enclosingElement instanceof IModelType) {
                for (IModelField enclosingElementField : ((IModelType)enclosingElement).getFields()) {
                    if (enclosingElementField.getName().equals(globalVariable.getName())) {
                        return enclosingElementField;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns Constant which would be value of expression under the constants collected so far.
     * Null if value of expression cannot be computed.
     */
    private Value getConstant(IExpression expression) {

        if (expression instanceof Constant || expression instanceof NullReference) return (Value)expression;
        if (expression instanceof ILValue) {
            // Temporaries are resolved only from earlier definitions seen during iteration, so the
            // result depends on iteration order.
            if (expression instanceof TemporaryVariable) return _tempMap.get(expression);
            IModelField referenceField = getField((ILValue)expression);
            if (referenceField != null) return _valueMap.get(referenceField);
            return null;
        }
        if (expression instanceof BinaryOperatorExpression) {
            BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
            ISimpleExpression[] aValues = binaryExpression.getValues();
            Value leftConstant = getConstant(aValues[0]);
            Value rightConstant = getConstant(aValues[1]);
            // Folds only when both operands are known primitives. For example, with constants 2
            // and 3 and a plus operator the result is 5; if either side is unknown the result is
            // null.
            if (leftConstant instanceof PrimitiveConstant && rightConstant instanceof PrimitiveConstant) {
                return binaryExpression.getBinaryOperator().evaluate((PrimitiveConstant)leftConstant, (PrimitiveConstant)rightConstant);
            }
        }
        // Boxing and unboxing calls pass their operand's constant through unchanged, so
        // Integer.valueOf(5) folds to 5.
        if (expression instanceof IMethodCall && BoxedTypesUtil.isThisAutoboxingMethodCall((IMethodCall)expression)) {
            return getConstant(((IMethodCall)expression).getParameters()[0]);
        }
        if (expression instanceof IMethodCall && BoxedTypesUtil.isThisUnboxingMethodCall((IMethodCall)expression)) {
            return getConstant(((IMethodCall)expression).getTargetObject());
        }
        return null;
    }

    /**
     * Adds field and it's constant value to finals Map. If another value was put for the field it is removed and not put again, marking the field as ambiguous.
     * @param field
     * @param assignment assignment used to get definingExpression to build field value
     */
    private void addFieldConstant(IModelField field, ISingleDefinition assignment) {
        if (_fieldsWithAmbigousValues.contains(field)) return;
        // The entry is removed first, so every early return below leaves the field out of the
        // value map.
        Value previousConstant = _valueMap.remove(field);
        Value newConstant = getConstant(assignment.getDefiningExpression());
        // An unknown value counts as ambiguous too. A final assigned a constant in one constructor
        // and a call result in another is therefore dropped.
        if (newConstant == null || (previousConstant != null && !newConstant.equals(previousConstant))) {
            _fieldsWithAmbigousValues.add(field);
            return;
        }
        _valueMap.put(field, newConstant);
    }

    /**
     * Returns simple IModelType which would be result of specified expression evaluation.
     * Null if value expression is not of recognizable type.
     */
    private IModelType getType(IExpression expression) {
        if (expression instanceof ILValue) {
            IModelField referenceField = getField((ILValue)expression);
            if (referenceField != null) return _typeMap.get(referenceField);
        }
        // Also reached for a TemporaryVariable, which getField never resolves, so only its
        // declared simple type is used.
        if (expression instanceof TemporaryVariable) {
            ITyped typed = (ITyped)expression;
            if (typed.getType().isSimple()) return typed.getType().getSimpleType();
        }
        return null;
    }

    /**
     * Adds field and it's simple type to types map for fast access. If another type was put for the field it is removed and not put again, marking the field as ambiguous.
     * @param field
     * @param assignment assignment used to get definingExpression to build field type
     */
    private void addFieldType(IModelField field, ISingleDefinition assignment) {
        if (_fieldsWithAmbiguousTypes.contains(field)) return;
        IModelType previousType = _typeMap.remove(field);
        IModelType newType = getType(assignment.getDefiningExpression());
        if (newType == null || (previousType != null && !newType.equals(previousType))) {
            _fieldsWithAmbiguousTypes.add(field);
            return;
        }
        _typeMap.put(field, newType);
    }

    /** {@inheritDoc} */
    @Override
    public void analyzeGraph(IMethodCfg graph, IProgressMonitor progressMonitor) throws InitializationFailedException {

        IModelMethod method = graph.getMethod();
        // Dotnet methods are skipped entirely and add no entries.
        if ("dotnet".equals(method.getLanguageDialect().getId())) {
            return;
        }
        // Only constructors and file-scope initializers can assign finals, so other methods are
        // ignored.
        if (!method.isConstructor() && !UFlags.isFileScopeInitializer(method.getFlags())) return;

        Iterator<IControlFlowElement> iterator = graph.iterator();
        while (iterator.hasNext()) {
            IControlFlowElement element = iterator.next();
            if (!(element instanceof ISingleDefinition)) continue;
            ISingleDefinition assignment = (ISingleDefinition)element;
            ILValue definedVariable = assignment.getDefinedVariable();
            // Implicit default definitions and elements carrying flag IF_CONTROL are skipped, so
            // that a default value does not clash with the real assignment and make the field
            // ambiguous.
            if (UControlFlowElement.isFieldDefaultDefinition(element) || UCfeFlags.testFlag(assignment, UCfeFlags.IF_CONTROL)) continue;
            if (definedVariable instanceof TemporaryVariable) {
                Value constant = getConstant(assignment.getDefiningExpression());
                // The temporary is recorded before the field check, so a later field assignment
                // from this temporary can resolve it.
                if (constant != null) _tempMap.put((TemporaryVariable)definedVariable, constant);
            }
            IModelField field = getField(definedVariable);
            // Only final fields are tracked. A non-final field could change later, so a constant
            // recorded for it would not hold.
            if (field == null || !UFlags.isFinal(field.getFlags())) continue;
            addFieldConstant(field, assignment);
            // Value and type are tracked separately. A field can keep its type even when its value
            // is ambiguous.
            addFieldType(field, assignment);
        }
    }

    public IFinalsMap getResult() {
        FinalsMap finalsMap = new FinalsMap(_valueMap, _typeMap);
        // Registers the map globally with Environment, so the most recent call replaces any
        // earlier map.
        Environment.setFinalsMap(finalsMap);
        return finalsMap;
    }

    @Override
    public void postInitialize(IProgressMonitor progressMonitor) throws InitializationFailedException {
        _postInitializePerformanceMeter.start();
        _postInitializePerformanceMeter.stop();
    }

    /** {@inheritDoc} */
    @Override
    public void dumpPreanalysisData(PreanalysisDumper dumper) {
        dumper.startDumpingAnalyser("FinalsMapBuilder_results");
        dumper.sortAndDumpMap(_valueMap, "Value_map");
        dumper.sortAndDumpMap(_typeMap, "Type_map");
        dumper.endDumpingAnalyser();
    }

}
