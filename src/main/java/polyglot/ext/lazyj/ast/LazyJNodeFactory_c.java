/*
 * Creates the lazyj nodes as their _c implementations, passing the position and child through
 * unchanged. All other node kinds come from the inherited Java node factory.
 */
package polyglot.ext.lazyj.ast;

import polyglot.ast.Expr;
import polyglot.ast.TypeNode;
import polyglot.ext.jl.ast.NodeFactory_c;
import polyglot.util.Position;

/**
 * NodeFactory for lazyj extension.
 */
public class LazyJNodeFactory_c extends NodeFactory_c implements LazyJNodeFactory {
    public LazyJNodeFactory_c() {
    }
  
    public Delay Delay(Position pos, Expr expr) {
      return new Delay_c(pos, expr);
    }

    public Force Force(Position pos, Expr expr) {
      return new Force_c(pos, expr);
    }

    public LazyTypeNode LazyTypeNode(Position pos, TypeNode base) {
      return new LazyTypeNode_c(pos, base);
    }
}
