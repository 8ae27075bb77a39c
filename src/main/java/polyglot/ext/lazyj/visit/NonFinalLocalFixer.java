/*
 * Works as a post-order rewrite driven by three fields. While a delay is open, each non-final
 * local or formal met inside it queues a final copy under the position of the current statement,
 * and the delay gets a declaration that rebinds the name. Because children are left before their
 * statement, the queue is filled by the time the statement is left, and the copies are then placed
 * ahead of it. finish reports any copies that were queued but never placed.
 */
package polyglot.ext.lazyj.visit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import polyglot.ast.Block;
import polyglot.ast.CanonicalTypeNode;
import polyglot.ast.Local;
import polyglot.ast.LocalDecl;
import polyglot.ast.Loop;
import polyglot.ast.Node;
import polyglot.ast.NodeFactory;
import polyglot.ast.Stmt;
import polyglot.ext.jl.ast.Block_c;
import polyglot.ext.jl.ast.Formal_c;
import polyglot.ext.jl.ast.LocalDecl_c;
import polyglot.ext.jl.ast.Local_c;
import polyglot.ext.jl.ast.Stmt_c;
import polyglot.ext.lazyj.ast.Delay;
import polyglot.ext.lazyj.ast.Delay_c;
import polyglot.frontend.Job;
import polyglot.types.Flags;
import polyglot.types.Type;
import polyglot.types.TypeSystem;
import polyglot.util.ErrorInfo;
import polyglot.util.Position;
import polyglot.visit.ErrorHandlingVisitor;
import polyglot.visit.NodeVisitor;

/**
 * Copies non-final locals and formals used inside a delay expression into
 * final temporaries declared before the enclosing statement, and rebinds the
 * original names to those temporaries inside the delay.
 */
public class NonFinalLocalFixer extends ErrorHandlingVisitor {
	/**
	 * Holds the outermost open delay; nested delays do not replace it, so their locals are rebound
	 * on it too.
	 */
	protected Delay delay;
	/**
	 * Holds the statement most recently entered, or the loop whose condition is being visited. It
	 * is not reset on leave, and it must be set before addLocalDecl runs.
	 */
	protected Stmt stmt;
	/**
	 * Maps the position of each statement to the list of copies that must precede it, in insertion
	 * order, and is created on first use.
	 */
	protected HashMap newLocalDecls;

	public NonFinalLocalFixer(
		Job job,
		TypeSystem ts,
		NodeFactory nf) {
		super(job, ts, nf);

		this.delay = null;
		this.stmt = null;
		this.newLocalDecls = null;
	}

	/**
	 * For a non-final int n used in a delay inside statement S, queues final int _lazyj_final_n =
	 * n; ahead of S and gives the delay int n = _lazyj_final_n;, each at most once per name.
	 */
	protected void addLocalDecl(Flags flags, Type type, String originalName) {
		// Final copy of the local, declared ahead of the current statement.
		String finalName = "_lazyj_final_" + originalName;

		if (!hasLocalDeclFor(originalName)) {
			CanonicalTypeNode ctn = nf.CanonicalTypeNode(null, type);
			LocalDecl ld =
				nf
					.LocalDecl(null, flags, ctn, finalName)
					.localInstance(
						ts.localInstance(
							null,
							flags,
							type,
							finalName))
					.init(nf.Local(null, originalName).type(type));

			if (newLocalDecls == null) {
				newLocalDecls = new HashMap();
			}

			Position p = stmt.position();
			LinkedList ll = (LinkedList) newLocalDecls.get(p);

			if (ll == null) {
				ll = new LinkedList();
			}

			ll.add(ld);

			// The put is needed for the first copy at this position, when ll is a new list.
			newLocalDecls.put(p, ll);
		}

		// Inside the delay, the original name is bound to the final copy.
		if (!delay.hasPseudoLocalDeclFor(originalName)) {
			flags = flags.clear(Flags.FINAL);
			CanonicalTypeNode ctn = nf.CanonicalTypeNode(null, type);
			LocalDecl ld =
				nf
					.LocalDecl(null, flags, ctn, originalName)
					.localInstance(
						ts.localInstance(
							null,
							flags,
							type,
							originalName))
					.init(nf.Local(null, finalName).type(type));

			delay.addPseudoLocalDecl(ld);
		}
	}

	/**
	 * Matches by the name in the initializer, which is the original name, since every queued
	 * declaration gets a Local initializer in addLocalDecl.
	 */
	protected LocalDecl getLocalDeclFor(String name) {
		List localDecls = getLocalDeclsFor(stmt);

		if (localDecls == null) {
			return null;
		}

		Iterator localDeclIt = localDecls.iterator();

		while (localDeclIt.hasNext()) {
			LocalDecl ld = (LocalDecl) localDeclIt.next();
			Local l = (Local) ld.init();

			if (l.name().equals(name)) {
				return ld;
			}
		}

		return null;
	}

	protected List getLocalDeclsFor(Stmt stmt) {
		if (newLocalDecls == null) {
			return null;
		}

		return (List) newLocalDecls.get(stmt.position());
	}

	protected boolean hasLocalDeclFor(String name) {
		return getLocalDeclFor(name) != null;
	}

	/**
	 * Rebuilds the block with each statement's queued copies inserted just before it, and clears
	 * those entries.
	 */
	public Node leaveBlock(Block_c n) {
		LinkedList workList = new LinkedList();

		Iterator stmtIt = n.statements().iterator();

		while (stmtIt.hasNext()) {
			Stmt stmt = (Stmt) stmtIt.next();

			List ldl = getLocalDeclsFor(stmt);

			if (ldl != null) {
				Iterator ldIt = ldl.iterator();

				while (ldIt.hasNext()) {
					workList.add(ldIt.next());
				}

				removeLocalDeclsFor(stmt);
			}

			workList.add(stmt);
		}

		return n.statements(workList);
	}

	protected void removeLocalDeclsFor(Stmt stmt) {
		newLocalDecls.remove(stmt.position());
	}

	public NodeVisitor enter(Node parent, Node n) {
		// A loop condition can follow the body or the initializers, so its temporaries go
		// before the loop.
		if (parent instanceof Loop && n == ((Loop) parent).cond()) {
			this.stmt = (Stmt) parent;
		}

		if (n instanceof Stmt_c) {
			return enterStmt(parent, (Stmt_c) n);
		}
		else if (n instanceof Delay_c) {
			return enterDelay(parent, (Delay_c) n);
		}

		return super.enter(parent, n);
	}

	private NodeVisitor enterStmt(Node parent, Stmt_c n) {
		this.stmt = n;
		return this;
	}

	private NodeVisitor enterDelay(Node parent, Delay_c n) {
		// leaveDelay recognises the outermost delay by comparing positions with ==, so a delay
		// needs a position.
		if (n.position() == null) {
			errorQueue().enqueue(
				new ErrorInfo(
					ErrorInfo.INTERNAL_ERROR,
					"position is null for delay expression: "
						+ n,
					null));
		}

		if (delay == null) {
			delay = n;
		}

		return this;
	}

	/**
	 * Any entry left over means copies were queued for a statement that was never left or spliced,
	 * so those copies never reach the tree.
	 */
	public void finish() {
		if (newLocalDecls != null && newLocalDecls.size() != 0) {
			errorQueue().enqueue(
				new ErrorInfo(
					ErrorInfo.INTERNAL_ERROR,
					"list of new local declarations is not empty: "
						+ newLocalDecls.values(),
					null));
		}
	}

	public Node leave(Node parent, Node old, Node n, NodeVisitor v) {
		if (n instanceof Stmt_c) {
			return leaveStmt(parent, old, (Stmt_c) n, v);
		}
		else if (n instanceof Formal_c) {
			return leaveFormal(parent, old, (Formal_c) n, v);
		}
		else if (n instanceof Local_c) {
			return leaveLocal(parent, old, (Local_c) n, v);
		}
		else if (n instanceof Delay_c) {
			return leaveDelay(parent, old, (Delay_c) n, v);
		}

		return super.leave(parent, old, n, v);
	}

	/**
	 * Reads the queue for n before rebuilding it. Inner statements are already rewritten by now,
	 * except local declarations, whose copies are spliced into this block here; wrapping a
	 * declaration in a new block would hide its variable from the statements after it.
	 */
	private Node leaveStmt(Node parent, Node old, Stmt n, NodeVisitor v) {
		List localDecls = getLocalDeclsFor(n);

		if (n instanceof Block) {
			Block b = (Block) n;
			Iterator stmtIt = b.statements().iterator();

			LinkedList workList = new LinkedList();

			while (stmtIt.hasNext()) {
				Stmt stmt = (Stmt) stmtIt.next();

				if (stmt instanceof LocalDecl) {
					List ldl = getLocalDeclsFor(stmt);

					if (ldl != null) {
						Iterator ldIt = ldl.iterator();

						while (ldIt.hasNext()) {
							workList.add(ldIt.next());
						}

						removeLocalDeclsFor(stmt);
					}
				}

				workList.add(stmt);
			}

			n = b.statements(workList);
		}

		// Any other statement with queued copies becomes a block such as { final int
		// _lazyj_final_n = n; S }.
		if (localDecls != null && !(n instanceof LocalDecl_c)) {
			LinkedList ll = new LinkedList();

			Iterator ldIt = localDecls.iterator();

			while (ldIt.hasNext()) {
				ll.add(ldIt.next());
			}

			removeLocalDeclsFor(n);

			ll.add(n);

			return nf.Block(null, ll);
		}

		return n;
	}

	/**
	 * Non-final formals declared inside the open delay are copied as well, with FINAL added to the
	 * copy's flags.
	 */
	private Node leaveFormal(Node parent, Node old, Formal_c n, NodeVisitor v) {
		if (delay != null) {
			if (!n.flags().contains(Flags.FINAL)) {
				addLocalDecl(
					n.flags().Final(),
					n.type().type(),
					n.name());
			}
		}

		return n;
	}

	/**
	 * This runs before the enclosing statement is left, so the copy is queued in time to be placed
	 * ahead of it.
	 */
	private Node leaveLocal(Node parent, Node old, Local_c n, NodeVisitor v) {
		if (delay != null) {
			if (!n.flags().contains(Flags.FINAL)) {
				addLocalDecl(n.flags().Final(), n.type(), n.name());
			}
		}

		return n;
	}

	private Node leaveDelay(Node parent, Node old, Delay_c n, NodeVisitor v) {
		// Only the outermost delay holds the stored position object, so leaving a nested delay
		// keeps the state open.
		if (n.position() == delay.position()) {
			delay = null;
		}

		return n;
	}
}
