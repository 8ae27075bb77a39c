/*
 * Configures the lazyj compiler front end on top of the base Java extension. It sets the compiler
 * name, the version and the .lj source extension. It supplies the lazyj node factory, the type
 * system, and a CUP parser fed by the lazyj lexer and grammar. The pass list starts from the
 * inherited one and is changed in place. The forward-reference check is swapped for one that only
 * warns inside lazy field initializers, a coercion pass and a non-final-local pass are put ahead
 * of that check, and type checking is swapped for a checker that also rejects procedures whose
 * formals reduce to the same erasure.
 */
package polyglot.ext.lazyj;

import java.io.Reader;
import java.util.Iterator;
import java.util.List;

import polyglot.ast.ConstructorDecl;
import polyglot.ast.MethodDecl;
import polyglot.ast.Node;
import polyglot.ast.NodeFactory;
import polyglot.ast.ProcedureDecl;
import polyglot.ext.jl.ast.ConstructorDecl_c;
import polyglot.ext.jl.ast.FieldDecl_c;
import polyglot.ext.jl.ast.Field_c;
import polyglot.ext.jl.ast.MethodDecl_c;
import polyglot.ext.lazyj.ast.LazyJNodeFactory_c;
import polyglot.ext.lazyj.parse.Grm;
import polyglot.ext.lazyj.parse.Lexer_c;
import polyglot.ext.lazyj.types.LazyJTypeSystem_c;
import polyglot.ext.lazyj.types.LazyType;
import polyglot.ext.lazyj.visit.Coercer;
import polyglot.ext.lazyj.visit.NonFinalLocalFixer;
import polyglot.frontend.CupParser;
import polyglot.frontend.FileSource;
import polyglot.frontend.Job;
import polyglot.frontend.Parser;
import polyglot.frontend.Pass;
import polyglot.frontend.VisitorPass;
import polyglot.types.ConstructorInstance;
import polyglot.types.MethodInstance;
import polyglot.types.ProcedureInstance;
import polyglot.types.SemanticException;
import polyglot.types.Type;
import polyglot.types.TypeSystem;
import polyglot.util.ErrorInfo;
import polyglot.util.ErrorQueue;
import polyglot.visit.FwdReferenceChecker;
import polyglot.visit.NodeVisitor;
import polyglot.visit.TypeChecker;

/**
 * Extension information for the lazyj extension.
 */
public class ExtensionInfo extends polyglot.ext.jl.ExtensionInfo {
    static {
	// force Topics to load
	new Topics();
    }

    /**
     * Identifiers for the two lazyj passes: passes() places COERCE immediately before the
     * forward-reference check and FIX_NON_FINAL_LOCALS immediately after COERCE.
     */
    public static final Pass.ID COERCE =
	new Pass.ID("lazyj-coerce");

    public static final Pass.ID FIX_NON_FINAL_LOCALS =
        new Pass.ID("lazyj-find-non-final-locals");

    @Override
    public String compilerName() {
	return "lazyj";
    }

    @Override
    public polyglot.main.Version version() {
	return new Version();
    }

    @Override
    protected NodeFactory createNodeFactory() {
      return new LazyJNodeFactory_c();
    }

    @Override
    protected TypeSystem createTypeSystem() {
	return new LazyJTypeSystem_c();
    }

    @Override
    public String defaultFileExtension() {
	return "lj";
    }

    @Override
    public Parser parser(Reader reader, final FileSource source,
	                 ErrorQueue eq) {
	// The grammar builds nodes and types through the inherited nf and ts fields, and the lexer
	// gets the source name so errors carry positions.
	Lexer_c lexer = new Lexer_c(reader, source.name(), eq);
	Grm grm = new Grm(lexer, ts, nf, eq);
	return new CupParser(grm, source, eq);
    }

    @Override
    public List passes(final Job job) {
	List passes = super.passes(job);

	// forward reference check that only warns inside lazy field initializers
	FwdReferenceChecker frc = new FwdReferenceChecker(job, ts, nf) {
	    // Holds the field declaration being visited when that declaration has a lazy type, and
	    // null otherwise; enterFieldCall reads it to choose between an error and a warning.
	    protected static FieldDecl_c lazyFieldDecl = null;

	    @Override
	    public NodeVisitor enterCall(Node n) throws SemanticException {
	      // Field accesses and field declarations get lazyj handling, and every other node goes
	      // straight to the base checker.
	      if (n instanceof Field_c) {
		return enterFieldCall((Field_c) n);
	      }
	      if (n instanceof FieldDecl_c) {
		return enterFieldDeclCall((FieldDecl_c) n);
	      }
	      return super.enterCall(n);
	    }

	    /**
	     * Turns a forward reference error into a warning while inside
	     * the declaration of a lazy field.
	     */
	    private NodeVisitor enterFieldCall(Field_c n)
		throws SemanticException
	    {
		NodeVisitor ret = null;
		SemanticException oldExc = null;
		// The base check runs first and only its exception is intercepted, so a field access with
		// no forward reference passes through unchanged.
		try {
		    ret = super.enterCall(n);
		}
		catch (SemanticException e) {
		    oldExc = e;
		}

		if (oldExc != null) {
		    if (lazyFieldDecl == null) {
			// this isn't part of lazy field initialization
			// rethrow exception
			throw oldExc;
		    }

		    // warn user about this problem
		    String msg = "it is possible that this expression will "
			    + "be evaluated before " + n + 
			    " is initialized.";
		    errorQueue().enqueue(new ErrorInfo(ErrorInfo.WARNING,
			                               msg, n.position()));
		    // Returning this visitor lets the traversal continue as though the check had passed.
		    ret = this;
		}
		return ret;
	    }

	    private NodeVisitor enterFieldDeclCall(FieldDecl_c n)
		throws SemanticException
	    {
		// Only declarations of lazy type turn warning mode on.
		if (n.type().type() instanceof LazyType) {
		    lazyFieldDecl = n;
		}
		return super.enterCall(n);
	    }

	    @Override
	    public Node leave(Node parent, Node old, Node n, NodeVisitor v) {
		if (n instanceof FieldDecl_c) {
		    return leaveFieldDecl(parent, old, (FieldDecl_c) n, v);
		}
		return super.leave(parent, old, n, v);
	    }

	    private Node leaveFieldDecl(Node parent, Node old, FieldDecl_c n,
		                        NodeVisitor v) {
		// Cleared on leaving every field declaration, lazy or not, so the warning mode never
		// carries into later fields.
		lazyFieldDecl = null;
		return super.leave(parent, old, n, v);
	    }


	};

	// The replacement keeps the FWD_REF_CHECK ID, which the insertions below use to locate it. The
	// resulting order is COERCE, then FIX_NON_FINAL_LOCALS, then the forward-reference check.
	replacePass(passes, Pass.FWD_REF_CHECK,
		new VisitorPass(Pass.FWD_REF_CHECK, job, frc));

	beforePass(passes, Pass.FWD_REF_CHECK,
	    new VisitorPass(COERCE, job, new Coercer(job, ts, nf)));
	afterPass(passes, COERCE,
	    new VisitorPass(FIX_NON_FINAL_LOCALS, job,
                            new NonFinalLocalFixer(job, ts, nf)));

	// type checker that also checks for procedures with the same erasure
	Pass tcPass = new VisitorPass(Pass.TYPE_CHECK, job, new TypeChecker(job, ts, nf){

	    /** Check for methods with the same erasure */
	    protected void checkSameErasure(ProcedureInstance pi, List procCands) throws SemanticException {

	        // Compares pi with each other candidate of the same name, where constructors share one
	        // placeholder name. Example: m(lazy int) against m(lazy String) have unequal formals,
	        // but both are lazy, so same stays true and the error is thrown. m(int) against m(lazy
	        // int) have an unequal, non-lazy first formal, so there is no error.
	        for (int i = 0; i < procCands.size(); i++) {
		    ProcedureInstance other = (ProcedureInstance)procCands.get(i);

		    if (pi != other) {
		        String n1 = pi instanceof ConstructorInstance ? "ccc" : ((MethodInstance)pi).name();
		        String n2 = pi instanceof ConstructorInstance ? "ccc" : ((MethodInstance)other).name();

		    	if (n1.equals(n2)) {
			    Iterator i1 = pi.formalTypes().iterator();
			    Iterator i2 = other.formalTypes().iterator();

                            // Lazy types all become Recipe, so only a pair of formals that are
                            // not equal and not both lazy, or a different number of formals,
                            // prevents the error.
                            boolean same = true;

                            while (i1.hasNext() && i2.hasNext()) {
                                Type f1 = (Type)i1.next();
                                Type f2 = (Type)i2.next();

                                if (!ts.equals(f1,f2)) {
				    if (f1 instanceof LazyType) {
                                        // f1 is a lazy type
                                        if (!(f2 instanceof LazyType)) {
                                            // f2 is not a lazy type
                                            same = false;
                                        }
                                    }
                                    else {
                                        same = false;
                                    }
                                }
                            }

                            // A different number of formals always means distinct signatures.
                            if (i1.hasNext() || i2.hasNext()) {
                                same = false;
                            }

                            if (same) {
                                throw new SemanticException(pi + " and " + other +
                                                            "have the same erasure");
                            }
                        }
                    }
                }
            }

	    @Override
	    public Node leaveCall(Node old, Node n, NodeVisitor v) throws SemanticException {
        	if (n instanceof MethodDecl_c) {
                    return leaveMethodDecl(old, (MethodDecl_c) n, v);
                }

        	if (n instanceof ConstructorDecl_c) {
                    return leaveConstructorDecl(old, (ConstructorDecl_c) n, v);
                }

		return super.leaveCall(old, n, v);
	    }

	    private Node leaveMethodDecl(Node old, MethodDecl_c n, NodeVisitor v) throws SemanticException {
		// The declaration is type-checked by super first, so its procedure instance is available
		// for the comparison.
		ProcedureDecl pd = (MethodDecl)super.leaveCall(old, n, v);
	        // Compares against every method of the current class.
	        checkSameErasure(pd.procedureInstance(), context().currentClass().methods());
	        return pd;
            }
	    
	    private Node leaveConstructorDecl(Node old, ConstructorDecl_c n, NodeVisitor v) throws SemanticException {
		ProcedureDecl pd = (ConstructorDecl)super.leaveCall(old, n, v);
	        // Constructors are compared only against the constructors of the current class.
	        checkSameErasure(pd.procedureInstance(), context().currentClass().constructors());
	        return pd;
            }
	});

	// The type-check pass keeps its standard ID, so passes ordered relative to it are unaffected.
	replacePass(passes, Pass.TYPE_CHECK, tcPass);

	return passes;
    }
}
