/*
 * Lists the error codes whose messages ApplicationException fills in with String.format, so the
 * number of %s places in a message must match the arguments passed where that code is thrown.
 */
package com.valtarex.cpg.common;

/**
 * The library's error codes. A message's %s places take the exception's arguments in order.
 */
public enum ErrorCodes {
    /**
     * Takes the mapping file as its one argument, and the tests expect the message to end with
     * that file's path.
     */
    PROBLEM_PROCESSING_XML("Problem processing the MIB mapping XML %s"),
    PROBLEM_CLOSING_FILE("Problem closing the MIB mapping XML"),
    MIBMAPPING_XML_NOT_FOUND("MIB mapping XML not found: %s"),
    PROBLEM_READING_SCHEMA_FILE("Problem reading the schema file"),
    SCHEMA_FILE_NOT_FOUND("The schema copy cannot be written"),
    PROBLEM_WRITING_NMM_XML("Problem writing the NMM XML %s"),
    /**
     * Takes the operand's name first and then the whole expression, which is the order the
     * evaluator passes them in.
     */
    OPERAND_VALUE_MISSING("Operand %s has no value in expression %s"),
    NOT_A_NUMBER("Value %s is not a number in expression %s"),
    INVALID_EXPRESSION("Expression %s does not parse");

    private final String message;

    private ErrorCodes(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
