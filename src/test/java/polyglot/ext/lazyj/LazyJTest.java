/*
 * Each test writes a LazyJ source into a temporary folder and compiles it through polyglot Main
 * with the lazyj extension. It then either checks the collected diagnostics or loads the compiled
 * class and runs its main. compile returns the diagnostics as text. run requires that they hold no
 * error before calling execute, which captures standard output. Tests that call execute directly
 * depend on an earlier compile of the same class in that test.
 */
package polyglot.ext.lazyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import polyglot.main.Main;
import polyglot.util.ErrorInfo;
import polyglot.util.SilentErrorQueue;

/**
 * Compiles small .lj programs the way bin/lazyj does, then runs them.
 */
public class LazyJTest {
    /**
     * The rule gives each test a fresh directory: sources go in its root and class files go in its
     * out subfolder, which execute's class loader reads.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Compiles the program; returns the errors and warnings, one "kind file:line: message" a line. */
    private String compile(String name, String source) throws Exception {
	File file = new File(tmp.getRoot(), name + ".lj");
	FileWriter w = new FileWriter(file);
	w.write(source);
	w.close();
	// The silent queue collects up to 100 diagnostics instead of printing them, so they can be
	// turned into text below.
	SilentErrorQueue eq = new SilentErrorQueue(100, "lazyj");
	// Main ends a failed compilation by throwing TerminationException; it is ignored because the
	// diagnostics are already in the queue.
	try {
	    // The boot and class paths are relative, so the tests expect to run from a directory that
	    // holds target/jre7 and target/classes.
	    new Main().start(new String[] { "-ext", "lazyj", "-bootclasspath", "target/jre7:",
		    "-classpath", "target/classes", "-d", tmp.getRoot() + "/out", file.getPath() }, eq);
	}
	catch (Main.TerminationException e) {
	}
	StringBuffer sb = new StringBuffer();
	for (Iterator i = eq.getErrors().iterator(); i.hasNext(); ) {
	    ErrorInfo e = (ErrorInfo) i.next();
	    // Post-compiler errors are left out, so the text holds only diagnostics from the lazyj
	    // passes.
	    if (e.getErrorKind() != ErrorInfo.POST_COMPILER_ERROR) {
		sb.append(e.getErrorString() + " ");
		// A diagnostic without a position gets no file:line part; the file is cut to its base name
		// so expected strings such as "Semantic Error M.lj:2: " do not depend on the temporary
		// path.
		if (e.getPosition() != null) {
		    sb.append(new File(e.getPosition().file()).getName() + ":" + e.getPosition().line() + ": ");
		}
		sb.append(e.getMessage() + "\n");
	    }
	}
	return sb.toString();
    }

    /** Compiles the program, which must give no errors, and returns what its main prints. */
    private String run(String name, String source) throws Exception {
	String errors = compile(name, source);
	// Matching "rror" fails on both "Semantic Error" and "Syntax Error" but lets warnings through;
	// the diagnostics become the failure message.
	assertTrue(errors, errors.indexOf("rror") < 0);
	return execute(name);
    }

    /** Runs the main of a compiled class and returns what it prints. */
    private String execute(String name) throws Exception {
	// The parent loader is the test's own, so compiled classes can resolve classes on the test
	// classpath, such as LazyJError.
	ClassLoader cl = new URLClassLoader(new URL[] { new File(tmp.getRoot(), "out").toURI().toURL() },
					    getClass().getClassLoader());
	PrintStream old = System.out;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Output is redirected only while main runs and is restored in finally even when main throws.
	System.setOut(new PrintStream(out, true));
	try {
	    cl.loadClass(name).getMethod("main", new Class[] { String[].class })
		.invoke(null, new Object[] { new String[0] });
	}
	finally {
	    System.setOut(old);
	}
	// Printed lines are joined with spaces, so printing 0, 3, 3 and 1 on separate lines yields "0
	// 3 3 1".
	return out.toString().trim().replace('\n', ' ');
    }

    @Test
    public void lazyLocalIsComputedOnceWhenUsed() throws Exception {
	// calls is still 0 after v is declared, so the initializer is deferred; both reads print 3,
	// yet calls ends at 1, so f runs once.
	assertEquals("0 3 3 1", run("A",
	    "public class A { static int calls = 0;\n"
	    + " static int f(int n) { calls++; return n + 1; }\n"
	    + " public static void main(String[] a) { lazy int v = f(2); System.out.println(calls);\n"
	    + "  System.out.println(v); System.out.println(v); System.out.println(calls); } }"));
    }

    @Test
    public void lazyParametersDelayAndForceActuals() throws Exception {
	// ignore never uses x, so boom never runs and 5 prints; strict(w) forces w to 10 and gives
	// 100; inc(3) gives 4.
	assertEquals("5 100 4", run("B",
	    "public class B { static int boom() { throw new RuntimeException(); }\n"
	    + " static int ignore(lazy int x) { return 5; }\n"
	    + " static int strict(int x) { return x * 10; }\n"
	    + " static int inc(lazy int x) { return x + 1; }\n"
	    + " public static void main(String[] a) { lazy int w = 10; System.out.println(ignore(boom()));\n"
	    + "  System.out.println(strict(w)); System.out.println(inc(3)); } }"));
    }

    @Test
    public void lazyStringBecomesLazyObject() throws Exception {
	// A lazy String is accepted where a lazy Object is expected, and concatenating with "" forces
	// it to its text.
	assertEquals("hi hi yo", run("C",
	    "public class C { static lazy Object widen(lazy String s) { return s; }\n"
	    + " static String show(lazy Object o) { return \"\" + o; }\n"
	    + " static lazy String name(Object o) { return o.toString(); }\n"
	    + " public static void main(String[] a) { lazy String s = \"h\" + \"i\";\n"
	    + "  System.out.println(widen(s)); System.out.println(show(s));\n"
	    + "  System.out.println(show(name(new Object() { public String toString() { return \"yo\"; } }))); } }"));
    }

    @Test
    public void capturedNonFinalLocalsAndParameters() throws Exception {
	// sum is 0+50+100+150+200 = 500; gt(3, k) holds for k = 1 and 2 and fails at 3, so k prints 3.
	assertEquals("500 42 3", run("D",
	    "public class D { static lazy int twice(int k) { return k * 2; }\n"
	    + " static boolean gt(lazy int a, int b) { return a > b; }\n"
	    + " public static void main(String[] a) { int sum = 0, limit = 3, k = 0;\n"
	    + "  for (int i = 0; i < 5; i++) { lazy int li = i * 50; sum += li; }\n"
	    + "  do { k++; } while (gt(limit, k));\n"
	    + "  System.out.println(sum); System.out.println(twice(21)); System.out.println(k); } }"));
    }

    @Test
    public void lazyFieldsMayReferForward() throws Exception {
	// A lazy field may name a later field with only a warning; at run time total is forced after
	// base is 41, giving 42, while class F's plain field gets an error.
	String warning = compile("E",
	    "public class E { lazy int total = base + 1; int base = 41;\n"
	    + " public static void main(String[] a) { System.out.println(new E().total); } }");
	assertTrue(warning, warning.startsWith("Warning E.lj:1: it is possible"));
	assertEquals("42", execute("E"));
	String error = compile("F", "public class F { int total = base + 1; int base = 41; }");
	assertTrue(error, error.indexOf("Illegal forward reference") > 0);
    }

    @Test
    public void methodRules() throws Exception {
	// Changing laziness in an override is rejected, and overloads that differ only in lazy
	// parameters collide on erasure; K shows that mixing one lazy and one plain overload compiles
	// without output.
	String override = compile("G", "class G { void f(int a) { } }\n"
	    + "class H extends G { void f(lazy int a) { } }");
	assertTrue(override, override.indexOf("cannot override") > 0);
	String erasure = compile("I", "class I { void f(lazy int a) { } void f(lazy String b) { } }");
	assertTrue(erasure, erasure.indexOf("have the same erasure") > 0);
	String ctors = compile("J", "class J { J(lazy int a) { } J(lazy String b) { } }");
	assertTrue(ctors, ctors.indexOf("have the same erasure") > 0);
	assertEquals("", compile("K", "class K { void g(int x) { } void g(String s) { }\n"
	    + " void f(String s) { } void f(lazy int y) { } K(int a) { } K(String b) { } }"));
    }

    @Test
    public void checkedExceptionSurfacesAsLazyJError() throws Exception {
	// 0 prints first, so fail has not run yet; its checked IOException only surfaces when e is
	// forced, caught as LazyJError.
	assertEquals("0 java.io.IOException: bad", run("L",
	    "public class L { static int fail() throws Exception { throw new java.io.IOException(\"bad\"); }\n"
	    + " public static void main(String[] a) throws Exception { lazy int e = fail(); System.out.println(0);\n"
	    + "  try { System.out.println(e); }\n"
	    + "  catch (polyglot.ext.lazyj.runtime.LazyJError x) { System.out.println(x); } } }"));
    }

    @Test
    public void badInputIsReportedWithFileAndLine() throws Exception {
	String missing = compile("M", "class M {\n void m() { lazy Nope n; } }");
	assertTrue(missing, missing.startsWith("Semantic Error M.lj:2: ") && missing.indexOf("Nope") > 0);
	String syntax = compile("N", "class N {\n void m() {\n lazy x; } }");
	assertTrue(syntax, syntax.startsWith("Syntax Error N.lj:3: "));
	String version = null;
	try {
	    // -version ends Main with a TerminationException whose message holds the version text.
	    new Main().start(new String[] { "-ext", "lazyj", "-version" }, new SilentErrorQueue(1, "lazyj"));
	}
	catch (Main.TerminationException e) {
	    version = e.getMessage();
	}
	assertTrue(version, version.startsWith("lazyj version 0.1.0"));
    }
}
