/*
 * Represents forcing a lazy expression. It is emitted as a call to Recipe.rf whose result is cast
 * back to the base of the operand's lazy type. reconstruct copies the node only when the child
 * changes.
 */
package polyglot.ext.lazyj.ast;

import java.util.List;

import polyglot.ast.Expr;
import polyglot.ast.Node;
import polyglot.ast.Term;
import polyglot.ext.jl.ast.Expr_c;
import polyglot.ext.lazyj.types.LazyType;
import polyglot.types.Type;
import polyglot.util.CodeWriter;
import polyglot.util.InternalCompilerError;
import polyglot.util.Position;
import polyglot.visit.CFGBuilder;
import polyglot.visit.NodeVisitor;
import polyglot.visit.Translator;

/** 
 * Forcing of a lazy expression to its value.
 */
public class Force_c extends Expr_c implements Force {
    protected Expr expr;

    public Force_c(Position pos, Expr expr) {
        super(pos);
        this.expr = expr;
    }

    public List acceptCFG(CFGBuilder v, List succs) {
	v.visitCFG(expr, this);
	return succs;
    }

    public Term entry() {
	return expr;
    }

    /** Reconstruct the expression. */
    protected Node reconstruct(Expr expr) {
	if (expr != this.expr) {
	    Force_c n = (Force_c) copy();
	    n.expr = expr;
	    return n;
	}

	return this;
    }

    public Node visitChildren(NodeVisitor v) {
	Expr expr = (Expr) visitChild(this.expr, v);
	return reconstruct(expr);
    }

    public void translate(CodeWriter w, Translator tr) {
	Type t;
	try {
	    // If the operand's type is not lazy, the cast fails and is reported as an internal
	    // compiler error.
	    t = ((LazyType) expr.type()).base();
	}
	catch (ClassCastException e) {
	    throw new InternalCompilerError("cannot force eager expression");
	}
	// Example: with base int the output is
	// ((W)polyglot.ext.lazyj.runtime.Recipe.rf(e)).intValue(), where W is the wrapper name. A
	// reference base T gives (T)polyglot.ext.lazyj.runtime.Recipe.rf(e).
	if (t.isPrimitive()) {
	    w.write("((" + t.typeSystem().wrapperTypeString(t.toPrimitive()) +
		")");
	}
	else {
	    w.write("(" + t + ")");
	}
	w.write("polyglot.ext.lazyj.runtime.Recipe.rf(");
	expr.translate(w, tr);
	w.write(")");
	if (t.isPrimitive()) {
	    w.write(")." + t + "Value()");
	}
    }

    public String toString() {
        return expr.toString();
    }
}
