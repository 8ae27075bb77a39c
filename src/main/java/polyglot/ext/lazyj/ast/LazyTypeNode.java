package polyglot.ext.lazyj.ast;

import polyglot.ast.TypeNode;

/**
 * An AST representation of the type lazy <type>.
 */
public interface LazyTypeNode extends TypeNode {
}
