/*
 * A type that marks its base type as lazily evaluated.
 */
package polyglot.ext.lazyj.types;

import polyglot.types.Type;

public interface LazyType extends Type {
	Type base();
	LazyType base(Type t);
}
