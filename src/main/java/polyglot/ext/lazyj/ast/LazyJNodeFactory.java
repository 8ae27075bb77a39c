/*
 * Extends the Java node factory with creators for delay, force and lazy type nodes.
 */
package polyglot.ext.lazyj.ast;

import polyglot.ast.Expr;
import polyglot.ast.NodeFactory;
import polyglot.ast.TypeNode;
import polyglot.util.Position;

/**
 * NodeFactory for lazyj extension.
 */
public interface LazyJNodeFactory extends NodeFactory {
    Delay Delay(Position pos, Expr expr);

    Force Force(Position pos, Expr expr);

    LazyTypeNode LazyTypeNode(Position pos, TypeNode base);
}
