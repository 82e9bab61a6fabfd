package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.AbstractControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.IFAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

/**
 * The purpose of this class is to provide a common superclass for 'compressed version' of control flow
 * elements. All operations for this class and for its descendants should be put into methods of this 
 * class to incapsulate them, therefore another clients of this class will not know
 * about its implementation. 
 */
public abstract class ROControlFlowElement extends AbstractControlFlowElement {
    private static final long serialVersionUID = 1L;
    
    private IExceptionBlock _containingBlock = null;
    private IControlFlowElement[] _aPreviousFlowElements = null;
    private IControlFlowElement[] _aPossibleNextFlowElements = null;
    private ISimpleExpression[] _aAccessedValues;
    
    private static final String _BLOCK = "block";
    private static final String _VALUES = "accessedValues";
    private static final String _NEXT = "next";

    ROControlFlowElement() {}
    
    /**
     * Constructor.
     * - source values are initialized via this method, NOT! via the initialize() one
     * 
     * @param source - source CFE
     * @param aAccessedValues - simple values to set as a accessed values
     */
    ROControlFlowElement(IControlFlowElement source, ISimpleExpression[] aAccessedValues, 
                         ISimpleExpression[] aAdditionalAccessedValues) {
        // Only the source location is taken in the constructor; flow links and the containing
        // block stay null until initialize() is called.
        super(source.getSourceLocation());
        // save values
        _aAccessedValues = aAccessedValues;
        // Additional accessed values are set here and are not remapped by initialize(), unlike the
        // main accessed values.
        setAdditionalAccessedValues(aAdditionalAccessedValues);
        
        setFlagsImpl(source.getFlags());
    }

    /* 
     * This implementation initialize:
     * - containing block
     * - previous and next flow elements
     * - source location and contained regions 
     * - accessed values
     *
     * Note: source values are initialized via the ROControlFlowElement(source, aAccessedValues) method, 
     * not! via the initialize() one
     */
    public void initialize(IFAElementsStorage storage, IControlFlowElement source) {
        // A null containing block is skipped, so the storage is never asked to map null and the
        // field stays null.
        IExceptionBlock eBlock = source.getContainingBlock();
        if ( eBlock != null ){ // optimizing of null operation
            _containingBlock = storage.getExceptionBlock(eBlock);
        }
        // Flow links and accessed values are replaced by their storage counterparts, so every
        // element built from the same storage shares the same instances.
        setSourceLocation(storage.compact(source.getSourceLocation()));
        _aPreviousFlowElements = storage.getElements(source.getPreviousFlowElements());
        _aPossibleNextFlowElements = storage.getElements(source.getPossibleNextFlowElements());
        // Initialize values
        _aAccessedValues = storage.getSimpleExpressions(_aAccessedValues);

        // elements flagged as loop conditions get a loop descriptor
        if (UCfeFlags.testFlag(source, UCfeFlags.LOOP_BRANCH)) {
            // The cast means only IIfStatement subclasses may carry this flag; any other subclass
            // with it set fails here with ClassCastException.
            setLoopDescriptor(new LoopDescriptor((IIfStatement) this));
        }
    }

    /**
     * Gets elements accessed by expression of this control flow element.
     *
     * @return expression accessed values, never <code>null</code>
     */
    public final ISimpleExpression[] getAccessedValues() {
        return _aAccessedValues;
    }

    /**
     * Assigns value to informations which expressions are accessed in elementary language expressions 
     * of this control element.
     *
     * @param aValue  new value to assign
     */
    public final void setAccessedValues(ISimpleExpression[] aValue) {
        _aAccessedValues = aValue;
    }

    /*
     * 	 * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#getPreviousFlowElements()
     */
    public final IControlFlowElement[] getPreviousFlowElements() {
        return _aPreviousFlowElements;
    }

    /*
     * 	 * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#getPossibleNextFlowElements()
     */
    public final IControlFlowElement[] getPossibleNextFlowElements() {
        return _aPossibleNextFlowElements;
    }
    
    /**
     * Gets exception block which contains this control flow element.
     *
     * @return exception block containing this element or <code>NULL</code> if does not belongs to any one. 
     */
    public final IExceptionBlock getContainingBlock() {
        return _containingBlock;
    }

    /**
     * Assigns containing block.
     * Can be <code>null</code> if does not contains any.
     *
     * @param containingBlock containing block
     */
    public final void setContainingBlock(IExceptionBlock containingBlock) {
        _containingBlock = containingBlock;
    }

    /**
     * Implementation note: takes into account only values returned by {@link #getAccessedValues()}.
     * See {@link #getPossibleNextFlowElements()} for control flow info.
     */
    public int getId() {
        int hashCode = 0;
        
        // An empty accessed-values array gives id 0; a null array throws here.
        for (int i = 0; i < _aAccessedValues.length; i++)
        {
            // XOR ignores order and cancels duplicates: values with ids 5, 5 and 3 give 3, the
            // same as a single value with id 3.
            hashCode ^= _aAccessedValues[i].getId();
        }
        return hashCode;
    }

    /*
     *  * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#setPreviousFlowElements(
     *  com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement[])
     */
    public void setPreviousFlowElements(IControlFlowElement[] cfes) {
        // Previous flow elements are not written by processControlFlowElement and not restored by
        // readControlFlowElement, so a read element needs this setter for backward links.
        _aPreviousFlowElements = cfes;
    }

    @Override
    public void processControlFlowElement(ICfgProcessor writer) {
        super.processControlFlowElement(writer);
        
        writer.processBlock(_containingBlock, _BLOCK);
        
        writer.processCfeIdArray(_aPossibleNextFlowElements, _NEXT);
        
        writer.processExprArray(_aAccessedValues, _VALUES);
    }
    
    @Override
    public void readControlFlowElement(ICfgReadProcessor pReader) {
        // Fields are read in the same order and under the same keys as processControlFlowElement
        // writes them; change both together.
        super.readControlFlowElement(pReader);
        
        _containingBlock = pReader.readBlock(_BLOCK);
        
        _aPossibleNextFlowElements = pReader.readCFEArray(_NEXT, IControlFlowElement.class);
        
        _aAccessedValues = pReader.readExpressionArray(_VALUES, ISimpleExpression.class);
    }

}
