/*
 * Extends the base Java type system so that lazy types pass its checks. Most queries strip one
 * lazy wrapper from each type first. Call checks instead wrap or unwrap each argument to match the
 * laziness of its formal. Override checking rejects any parameter whose laziness differs between
 * the two methods.
 */
package polyglot.ext.lazyj.types;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import polyglot.ext.jl.types.TypeSystem_c;
import polyglot.types.Context;
import polyglot.types.MethodInstance;
import polyglot.types.ProcedureInstance;
import polyglot.types.SemanticException;
import polyglot.types.Type;
import polyglot.types.TypeObject;
import polyglot.util.Position;

public class LazyJTypeSystem_c extends TypeSystem_c
	implements LazyJTypeSystem {
	/**
	 * Arguments are matched to the formals before the base check runs. An int argument is accepted
	 * for a lazy int formal, and a lazy int argument is forced for an int formal.
	 */
	public boolean callValid(ProcedureInstance mi, List actualTypes) {
		List formalTypes = mi.formalTypes();
		List delayedAndForced =
			delayAndForceAsNeeded(formalTypes, actualTypes);

		return super.callValid(mi, delayedAndForced);
	}

	public boolean canCoerceToString(Type from, Context c) {
		return super.canCoerceToString((Type) force(from), c);
	}

	public void checkOverride(
		MethodInstance mi,
		MethodInstance smi)
		throws SemanticException {
		List l1 = mi.formalTypes();
		List l2 = smi.formalTypes();

		// Lists of different lengths skip the laziness check and go straight to the base check.
		if (l1.size() != l2.size()) {
			super.checkOverride(mi, smi);
		}
		else {
			Iterator it1 = l1.iterator();
			Iterator it2 = l2.iterator();

			Type t1;
			Type t2;

			while (it1.hasNext()) {
				t1 = (Type) it1.next();
				t2 = (Type) it2.next();

				// Having exactly one side lazy is an error, as with m(lazy int) against m(int).
				if (((t1 instanceof LazyType)
					&& !(t2 instanceof LazyType))
					|| ((t2 instanceof LazyType)
						&& !(t1 instanceof LazyType))) {
					throw new SemanticException(
						"method "
							+ mi
							+ " cannot override method "
							+ smi);
				}
			}

			super.checkOverride(mi, smi);
		}
	}

	/**
	 * Both sides are unwrapped first, so lazy int equals int.
	 */
	public boolean equals(TypeObject tA, TypeObject tB) {
		return super.equals(force(tA), force(tB));
	}

	public boolean isCastValid(Type fromType, Type toType) {
		return super.isCastValid(
			(Type) force(fromType),
			(Type) force(toType));
	}

	public boolean isImplicitCastValid(Type fromType, Type toType) {
		return super.isImplicitCastValid(
			(Type) force(fromType),
			(Type) force(toType));
	}

	public boolean methodCallValid(MethodInstance mi, String name, List actualTypes) {
		List formalTypes = mi.formalTypes();

		List delayedAndForced =
			delayAndForceAsNeeded(formalTypes, actualTypes);

		return super.methodCallValid(mi, name, delayedAndForced);
	}

	/**
	 * Wraps with a null position, and an already lazy type comes back unchanged.
	 */
	protected TypeObject delay(TypeObject candidate) {
		if (candidate instanceof LazyType) {
			return candidate;
		}

		return lazyType(null, (Type) candidate);
	}

	/**
	 * Returns actuals unchanged when the counts differ. Otherwise each actual is delayed under a
	 * lazy formal and forced under any other formal. For example, formals (lazy int, String) with
	 * actuals (int, lazy String) give (lazy int, String).
	 */
	protected List delayAndForceAsNeeded(List formals, List actuals) {
		if (formals.size() != actuals.size()) {
			return actuals;
		}

		Iterator formalIter = formals.iterator();
		Iterator actualIter = actuals.iterator();

		List workList = new LinkedList();

		Type formal;
		Type actual;

		while (formalIter.hasNext()) {
			formal = (Type) formalIter.next();
			actual = (Type) actualIter.next();

			if (formal instanceof LazyType) {
				workList.add(delay(actual));
			}
			else {
				workList.add(force(actual));
			}
		}

		return workList;
	}

	/**
	 * Removes one lazy layer, and any other type is returned as is.
	 */
	protected TypeObject force(TypeObject candidate) {
		if (candidate instanceof LazyType) {
			return ((LazyType) candidate).base();
		}

		return candidate;
	}

	public LazyType lazyType(Position pos, Type base) {
		// It may already be lazy.
		if (base instanceof LazyType) {
			return (LazyType) base;
		}
		else {
			return new LazyType_c(this, pos, base);
		}
	}
}
