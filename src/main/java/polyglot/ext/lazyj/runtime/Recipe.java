/*
 * A deferred value: a subclass's force stores its result in value, which begins as the unforced
 * sentinel.
 */
package polyglot.ext.lazyj.runtime;

public abstract class Recipe {
	protected static final Object unforced = new Object();
	protected Object value;

	public abstract void force()
		throws Exception;

	/**
	 * Forces along a chain of recipes and wraps any failure in LazyJError. Each recipe passed then
	 * holds the final value, so a chain A→B→v leaves both A and B holding v.
	 */
	public static Object rf(Object o) {
		if (o instanceof Recipe) {
			Recipe first = (Recipe) o;
			Recipe previous = null;

			do {
				Recipe current = (Recipe) o;

				if (current.value == unforced) {
					try {
						current.force();
					}
					catch (Exception e) {
						throw new LazyJError(e);
					}
				}

				o = current.value;

				if (previous != null) {
					previous.value = o;
				}

				previous = current;
			} while (o instanceof Recipe);

			first.value = o;
		}

		return o;
	}

	public Recipe() {
		initialize();
	}

	private void initialize() {
		this.value = unforced;
	}
}
