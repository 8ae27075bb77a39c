/*
 * Represents a delayed expression whose type is a lazy type over the wrapped expression's type,
 * and emits it as an anonymous Recipe subclass. reconstruct keeps the lazy type's base in step
 * when the child expression is replaced, and type(Type) pushes that base onto the child. Pseudo
 * local declarations registered by name are written as members of the generated class, ahead of
 * its force method.
 */
package polyglot.ext.lazyj.ast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import polyglot.ast.Expr;
import polyglot.ast.LocalDecl;
import polyglot.ast.Node;
import polyglot.ast.Term;
import polyglot.ext.jl.ast.Expr_c;
import polyglot.ext.lazyj.types.LazyJTypeSystem;
import polyglot.ext.lazyj.types.LazyType;
import polyglot.types.SemanticException;
import polyglot.types.Type;
import polyglot.util.CodeWriter;
import polyglot.util.Position;
import polyglot.visit.CFGBuilder;
import polyglot.visit.NodeVisitor;
import polyglot.visit.Translator;
import polyglot.visit.TypeBuilder;
import polyglot.visit.TypeChecker;

/** 
 * An implicit delay of an expression, translated into a recipe.
 */
public class Delay_c extends Expr_c implements Delay {
    protected Expr expr;
    /**
     * Local declarations written into the generated recipe, keyed by name.
     */
    protected HashMap pseudoLocalDecls;

    public Delay_c(Position pos, Expr expr) {
	super(pos);
	this.expr = expr;
	// The map stays null until the first declaration is added, and hasPseudoLocalDeclFor treats
	// null as no declarations.
	pseudoLocalDecls = null;
    }

    public Expr expr() {
	return expr;
    }

    public Delay expr(Expr expr) {
	return reconstruct(expr);
    }

    public void addPseudoLocalDecl(LocalDecl lDecl) {
	if (pseudoLocalDecls == null) {
	    pseudoLocalDecls = new HashMap();
	}
	// Keyed by name, so a later declaration with the same name replaces the earlier one.
	pseudoLocalDecls.put(lDecl.name(), lDecl);
    }

    public boolean hasPseudoLocalDeclFor(String name) {
	return pseudoLocalDecls != null &&
	       pseudoLocalDecls.get(name) != null;
    }

    public List acceptCFG(CFGBuilder v, List succs) {
	// Control flow runs through the wrapped expression and then to this node, and the successors
	// are returned unchanged.
	v.visitCFG(expr, this);
	return succs;
    }

    public Term entry() {
	return expr;
    }
    
    /** Reconstruct the expression. */
    public Delay reconstruct(Expr expr) {
	if (expr != this.expr) {
	    Delay_c n = (Delay_c) copy();
	    n.expr = expr;

	    // the type may change
	    Type t = n.type;
	    // Example: if the node has type lazy int and the new child has type long, the node's type
	    // becomes lazy long through base(Type).
	    if (t != null && ((LazyType) t).base() != expr.type()) {
		n.type = ((LazyType) n.type).base(expr.type());
	    }
	    return n;
	}

	return this;
    }

    public Node visitChildren(NodeVisitor v) {
	Expr expr = (Expr) visitChild(this.expr, v);
	return reconstruct(expr);
    }

    public Node buildTypes(TypeBuilder tb) throws SemanticException {
	LazyJTypeSystem ts = (LazyJTypeSystem) tb.typeSystem();
	return type(ts.lazyType(position(), expr.type()));
    }

    public Expr type(Type t) {
	LazyType lt = (LazyType) t;
	// The child gets the lazy type's base, for example String for lazy String, while the node
	// keeps t itself.
	Delay_c n = (Delay_c) reconstruct(expr.type(lt.base()));
	n.type = t;
	return n;
    }

    public Node typeCheck(TypeChecker tc) throws SemanticException {
	Expr expr = (Expr) this.expr.typeCheck(tc);
	return reconstruct(expr);
    }

    public void translate(CodeWriter w, Translator tr) {
	w.write("new polyglot.ext.lazyj.runtime.Recipe() { ");

	if (pseudoLocalDecls != null) {
	    Iterator pDeclIter = pseudoLocalDecls.values().iterator();
	    while (pDeclIter.hasNext()) {
		Node n = (Node) pDeclIter.next();
		n.translate(w, tr);
	    }
	}

	// A primitive result is boxed in the wrapper class named by the type system, giving value =
	// new <wrapper>(expr), so value is always set from an object.
	w.write("public void force() throws Exception { value = ");
	Type t = expr.type();
	if (t.isPrimitive()) {
	    w.write("new " +
		    t.typeSystem().wrapperTypeString(t.toPrimitive()) + "(");
	}
	this.expr.translate(w, tr);
	if (t.isPrimitive()) {
	    w.write(")");
	}
	w.write("; } }");
    }

    public String toString() {
	return "(implicit delay) " + expr.toString();
    }
}
