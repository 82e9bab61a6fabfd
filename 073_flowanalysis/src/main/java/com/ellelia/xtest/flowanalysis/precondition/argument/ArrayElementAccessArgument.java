/*
 * Represents reading one array element inside a precondition, as an array argument, an index
 * argument and the element type given by the caller. Each text form (kind, signature,
 * presentation, unwrapped presentation) is built by rendering both parts and joining them as
 * "array[index]". Correctness, variable descriptions and containment combine the answers of both
 * parts. Equality and hashing use only the two parts, so the stored type takes no part in
 * comparisons.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ArrayElementAccessArgument extends VariableArgument {

    private VariableDescriptionArgument _arrayArgument;
    private Argument _indexArgument;
    private IModelGeneralType _type;

    /**
     * The type is stored as passed, not derived from the array argument.
     */
    public ArrayElementAccessArgument(VariableDescriptionArgument arrayArgument, Argument indexArgument, IModelGeneralType type) {
        _arrayArgument = arrayArgument;
        _indexArgument = indexArgument;
        _type = type;
    }

    public VariableDescriptionArgument getArrayArgument() {
        return _arrayArgument;
    }

    public Argument getIndexArgument() {
        return _indexArgument;
    }

    public void setArrayArgument(VariableDescriptionArgument arrayArgument) {
        _arrayArgument = arrayArgument;
    }

    public void setIndexArgument(Argument indexArgument) {
        _indexArgument = indexArgument;
    }

    @Override
    public VariableArgument copy() {
        // Both parts are copied through their own copy methods, while the type object is shared
        // with the copy.
        return new ArrayElementAccessArgument(_arrayArgument.copy(), _indexArgument.copy(), _type);
    }

    @Override
    public String getVariableDescriptionType() {
        // Drops the last two characters of the array's description type, e.g. "int[]" gives "int";
        // the array description must be at least two characters long or substring throws.
        String arrayDescription = _arrayArgument.getVariableDescriptionType();
        return arrayDescription.substring(0, arrayDescription.length() - 2);
    }

    @Override
    public IModelGeneralType getType() {
        return _type;
    }

    @Override
    public String getKind() {
        // Kind, signature and unwrapped presentation go through UArgument helpers, while
        // getPresentation calls the parts directly.
        return createMessage(UArgument.getKind(_arrayArgument), UArgument.getKind(_indexArgument));
    }

    @Override
    public String getSignature() {
        return createMessage(UArgument.getSignature(_arrayArgument), UArgument.getSignature(_indexArgument));
    }

    @Override
    public String getPresentation() {
        return createMessage(_arrayArgument.getPresentation(), _indexArgument.getPresentation());
    }

    @Override
    public String getUnwrapedPresentation() {
        return createMessage(UArgument.getUnwrapedPresentation(_arrayArgument), UArgument.getUnwrapedPresentation(_indexArgument));
    }

    /**
     * For sArray "a" and sIndex "i" this gives "a[i]".
     */
    private String createMessage(String sArray, String sIndex) {
        StringBuilder result = new StringBuilder();
        result.append(sArray);
        result.append("[");
        result.append(sIndex);
        result.append("]");
        return result.toString();
    }

    @Override
    public boolean isCorrect() {
        // The access is correct only when both the array and the index are correct.
        return _arrayArgument.isCorrect() && _indexArgument.isCorrect();
    }

    @Override
    public Set<VariableDescription> getVariableDescriptions() {
        // A set is used, so a description shared by array and index appears once.
        Set<VariableDescription> variableDescriptions = new HashSet<VariableDescription>();
        variableDescriptions.addAll(_arrayArgument.getVariableDescriptions());
        variableDescriptions.addAll(_indexArgument.getVariableDescriptions());
        return variableDescriptions;
    }

    @Override
    public boolean contains(Argument argument) {
        // Direct equality with either part is checked before recursing, so an argument counts as
        // contained whether it is a part itself or nested inside one.
        return _arrayArgument.equals(argument)
            || _indexArgument.equals(argument)
            || _arrayArgument.contains(argument)
            || _indexArgument.contains(argument);
    }

    @Override
    public boolean contains(ILValue value) {
        return _arrayArgument.contains(value) || _indexArgument.contains(value);
    }

    @Override
    public void accept(IArgumentVisitor visitor) {
        visitor.visitArrayElementAccessArgument(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping the two consistent; accesses that
        // differ only in type are equal.
        return Objects.hash(_arrayArgument, _indexArgument);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArrayElementAccessArgument)) {
            return false;
        }

        ArrayElementAccessArgument other = (ArrayElementAccessArgument)obj;
        return other._arrayArgument.equals(_arrayArgument) && other._indexArgument.equals(_indexArgument);
    }
}
