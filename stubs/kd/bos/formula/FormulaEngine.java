// Stand-in for the host platform: the formula parser. It reads function calls, "strings" (a quote
// inside is doubled), numbers, names and dotted names, parentheses, unary - + ! not, and the binary
// operators * / + - = == <> != < <= > >= and && or || (loosest last). A syntax error throws an
// IllegalArgumentException naming the formula and the position.
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.NamedExpr;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UnaryExpr;

public final class FormulaEngine {
    private FormulaEngine() {
    }

    public static Expr parseFormula(String text) {
        if (text == null) {
            throw new IllegalArgumentException("formula is null");
        }
        Parser parser = new Parser(text, tokenize(text));
        Expr expr = parser.or();
        parser.expectEnd();
        return expr;
    }

    private enum Kind { NUMBER, STRING, NAME, OP, END }

    private record Token(Kind kind, String text, int pos) {
        boolean is(String op) {
            return kind == Kind.OP && text.equals(op);
        }

        boolean isWord(String word) {
            return kind == Kind.NAME && text.equalsIgnoreCase(word);
        }

        String describe() {
            return kind == Kind.END ? "the end" : "'" + text + "'";
        }
    }

    private static final String[] TWO_CHAR_OPS = {"==", "<>", "!=", "<=", ">=", "&&", "||"};
    private static final String ONE_CHAR_OPS = "+-*/=<>!(),.";

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c)) {
                while (i < text.length() && Character.isDigit(text.charAt(i))) {
                    i++;
                }
                if (i + 1 < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
                    i++;
                    while (i < text.length() && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(start, i), start));
            } else if (c == '"') {
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= text.length()) {
                        throw error(text, start, "the string is not closed");
                    }
                    char d = text.charAt(i++);
                    if (d == '"') {
                        if (i < text.length() && text.charAt(i) == '"') {
                            value.append('"');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        value.append(d);
                    }
                }
                tokens.add(new Token(Kind.STRING, value.toString(), start));
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(Kind.NAME, text.substring(start, i), start));
            } else {
                String op = null;
                for (String two : TWO_CHAR_OPS) {
                    if (text.startsWith(two, i)) {
                        op = two;
                    }
                }
                if (op == null && ONE_CHAR_OPS.indexOf(c) >= 0) {
                    op = String.valueOf(c);
                }
                if (op == null) {
                    throw error(text, i, "unexpected character '" + c + "'");
                }
                tokens.add(new Token(Kind.OP, op, start));
                i += op.length();
            }
        }
        tokens.add(new Token(Kind.END, "", text.length()));
        return tokens;
    }

    private static IllegalArgumentException error(String text, int pos, String message) {
        return new IllegalArgumentException("formula \"" + text + "\": " + message + " at position " + pos);
    }

    /** Recursive descent, one method per precedence level. */
    private static final class Parser {
        private final String text;
        private final List<Token> tokens;
        private int next;

        Parser(String text, List<Token> tokens) {
            this.text = text;
            this.tokens = tokens;
        }

        private Token peek() {
            return tokens.get(next);
        }

        private Token peek(int ahead) {
            return tokens.get(Math.min(next + ahead, tokens.size() - 1));
        }

        private Token take() {
            return tokens.get(next++);
        }

        private void expect(String op, String what) {
            if (!peek().is(op)) {
                throw error(text, peek().pos(), "expected " + what + ", found " + peek().describe());
            }
            next++;
        }

        void expectEnd() {
            if (peek().kind() != Kind.END) {
                throw error(text, peek().pos(), "unexpected " + peek().describe());
            }
        }

        Expr or() {
            Expr left = and();
            while (peek().is("||") || peek().isWord("or")) {
                String op = take().text();
                left = new BinaryExpr(op, left, and());
            }
            return left;
        }

        private Expr and() {
            Expr left = comparison();
            while (peek().is("&&") || peek().isWord("and")) {
                String op = take().text();
                left = new BinaryExpr(op, left, comparison());
            }
            return left;
        }

        private Expr comparison() {
            Expr left = additive();
            while (peek().kind() == Kind.OP && List.of("=", "==", "<>", "!=", "<", "<=", ">", ">=").contains(peek().text())) {
                String op = take().text();
                left = new BinaryExpr(op, left, additive());
            }
            return left;
        }

        private Expr additive() {
            Expr left = multiplicative();
            while (peek().is("+") || peek().is("-")) {
                String op = take().text();
                left = new BinaryExpr(op, left, multiplicative());
            }
            return left;
        }

        private Expr multiplicative() {
            Expr left = unary();
            while (peek().is("*") || peek().is("/")) {
                String op = take().text();
                left = new BinaryExpr(op, left, unary());
            }
            return left;
        }

        /** - + ! before an operand; the word not too, unless it is called like a function: NOT(x). */
        private Expr unary() {
            Token token = peek();
            if (token.is("-") || token.is("+") || token.is("!") || token.isWord("not") && !peek(1).is("(")) {
                next++;
                return new UnaryExpr(token.text(), unary());
            }
            return primary();
        }

        private Expr primary() {
            Token token = take();
            switch (token.kind()) {
                case NUMBER:
                    return new Literal(new BigDecimal(token.text()), Literal.NUMBER);
                case STRING:
                    return new Literal(token.text(), Literal.STRING);
                case NAME:
                    return nameOrCall(token);
                default:
                    if (token.is("(")) {
                        List<Expr> items = new ArrayList<>();
                        items.add(or());
                        while (peek().is(",")) {
                            next++;
                            items.add(or());
                        }
                        expect(")", "')'");
                        return items.size() == 1 ? new Paren(items.get(0)) : new ExprList(items);
                    }
                    throw error(text, token.pos(), "expected a value, found " + token.describe());
            }
        }

        private Expr nameOrCall(Token first) {
            List<String> parts = new ArrayList<>(List.of(first.text()));
            while (peek().is(".")) {
                next++;
                Token part = take();
                if (part.kind() != Kind.NAME) {
                    throw error(text, part.pos(), "expected a name after '.', found " + part.describe());
                }
                parts.add(part.text());
            }
            String name = String.join(".", parts);
            if (peek().is("(")) {
                next++;
                List<Expr> params = new ArrayList<>();
                if (!peek().is(")")) {
                    params.add(or());
                    while (peek().is(",")) {
                        next++;
                        params.add(or());
                    }
                }
                expect(")", "',' or ')' in the call of " + name);
                return new FunCall(name, params.toArray(new Expr[0]));
            }
            return parts.size() == 1 ? new NamedExpr(name) : new CompoundId(parts);
        }
    }
}
