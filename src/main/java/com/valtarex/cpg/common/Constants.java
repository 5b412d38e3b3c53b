/*
 * Holds the equality token the expression evaluator looks for and the four kinds an expression can
 * be classified as.
 */
package com.valtarex.cpg.common;

public final class Constants {

    public static final String DOUBLE_EQUALS = "==";

    public enum EXPRESSION_TYPE {
        SET_EXPRESSION, ALL_EXPRESSION, GET_EXPRESSION, NOT_AN_EXPRESSION
    }

    private Constants() {
    }
}
