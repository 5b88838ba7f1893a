/*
 * Pairs a name's text with the scope it appears in; both are fixed at construction.
 */
package unnamed;

/**
 * A name as written in a scope.
 */
public class Identifier {
  private final String text;
  private final BlockNode scope;

  public Identifier(String text, BlockNode scope) {
    this.text = text;
    this.scope = scope;
  }

  public BlockNode getScope() {
    return scope;
  }

  public String getText() {
    return text;
  }
}
