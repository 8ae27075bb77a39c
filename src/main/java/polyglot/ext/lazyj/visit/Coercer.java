package polyglot.ext.lazyj.visit;

import polyglot.ast.Expr;
import polyglot.ast.NodeFactory;
import polyglot.ext.lazyj.ast.LazyJNodeFactory;
import polyglot.ext.lazyj.types.LazyJTypeSystem;
import polyglot.ext.lazyj.types.LazyType;
import polyglot.frontend.Job;
import polyglot.types.Type;
import polyglot.types.TypeSystem;
import polyglot.visit.AscriptionVisitor;

/**
 * Inserts delay and force conversions wherever the laziness of an
 * expression's type differs from the type it is expected to have.
 */
public class Coercer extends AscriptionVisitor {
	protected static final boolean DEBUG = false;

	protected LazyJTypeSystem ljts;
	protected LazyJNodeFactory ljnf;

	public Coercer(Job job, TypeSystem ts, NodeFactory nf) {
		super(job, ts, nf);

		this.ljts = (LazyJTypeSystem) ts;
		this.ljnf = (LazyJNodeFactory) nf;
	}

	public Expr ascribe(Expr e, Type toType) {
		// Void targets need no conversion.
		if (toType.equals(ljts.Void())) {
			return e;
		}

		Type srcType = e.type();

		//
		// 1.) lazy T -> T
		// 2.) T -> lazy T
		// 3.) lazy T -> lazy U (T -> U)
		// 4.) T -> T

		if (srcType instanceof LazyType) {
			if (toType instanceof LazyType) {
				LazyType src = (LazyType) srcType;
				LazyType to = (LazyType) toType;

				// With equal bases the expression passes through unchanged under case 4. With
				// different bases it is forced, converted, and delayed again, typed as the target.
				if (!src.base().equals(to.base())) {
					// 3.)
					return ljnf.Delay(e.position(), ljnf.Force(null, e)).type(
						to);
				}
			}
			else {
				// 1.)
				return ljnf.Force(null, e);
			}
		}
		else {
			if (toType instanceof LazyType) {
				// 2.)
				return ljnf.Delay(e.position(), e).type(toType);
			}
		}

		// 4.)
		return e;
	}
}
