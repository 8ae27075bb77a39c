/*
 * Represents a written lazy type over a base type node until disambiguation replaces it.
 * buildTypes gives the node a lazy type over the base's current type. Once the base resolves,
 * disambiguate swaps the whole node for a canonical type node holding that lazy type. Because of
 * that swap, reaching translation with this node raises an internal error. Pretty printing writes
 * lazy followed by the base.
 */
package polyglot.ext.lazyj.ast;

import polyglot.ast.Node;
import polyglot.ast.TypeNode;
import polyglot.ext.jl.ast.TypeNode_c;
import polyglot.ext.lazyj.types.LazyJTypeSystem;
import polyglot.types.SemanticException;
import polyglot.types.Type;
import polyglot.util.CodeWriter;
import polyglot.util.InternalCompilerError;
import polyglot.util.Position;
import polyglot.visit.AmbiguityRemover;
import polyglot.visit.NodeVisitor;
import polyglot.visit.PrettyPrinter;
import polyglot.visit.Translator;
import polyglot.visit.TypeBuilder;

/**
 * An AST representation of the type lazy <type>.
 */
public class LazyTypeNode_c extends TypeNode_c implements LazyTypeNode {
    protected TypeNode base;

    public LazyTypeNode_c(Position pos, TypeNode base) {
        super(pos);
	this.base = base;
    }

    /** Return the base type of the lazy type. */
    public TypeNode base() {
	return base;
    }

    /** Set the base type of the lazy type. */
    public LazyTypeNode base(TypeNode base) {
	return reconstruct(base);
    }

    /** Reconstruct the lazy type. */
    public LazyTypeNode reconstruct(TypeNode base) {
	// Copies only when the base node changes, so the original node is never modified.
	if (base != this.base) {
	    LazyTypeNode_c n = (LazyTypeNode_c) copy();
	    n.base = base;
	    return n;
	}

	return this;
    }

    public Node visitChildren(NodeVisitor v) {
        TypeNode base = (TypeNode) visitChild(this.base, v);
	return base(base);
    }

    public Node buildTypes(TypeBuilder tb) throws SemanticException {
	LazyJTypeSystem ts = (LazyJTypeSystem) tb.typeSystem();
	return type(ts.lazyType(position(), base.type()));
    }

    public Node disambiguate(AmbiguityRemover ar) throws SemanticException {
	LazyJTypeSystem ts = (LazyJTypeSystem) ar.typeSystem();
	LazyJNodeFactory nf = (LazyJNodeFactory) ar.nodeFactory();
	Type base = this.base.type();

	// An unresolved base is an error reported at the base's position rather than at the lazy
	// node's position.
	if (! base.isCanonical()) {
	    throw new SemanticException("Base type " + base + " of lazy " +
		    "type could not be resolved.", this.base.position());
	}

	return nf.CanonicalTypeNode(position(), ts.lazyType(position(), base));
    }

    public void translate(CodeWriter w, Translator tr) {
	// Reaching this point means disambiguation never replaced this node with a canonical type
	// node.
	throw new InternalCompilerError(position(), "Cannot translate " +
	    "ambiguous node " + this + ".");
    }

    public void prettyPrint(CodeWriter w, PrettyPrinter tr) {
	w.write("lazy ");
	print(base, w, tr);
    }
}
