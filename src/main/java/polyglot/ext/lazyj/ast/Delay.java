/*
 * Declares a delayed expression node that wraps one expression and collects pseudo local
 * declarations by name.
 */
package polyglot.ext.lazyj.ast;

import polyglot.ast.Expr;
import polyglot.ast.LocalDecl;

/** 
 * The expression <code>delay(<expr>)</code>.
 */
public interface Delay extends Expr {
    Expr expr();

    boolean hasPseudoLocalDeclFor(String name);

    void addPseudoLocalDecl(LocalDecl lDecl);
}
