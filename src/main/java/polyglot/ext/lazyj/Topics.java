/*
 * Registers the lazyj reporting topic with Report when the class loads.
 */
package polyglot.ext.lazyj;

import polyglot.main.Report;

public class Topics {
    final public static String lazyj = "lazyj"; static {
	Report.topics.add(lazyj);
    }
}
