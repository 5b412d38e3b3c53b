/*
 * Carries what reading an expression yields: the operands and the constant texts in order of
 * appearance, plus a type that is set after construction, so getExpressionType returns null until
 * setExpressionType has been called.
 */
package com.valtarex.cpg.common;

import com.valtarex.cpg.common.Constants.EXPRESSION_TYPE;

import java.util.List;

/**
 * The operands and constants of an expression, in order of appearance, and its type.
 */
public class ExpressionInfo {

    private final List<Operand> operandsList;

    private final List<String> constantsList;

    /**
     * The constructor leaves this null, and callers classify the expression and set it separately.
     */
    private EXPRESSION_TYPE expressionType;

    public ExpressionInfo(List<Operand> operandsList, List<String> constantsList) {
        this.operandsList = operandsList;
        this.constantsList = constantsList;
    }

    public List<Operand> getOperandsList() {
        return operandsList;
    }

    public List<String> getConstantsList() {
        return constantsList;
    }

    public EXPRESSION_TYPE getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(EXPRESSION_TYPE expressionType) {
        this.expressionType = expressionType;
    }
}
