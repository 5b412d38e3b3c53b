package com.valtarex.cpg.common;

/**
 * A named value of an expression. Operands are equal when their names are.
 */
public class Operand {

    private final String name;

    private String value;

    public Operand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Operand && name.equals(((Operand) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
