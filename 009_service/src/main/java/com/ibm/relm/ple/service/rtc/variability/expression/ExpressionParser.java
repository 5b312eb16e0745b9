/*
 * Recursive-descent parser that turns a condition string into a Node tree using a Tokenizer.
 * Precedence runs from or, the lowest, through and, not and parentheses down to leaves, and each
 * level calls the next. Or and and build left-nested trees, so "a and b or c" gives Or(And(a, b),
 * c). Leaves are boolean literals, bare parameter names, or a name compared with one literal.
 */
package com.ibm.relm.ple.service.rtc.variability.expression;

import static com.ibm.relm.ple.service.nls.Messages.getClientString;
import static com.ibm.relm.ple.service.rtc.variability.expression.TokenType.*;
import static com.ibm.team.jfs.app.util.nls.NLS.bind;

import com.ibm.relm.ple.service.rtc.variability.expression.ast.And;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.BooleanLiteral;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.BooleanParameter;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Equals;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.GreaterThan;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.LessThan;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Node;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Not;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.NotEquals;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Or;

import java.util.EnumSet;

public class ExpressionParser {
    private final Tokenizer tokens;
    private static final EnumSet<TokenType> COMPARISON_OPERATORS = EnumSet.of(EQ, LT, GT, NOT_EQ);

    public ExpressionParser(String text) {
        // Trimming happens before the empty check, so whitespace-only input gets the specific
        // empty-condition message.
        text = text.trim();
        if (text.isEmpty())
            throw new TokenException(getClientString("Parser.ConditionEmpty"))
                    .setExplanation(getClientString("Parser.ConditionEmpty$explanation"))
                    .setUserAction(getClientString("Parser.ConditionEmpty$useraction"));

        this.tokens = new Tokenizer(text);
    }

    public Node parse() {
        Node root = or();
        // Anything left after a complete expression, as in "a b", is an error. The message shows
        // the whole text and the next token's value.
        if (!tokens.isEmpty()) {
            throw new TokenException(bind(getClientString("Parser.ConditionXIncorrectFollowedByX"), tokens.getText(), tokens.nextToken().value));
        }
        return root;
    }

    private Node or() {
        Node left = and();
        while (tokens.hasNextToken(OR)) {
            tokens.nextToken();
            Node right = and();
            left = new Or(left, right);
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (tokens.hasNextToken(AND)) {
            tokens.nextToken();
            Node right = not();
            left = new And(left, right);
        }
        return left;
    }

    /**
     * Not applies only to a parenthesized group or a leaf. So "not not a" fails while "not (not
     * a)" works, and "not a == 1" negates the whole comparison.
     */
    private Node not() {
        if (tokens.hasNextToken(NOT)) {
            tokens.nextToken();
            Node innerNode = parenthesized();
            return new Not(innerNode);
        } else
            return parenthesized();
    }

    private Node parenthesized() {
        if (tokens.hasNextToken(LEFT_PAREN)) {
            tokens.nextToken();
            Node innerNode = or();
            // A missing ")" throws here, whether the input ended or some other token came.
            tokens.nextTokenOf(RIGHT_PAREN);
            return innerNode;
        } else
            return leafExpression();
    }

    private Node leafExpression() {
        if (tokens.hasNextToken(TRUE) || tokens.hasNextToken(FALSE)) {
            Token bool = tokens.nextToken();
            boolean literalValue = bool.type == TRUE;
            return new BooleanLiteral(literalValue);
        } else
            return parameterExpression();
    }

    /**
     * The parameter name must come first. A name with no comparison operator after it becomes a
     * BooleanParameter, while "x > 3" becomes GreaterThan("x", 3L).
     */
    private Node parameterExpression() {
        String name = tokens.nextTokenOf(PARAMETER_NAME).value;
        if (!tokens.hasNextToken(COMPARISON_OPERATORS)) {
            return new BooleanParameter(name);
        }
        TokenType operator = tokens.nextToken().type;
        // The right side must be a literal. "3" becomes Long 3, "3.5" becomes Double 3.5, a quoted
        // string becomes its inner text, and true or false becomes a Boolean. A parameter name in
        // this position throws.
        Object value = anyLiteralValue();
        switch (operator) {
            case EQ:
                return new Equals(name, value);
            case NOT_EQ:
                return new NotEquals(name, value);
            case LT:
                return new LessThan(name, value);
            case GT:
                return new GreaterThan(name, value);
            default:
                throw new IllegalStateException("Not a valid comparison operator: " + operator);
        }
    }

    private Object anyLiteralValue() {
        Token t = tokens.nextTokenOf(EnumSet.of(STRING_LITERAL, LONG, DOUBLE, TRUE, FALSE));
        switch (t.type) {
            case STRING_LITERAL:
                return t.value;
            case DOUBLE:
                return Double.parseDouble(t.value);
            case LONG:
                return Long.parseLong(t.value);
            case TRUE:
                return true;
            case FALSE:
                return false;
            default:
                throw new RuntimeException("Unexpected token: " + t);
        }
    }
}
