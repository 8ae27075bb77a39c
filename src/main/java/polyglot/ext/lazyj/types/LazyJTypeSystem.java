/*
 * A type system that can wrap any type in a lazy type.
 */
package polyglot.ext.lazyj.types;

import polyglot.types.Type;
import polyglot.types.TypeSystem;
import polyglot.util.Position;

public interface LazyJTypeSystem extends TypeSystem {
	LazyType lazyType(Position pos, Type base);
}
