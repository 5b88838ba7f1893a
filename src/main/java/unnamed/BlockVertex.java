/*
 * Base vertex for named bodies. Each block owns an entry vertex that is linked back to it, a list
 * of child blocks and the vertices of its body. The lists are mutable and shared through
 * children() and the vertices field.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A script, function or class: a named body whose statements hang off its entry.
 */
public abstract class BlockVertex extends Vertex {
  /**
   * Created with the block and linked back to it in the constructor, so entry().getBlock-style
   * lookups reach this block.
   */
  private final Vertex entry = new Vertex();
  private final List<BlockVertex> children = new ArrayList<>();
  final List<Vertex> vertices = new ArrayList<>();
  String name;
  boolean hoisted;

  BlockVertex(String name) {
    this.name = name;
    entry.setBlock(this);
  }

  /** The fixed head of the body's chain. */
  public Vertex entry() {
    return entry;
  }

  public List<BlockVertex> children() {
    return children;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public Collection<BlockVertex> blockChildren() {
    // Returns only this block itself, not the children list.
    return Collections.singleton(this);
  }
}
