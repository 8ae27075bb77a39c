/*
 * A lazy wrapper around a base type, in which every classification and conversion query is
 * answered by the base, so a lazy int still reports isInt and isNumeric. Only the printed name and
 * the translation differ from the base. Translation always names the runtime Recipe class, so lazy
 * values of any base type become recipes in generated code.
 */
package polyglot.ext.lazyj.types;

import polyglot.ext.jl.types.Type_c;
import polyglot.types.ArrayType;
import polyglot.types.ClassType;
import polyglot.types.NullType;
import polyglot.types.PrimitiveType;
import polyglot.types.ReferenceType;
import polyglot.types.Resolver;
import polyglot.types.Type;
import polyglot.util.Position;

public class LazyType_c extends Type_c implements LazyType {
	/**
	 * base(Type) unwraps nested lazy types before storing one, while the constructor stores its
	 * argument as given.
	 */
	protected Type base;

	/**
	 * Hashes as the base does, so lazy T and T land in the same bucket, matching the type system's
	 * equality, which forces both sides.
	 */
	public int hashCode() {
		return base.hashCode();
	}

	public String toString() {
		return ("lazy " + base.toString());
	}

	public boolean isArray() {
		return base.isArray();
	}

	public boolean isBoolean() {
		return base.isBoolean();
	}

	public boolean isByte() {
		return base.isByte();
	}

	public boolean isCanonical() {
		return base.isCanonical();
	}

	public boolean isChar() {
		return base.isChar();
	}

	public boolean isClass() {
		return base.isClass();
	}

	public boolean isDouble() {
		return base.isDouble();
	}

	public boolean isFloat() {
		return base.isFloat();
	}

	public boolean isInt() {
		return base.isInt();
	}

	public boolean isIntOrLess() {
		return base.isIntOrLess();
	}

	public boolean isLong() {
		return base.isLong();
	}

	public boolean isLongOrLess() {
		return base.isLongOrLess();
	}

	public boolean isNull() {
		return base.isNull();
	}

	public boolean isNumeric() {
		return base.isNumeric();
	}

	public boolean isPackage() {
		return base.isPackage();
	}

	public boolean isPrimitive() {
		return base.isPrimitive();
	}

	public boolean isReference() {
		return base.isReference();
	}

	public boolean isShort() {
		return base.isShort();
	}

	public boolean isThrowable() {
		return base.isThrowable();
	}

	public boolean isType() {
		return base.isType();
	}

	public boolean isUncheckedException() {
		return base.isUncheckedException();
	}

	public boolean isVoid() {
		return base.isVoid();
	}

	public ArrayType toArray() {
		return base.toArray();
	}

	public ClassType toClass() {
		return base.toClass();
	}

	public NullType toNull() {
		return base.toNull();
	}

	public polyglot.types.Package toPackage() {
		return base.toPackage();
	}

	public PrimitiveType toPrimitive() {
		return base.toPrimitive();
	}

	public ReferenceType toReference() {
		return base.toReference();
	}

	/**
	 * Leaves base null, so base must be set before any delegating method is called.
	 */
	protected LazyType_c() {}

	public LazyType_c(LazyJTypeSystem ts, Position pos, Type type) {
		super(ts, pos);
		this.base = type;
	}

	public Type base() {
		return base;
	}

	/**
	 * Unwraps nested lazy types, then returns this if the result is the same object as the stored
	 * base, and otherwise a copy holding the new base. For example, passing lazy (lazy T), where T
	 * is the stored base, returns this.
	 */
	public LazyType base(Type t) {

		while (t instanceof LazyType) {
			t = ((LazyType) t).base();
		}

		if (t == this.base) {
			return this;
		}

		LazyType_c result = (LazyType_c) this.copy();
		result.base = t;

		return result;
	}


	public String translate(Resolver r) {
		return "polyglot.ext.lazyj.runtime.Recipe";
	}
}
