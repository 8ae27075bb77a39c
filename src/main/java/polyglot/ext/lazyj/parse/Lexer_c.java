/*
 * Wraps the base Java lexer so that any identifier token spelled lazy comes back as a keyword
 * token with sym.LAZY at the same position, while every other token passes through unchanged.
 */
package polyglot.ext.lazyj.parse;

import java.io.IOException;
import java.io.Reader;

import polyglot.lex.Identifier;
import polyglot.lex.Keyword;
import polyglot.lex.Token;
import polyglot.util.ErrorQueue;

/**
 * The Java lexer, with the identifier lazy returned as the keyword LAZY.
 */
public class Lexer_c extends polyglot.ext.jl.parse.Lexer_c {
    public Lexer_c(Reader reader, String file, ErrorQueue eq) {
	super(reader, file, eq);
    }

    public Token nextToken() throws IOException {
	Token t = super.nextToken();
	if (t instanceof Identifier
	    && ((Identifier) t).getIdentifier().equals("lazy")) {
	    return new Keyword(t.getPosition(), "lazy", sym.LAZY);
	}
	return t;
    }
}
