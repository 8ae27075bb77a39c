/*
 * An unchecked Error that wraps an exception and prints as that exception.
 */
package polyglot.ext.lazyj.runtime;

public class LazyJError extends Error {
	protected Exception e;

	public String toString() {
		return e.toString();
	}

	public LazyJError(Exception e) {
		super();

		this.e = e;
	}
}
