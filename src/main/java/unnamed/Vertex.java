/*
 * Models a graph node with successor and predecessor lists, an enclosing block, a source location
 * and the operand vertices it is built from. blockChildren gathers nested blocks recursively,
 * first through the operands and then through the successors, so a walk started at a chain's head
 * covers every vertex after it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the JsGraph: linked to the vertices before and after it, placed in its enclosing
 * block and located in the source.
 */
public class Vertex {
  private List<Vertex> successors = new ArrayList<>();
  private List<Vertex> predecessors = new ArrayList<>();
  /** The enclosing block. */
  BlockVertex parentBlock;
  SourceLocation location;
  /** The vertices this one is built from; blockChildren walks them. */
  final List<Vertex> operands = new ArrayList<>();

  /**
   * Null operands are kept in the list, and blockChildren skips them.
   */
  Vertex(Vertex... operands) {
    this.operands.addAll(Arrays.asList(operands));
  }

  public List<Vertex> successors() {
    return successors;
  }

  public List<Vertex> predecessors() {
    return predecessors;
  }

  /**
   * Stores the given list itself rather than a copy, so a list shared with another vertex stays
   * shared and later edits show in both.
   */
  public void setSuccessors(List<Vertex> successors) {
    this.successors = successors;
  }

  public void setPredecessors(List<Vertex> predecessors) {
    this.predecessors = predecessors;
  }

  /**
   * Gives the first successor only, and throws IndexOutOfBoundsException when there is none; the
   * test's body walk checks successors().isEmpty() before calling it.
   */
  public Vertex next() {
    return successors.get(0);
  }

  public BlockVertex block() {
    return parentBlock;
  }

  public void setBlock(BlockVertex block) {
    parentBlock = block;
  }

  public void setLocation(SourceLocation location) {
    this.location = location;
  }

  Collection<Vertex> operands() {
    return operands;
  }

  /**
   * The blocks nested in this vertex, its operands and the rest of its chain.
   */
  public Collection<BlockVertex> blockChildren() {
    // LinkedHashSet keeps blocks in the order they are first found and keeps a block reached along
    // two paths only once.
    Set<BlockVertex> result = new LinkedHashSet<>();
    for (Vertex v : operands()) {
      if (v != null) {
        result.addAll(v.blockChildren());
      }
    }
    for (Vertex v : successors) {
      result.addAll(v.blockChildren());
    }
    return result;
  }
}
