package polyglot.ext.lazyj.parse;
import java_cup.runtime.lr_parser;
import polyglot.ext.lazyj.ast.LazyJNodeFactory;
import polyglot.ext.lazyj.types.LazyJTypeSystem;

public class Grm extends polyglot.ext.jl.parse.Grm {
  protected static final short _production_table[][] =
    lr_parser.unpackFromStrings(new String[] { "" });

  /** Parse action table; assigned in the static initializer. */
  protected static final short _action_table[][];

  /** Reduce-goto table; assigned in the static initializer. */
  protected static final short _reduce_table[][];

  protected CUP$Grm$actions action_obj;

  /** An instance of the LazyJTypeSystem object. */
  public final LazyJTypeSystem ts;
  
  /** An instance of the LazyJNodeFactory object. */
  public final LazyJNodeFactory nf;
}
