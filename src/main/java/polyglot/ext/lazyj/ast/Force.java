package polyglot.ext.lazyj.ast;

import polyglot.ast.Expr;

/** 
 * The expression <code>force(<expr>)</code>.
 */
public interface Force extends Expr {
}
