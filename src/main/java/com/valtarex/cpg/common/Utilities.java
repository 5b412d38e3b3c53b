/*
 * Tokenizes expressions with a single regex and evaluates them with a recursive-descent parser
 * over BigDecimal. find scans the text and keeps one capture group, which gives either operand
 * names or constants. Evaluator instead requires the tokens to cover the whole text, then walks
 * them with a shared position index. comparison calls sum, sum calls product, product calls
 * factor, and factor recurses into sum for parentheses, so * and / bind tighter than + and -,
 * which in turn bind tighter than ==. Intermediate values travel as strings and are parsed again
 * by number at each operation.
 */
package com.valtarex.cpg.common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and evaluates expressions made of operands (names), constants (decimal numbers), the
 * operators + - * / == = and parentheses.
 */
public final class Utilities {

    // Group 1 is the token, group 2 an operand's name, group 3 a constant.
    private static final Pattern TOKEN = Pattern.compile("\\s*(([A-Za-z_]\\w*)|(\\d+(?:\\.\\d+)?)|==|[-+*/=()])\\s*");

    private Utilities() {
    }

    /**
     * The operands' names in order of appearance, repeats kept.
     */
    public static List<String> getOperandNames(String expression) {
        return find(expression, 2);
    }

    public static ExpressionInfo getOperandsAndConstants(String expression) {
        List<Operand> operandsList = new ArrayList<Operand>();
        for (String name : getOperandNames(expression)) {
            operandsList.add(new Operand(name));
        }
        // Constants come from group 3, which is digits with an optional fraction, and a leading
        // minus is a token of its own, so "-3" yields the constant 3.
        return new ExpressionInfo(operandsList, find(expression, 3));
    }

    /**
     * Evaluates "name = expr" to the operand name, and any other expression to an operand named by
     * its text. A lone operand gives its value as it is; arithmetic gives a decimal, == gives
     * "true" or "false".
     */
    public static Operand evaluateExpression(String expression, List<Operand> operands) throws ApplicationException {
        return new Evaluator(expression, operands).evaluate();
    }

    /**
     * Characters the pattern cannot match are skipped rather than rejected, unlike in the
     * Evaluator constructor, so "a $ b" still yields the names a and b.
     */
    private static List<String> find(String expression, int group) {
        List<String> found = new ArrayList<String>();
        Matcher matcher = TOKEN.matcher(expression);
        while (matcher.find()) {
            if (matcher.group(group) != null) {
                found.add(matcher.group(group));
            }
        }
        return found;
    }

    private static final class Evaluator {

        private final String expression;

        private final List<Operand> operands;

        /**
         * Holds group 1 of each match, which is the token without its surrounding whitespace.
         */
        private final List<String> tokens = new ArrayList<String>();

        /**
         * Index of the next unread token, shared by all the parse methods; accept and factor
         * advance it.
         */
        private int position;

        Evaluator(String expression, List<Operand> operands) throws ApplicationException {
            this.expression = expression;
            this.operands = operands;
            Matcher matcher = TOKEN.matcher(expression);
            // Each match must start exactly where the previous one ended, so any character the
            // pattern cannot match makes the expression invalid; an empty expression yields no
            // tokens.
            for (int end = 0; end < expression.length(); end = matcher.end()) {
                if (!matcher.find(end) || matcher.start() != end) {
                    throw invalid();
                }
                tokens.add(matcher.group(1));
            }
        }

        Operand evaluate() throws ApplicationException {
            Operand result = new Operand(expression);
            // The expression counts as an assignment only with at least three tokens and an
            // identifier first, and then parsing starts at index 2; "outlet = 1 + 1" gives operand
            // outlet with the value 2.
            if (tokens.size() > 2 && tokens.get(1).equals("=") && tokens.get(0).matches("[A-Za-z_]\\w*")) {
                result = new Operand(tokens.get(0));
                position = 2;
            }
            result.setValue(comparison());
            // Tokens left over mean the grammar stopped early, as in "1 2", where factor reads 1
            // and nothing consumes the 2.
            if (position < tokens.size()) {
                throw invalid();
            }
            return result;
        }

        private String comparison() throws ApplicationException {
            String left = sum();
            if (!accept(Constants.DOUBLE_EQUALS)) {
                return left;
            }
            // Compares numerically with compareTo, so scale is ignored and 52 == 52.0 is true; a
            // second == is left as trailing tokens.
            return String.valueOf(number(left).compareTo(number(sum())) == 0);
        }

        private String sum() throws ApplicationException {
            String value = product();
            while (accept("+") || accept("-")) {
                // The operator is the token that accept has just consumed.
                boolean add = tokens.get(position - 1).equals("+");
                BigDecimal right = number(product());
                // toPlainString keeps results free of exponent notation, so the next number call
                // and the caller see plain decimals.
                value = (add ? number(value).add(right) : number(value).subtract(right)).toPlainString();
            }
            return value;
        }

        private String product() throws ApplicationException {
            String value = factor();
            while (accept("*") || accept("/")) {
                boolean multiply = tokens.get(position - 1).equals("*");
                BigDecimal right = number(factor());
                // Division rounds to the 16 significant digits of DECIMAL64, so a non-terminating
                // quotient such as 1 / 3 gives a rounded decimal; 2304 / 10 gives 230.4.
                value = (multiply ? number(value).multiply(right) : number(value).divide(right, MathContext.DECIMAL64))
                        .toPlainString();
            }
            return value;
        }

        private String factor() throws ApplicationException {
            if (accept("(")) {
                String value = sum();
                if (!accept(")")) {
                    throw invalid();
                }
                return value;
            }
            // Past the end of the tokens this yields an empty token, which fails the \w+ check
            // below, so "1 +" is reported as invalid.
            String token = position < tokens.size() ? tokens.get(position++) : "";
            // Any token starting with a digit is a constant and is returned as text.
            if (token.matches("\\d.*")) {
                return token;
            }
            // Rejects an operator or ")" that stands where a value is expected.
            if (!token.matches("\\w+")) {
                throw invalid();
            }
            // The lookup uses Operand.equals, which compares names only, so the first operand in
            // the list with that name supplies the value.
            int index = operands.indexOf(new Operand(token));
            if (index < 0 || operands.get(index).getValue() == null) {
                throw new ApplicationException(ErrorCodes.OPERAND_VALUE_MISSING, null, token, expression);
            }
            // The value is returned unparsed, so a lone operand yields its text, such as "EP-8";
            // only arithmetic or == makes number parse it.
            return operands.get(index).getValue();
        }

        private boolean accept(String token) {
            if (position < tokens.size() && tokens.get(position).equals(token)) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * BigDecimal's NumberFormatException becomes NOT_A_NUMBER, carrying the value and the
         * expression.
         */
        private BigDecimal number(String value) throws ApplicationException {
            try {
                return new BigDecimal(value);
            }
            catch (NumberFormatException e) {
                throw new ApplicationException(ErrorCodes.NOT_A_NUMBER, e, value, expression);
            }
        }

        private ApplicationException invalid() {
            return new ApplicationException(ErrorCodes.INVALID_EXPRESSION, null, expression);
        }
    }
}
