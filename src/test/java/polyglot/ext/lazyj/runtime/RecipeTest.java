/*
 * Checks that Recipe.rf follows a chain in which a recipe's value is itself a recipe, forcing each
 * link only once, and returns an object that is not a recipe as it is.
 */
package polyglot.ext.lazyj.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RecipeTest {
    /** A recipe that counts how often it is forced. */
    static class Counting extends Recipe {
	Object result;
	int forced;

	Counting(Object result) {
	    this.result = result;
	}

	/**
	 * Stores result as the value and counts each call, so the asserts can see repeated forcing.
	 */
	public void force() {
	    forced++;
	    value = result;
	}
    }

    @Test
    public void rfFollowsAChainAndForcesEachLinkOnce() {
	Counting b = new Counting("v");
	Counting a = new Counting(b);
	assertEquals("v", Recipe.rf(a));
	assertEquals("v", Recipe.rf(a));
	assertEquals("v", Recipe.rf(b));
	assertEquals(1, a.forced);
	assertEquals(1, b.forced);
	assertEquals("v", a.value);
	assertEquals("v", b.value);
	Object plain = new Object();
	assertSame(plain, Recipe.rf(plain));
    }
}
