/*
 * typeFor parses a JavaScript file once, converts it with JsGraphBuilder into a block vertex
 * graph, and build turns that graph into nested ARFile, ARClass and ARMethod types whose bodies
 * hold one node per call, import, return and assignment. The maps sources, calls, blocks and
 * superExpressions link those nodes and types back to their vertices, and transformerFor uses them
 * to give each node a function over TypeAnalysisState. eval is the name and member resolver shared
 * by all transformers. Files must be converted through typeFor before the solver asks for
 * transformers of their nodes.
 */
package unnamed;

import com.google.javascript.rhino.Node;
import com.whitesource.transpiler.Transpiler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.StubNode;
import org.whitesource.analysis.ar.nodes.TypeInstance;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * The JavaScript front end of the call-graph solver: converts files into their abstract
 * representation, gives each node its transformer, binds call arguments and answers the import
 * questions.
 */
public class TransformerFactory {
  /** Converted files by normalised absolute path. */
  private final Map<String, ARType> files = new HashMap<>();
  /** Types the solver has entered. */
  private final Set<ARType> entered = new HashSet<>();
  /**
   * Each node created by add mapped to the vertex it came from; transformerFor and locationOf read
   * it.
   */
  private final Map<AnalysisNode, Vertex> sources = new HashMap<>();
  /** Call and module-reference vertices to their invocations. */
  private final Map<Vertex, ARInvocation> calls = new HashMap<>();
  /** Function and class vertices to their types. */
  private final Map<Vertex, ARType> blocks = new HashMap<>();
  /** Classes to the superclass expressions they declare. */
  private final Map<ARType, Vertex> superExpressions = new HashMap<>();
  /** Handed to each file's JsGraphBuilder, for names not found next to the file; optional. */
  public ModuleResolver moduleResolver;

  /**
   * Normalising against the working directory makes equivalent spellings one key, e.g.
   * ./lib/../x.js and x.js; symbolic links are not resolved.
   */
  private static String key(String path) {
    return Paths.get(path).toAbsolutePath().normalize().toString();
  }

  /**
   * Clears only the entered set; converted files and all node maps survive, so a new solve reuses
   * them.
   */
  public void initialize() {
    entered.clear();
  }

  /**
   * The other methods cast states to TypeAnalysisState, so the solver must start from states made
   * here.
   */
  public AnalysisState newState() {
    return new TypeAnalysisState();
  }

  /** This front end filters no call. */
  public boolean allows(TypeAnalysisState state, ARInvocation invocation, ARType target) {
    return true;
  }

  /** No targets beyond those the program itself names. */
  public Set<ARType> typesFor(ARType base) {
    return Collections.emptySet();
  }

  /** A constructor returns its this. */
  public void applyConstructor(AnalysisState state, ARMethod constructor) {
    TypeAnalysisState s = (TypeAnalysisState) state;
    // Maps the constructor's return to the types bound to its this, so calling the constructor
    // yields what this was bound to.
    s.addMapping(constructor, "return", s.resolveMapping(constructor, "this"));
  }

  /** Binds the receiver (when the ports carry one in front) to this and the arguments to the parameters. */
  public List<MappingEntry> mappingsFor(ARMethod target, MethodInvocation invocation, List<Set<ARType>> ports) {
    // A bound method binds through the method it wraps, so the wrapped method's parameters receive
    // the values.
    ARMethod m = target instanceof BoundedMethod ? ((BoundedMethod) target).getInvoked() : target;
    int argc = invocation.getArguments().size();
    // Ports beyond the argument count lead the list, e.g. 3 ports and 2 arguments give offset 1:
    // port 0 binds this and ports 1 and 2 bind the parameters. At least as many ports as arguments
    // are required, since a negative offset indexes outside the list.
    int offset = ports.size() - argc;
    List<MappingEntry> result = new ArrayList<>();
    if (offset > 0) {
      result.add(new MappingEntry(m, "this", ports.get(0)));
    }
    // Surplus arguments are dropped and missing ones leave parameters unbound, e.g. 3 arguments to
    // a 2-parameter function bind only the first two.
    for (int i = 0; i < Math.min(m.getParameters().size(), argc); i++) {
      result.add(new MappingEntry(m, m.getParameters().get(i), ports.get(offset + i)));
    }
    return result;
  }

  public TransformerFactory importResolver() {
    return this;
  }

  /** The imported file is already converted. */
  public boolean isLoaded(Import imp) {
    return files.containsKey(key(imp.getImportedFilepath()));
  }

  /** The solver has entered the type or one of its members. */
  public boolean isResolved(ARType type) {
    return entered.contains(type);
  }

  /** The imported file has been entered. */
  public boolean canResolve(TypeAnalysisState state, Import imp) {
    // An unconverted path gives null from files, and entered never contains null, so such an
    // import counts as unresolvable.
    return isResolved(files.get(key(imp.getImportedFilepath())));
  }

  /** The converted file, parsed on first request. */
  public ARType typeFor(String path) {
    String key = key(path);
    ARType file = files.get(key);
    // Parsing happens once per normalised path; later calls return the cached ARFile.
    if (file == null) {
      try {
        Path p = Paths.get(key);
        // A fresh CfgProvider per file, rooted at the file's folder, so the script node is looked
        // up by its name relative to that folder.
        CfgProvider cfg = new CfgProvider();
        cfg.parseFiles(List.of(p), p.getParent());
        Node script = cfg.compiler.getScriptNode(CfgProvider.name(p.getParent(), p));
        JsGraphBuilder builder = new JsGraphBuilder(cfg, p, new Transpiler.Result(p, null));
        // Copied before convertNode runs, so the builder sees whatever resolver is set at this
        // moment.
        builder.moduleResolver = moduleResolver;
        BlockVertex graph = (BlockVertex) builder.convertNode(script);
        file = new ARFile(key);
        // The file is cached only after build returns, so a failed conversion is attempted again
        // on the next request.
        build(graph, file);
        files.put(key, file);
      } catch (RuntimeException e) {
        // Only runtime failures are wrapped, and the original failure is kept as the cause.
        throw new ImportParseException("Can't convert " + path, e);
      }
    }
    return file;
  }

  private void build(BlockVertex block, ARType type) {
    // Nested bodies are collected here and built only after this block's own nodes are emitted.
    List<BlockVertex> bodies = new ArrayList<>();
    for (BlockVertex child : block.children()) {
      // A block already given a type is skipped, so no vertex is converted into two types.
      if (blocks.containsKey(child)) {
        continue;
      }
      ARType childType;
      if (child instanceof ClassVertex) {
        childType = new ARClass(child.name, type);
        // Each field vertex of a class is stored as its superclass expression; with several, the
        // last one wins because put overwrites.
        for (Vertex superClass : ((ClassVertex) child).fields) {
          superExpressions.put(childType, superClass);
        }
        for (BlockVertex method : child.children()) {
          // Only function members become methods; other class children get no type.
          if (method instanceof FunctionVertex) {
            FunctionVertex f = (FunctionVertex) method;
            ARMethod m = new ARMethod(f.name, childType, f.parameterNames, f.isConstructor);
            childType.children.add(m);
            blocks.put(f, m);
            bodies.add(f);
          }
        }
      } else {
        // Any child that is not a class is cast to FunctionVertex, so another block kind throws
        // ClassCastException here.
        childType = new ARMethod(child.name, type, ((FunctionVertex) child).parameterNames, false);
        bodies.add(child);
      }
      type.children.add(childType);
      // Declaring the child's name in the enclosing scope is what lets identifiers there resolve
      // to it.
      type.scope.add(child.name);
      blocks.put(child, childType);
    }
    // Methods bind this and their parameters; files bind module and exports, which the stub
    // transformer maps to the file itself.
    if (type instanceof ARMethod) {
      type.scope.add("this");
      type.scope.addAll(((ARMethod) type).getParameters());
    } else if (type instanceof ARFile) {
      type.scope.add("module");
      type.scope.add("exports");
    }
    Set<Vertex> seen = new HashSet<>();
    // Walks control-flow successors from the block's entry breadth-first, emitting each vertex
    // once even inside loops; vertices not reachable from the entry add no nodes.
    Deque<Vertex> work = new ArrayDeque<>(block.entry().successors());
    while (!work.isEmpty()) {
      Vertex v = work.poll();
      if (seen.add(v)) {
        emit(v, type);
        work.addAll(v.successors());
      }
    }
    // Each collected body is built into the type registered for it in blocks above.
    for (BlockVertex body : bodies) {
      build(body, blocks.get(body));
    }
  }

  /** Adds the nodes of a vertex to the type's body, operands first. */
  private void emit(Vertex v, ARType type) {
    // Operands are emitted before the invocation, so for f(g()) the invocation for g is appended
    // ahead of the one for f.
    if (v instanceof CallVertex) {
      CallVertex call = (CallVertex) v;
      emit(call.callee, type);
      call.arguments.forEach(a -> emit(a, type));
      // A member callee is replaced by a bare MemberExpression; its receiver reaches the call
      // later through a port.
      add(type, v, new MethodInvocation(type,
          call.callee instanceof PropertyAccessVertex ? new MemberExpression() : call.callee, call.arguments));
    } else if (v instanceof ModuleStarRefVertex) {
      // Star references are tested first because they are also ModuleRefVertex instances, as the
      // cast shows, and would otherwise become plain imports.
      add(type, v, new ImportAll(type, ((ModuleRefVertex) v).path));
    } else if (v instanceof ModuleRefVertex) {
      add(type, v, new Import(type, ((ModuleRefVertex) v).path));
    } else if (v instanceof PropertyAccessVertex) {
      // A property read adds no node of its own, only the nodes of its object.
      emit(((PropertyAccessVertex) v).object, type);
    } else if (v instanceof IdentifierVertex) {
      // An identifier adds no node; its name is only recorded as used by this type.
      type.namesUsed.add(((IdentifierVertex) v).name());
    } else if (v instanceof ReturnVertex) {
      if (((ReturnVertex) v).value != null) {
        emit(((ReturnVertex) v).value, type);
      }
      // A plain node stands for the return so transformerFor can find the ReturnVertex through
      // sources.
      add(type, v, new AbstractRepresentationNode(type));
    } else if (v instanceof AssignmentVertex) {
      AssignmentVertex a = (AssignmentVertex) v;
      // The right side is emitted before the left, matching evaluation order.
      emit(a.right, type);
      emit(a.left, type);
      // Assigning a name NameResolver cannot place declares it in the current type, e.g. x = 1
      // with no visible x adds x to this type's scope.
      if (a.left instanceof IdentifierVertex && NameResolver.resolve(type, ((IdentifierVertex) a.left).name()) == null) {
        type.scope.add(((IdentifierVertex) a.left).name());
      }
      add(type, v, new AbstractRepresentationNode(type));
    }
  }

  /**
   * Appends the node to the type's body and records its vertex; invocations are also indexed by
   * vertex so eval can read their out ports.
   */
  private void add(ARType type, Vertex v, AbstractRepresentationNode node) {
    type.append(node);
    sources.put(node, v);
    if (node instanceof ARInvocation) {
      calls.put(v, (ARInvocation) node);
    }
  }

  /** Where the vertex of a node stands in its source file. */
  public SourceLocation locationOf(AnalysisNode n) {
    // Throws NullPointerException for a node that add did not create.
    return sources.get(n).location;
  }

  public Transformer transformerFor(AnalysisNode n) {
    // The node's parent is the type whose body holds it; sources gives the vertex, or null for a
    // node add did not create.
    ARType type = ((AbstractRepresentationNode) n).getParent();
    Vertex v = sources.get(n);
    if (n instanceof StubNode) {
      // The stub declares the type's nested types; a file also binds module and exports to itself.
      for (ARType t = type; t != null; t = t.getParent()) {
        entered.add(t);
      }
      return state -> {
        TypeAnalysisState out = (TypeAnalysisState) state.clone();
        // Each nested type is bound under its own name in this type's scope.
        type.children.forEach(c -> out.addMapping(type, c.getName(), Set.of(c)));
        if (type instanceof ARFile) {
          out.addMapping(type, "module", Set.of(type));
          out.addMapping(type, "exports", Set.of(type));
        }
        return out;
      };
    }
    if (v instanceof CallVertex) {
      // Fills the ports in order: callee, receiver of a member callee, arguments.
      CallVertex call = (CallVertex) v;
      List<InDataPort> ports = ((ARInvocation) n).getInDataPorts();
      // This transformer only writes the ports and returns the incoming state itself, not a clone.
      return state -> {
        TypeAnalysisState s = (TypeAnalysisState) state;
        // For obj.m(a, b) port 0 gets the types of obj.m, port 1 those of obj, and ports 2 and 3
        // those of a and b.
        int i = 0;
        ports.get(i++).setData(eval(call.callee, type, s));
        if (call.callee instanceof PropertyAccessVertex) {
          ports.get(i++).setData(eval(((PropertyAccessVertex) call.callee).object, type, s));
        }
        for (Vertex argument : call.arguments) {
          ports.get(i++).setData(eval(argument, type, s));
        }
        return state;
      };
    }
    return state -> {
      // Other nodes work on a clone, leaving the incoming state as it was.
      TypeAnalysisState out = (TypeAnalysisState) state.clone();
      if (v instanceof ReturnVertex) {
        // For a bare return the value is null, which matches no map key or branch in eval, so
        // return is mapped to an empty set.
        out.addMapping(type, "return", eval(((ReturnVertex) v).value, type, out));
      } else if (v instanceof AssignmentVertex) {
        AssignmentVertex a = (AssignmentVertex) v;
        Set<ARType> values = eval(a.right, type, out);
        if (a.left instanceof IdentifierVertex) {
          String name = ((IdentifierVertex) a.left).name();
          // The name is written in the scope NameResolver finds, or in this type when none is
          // found.
          ARType scope = NameResolver.resolve(type, name);
          out.addMapping(scope == null ? type : scope, name, values);
        } else if (a.left instanceof PropertyAccessVertex) {
          PropertyAccessVertex p = (PropertyAccessVertex) a.left;
          // Writes the property on every type the object may evaluate to, e.g. a.x = f with a
          // possibly A or B maps x on both; other left-hand forms change nothing.
          eval(p.object, type, out).forEach(b -> out.addMapping(b, p.name, values));
        }
      }
      return out;
    };
  }

  /** The types a vertex may evaluate to in the given type and state. */
  private Set<ARType> eval(Vertex v, ARType type, TypeAnalysisState state) {
    // Calls and module references evaluate to their invocation's out-port values, copied so
    // callers can add to the set.
    if (calls.containsKey(v)) {
      return new HashSet<>(calls.get(v).getOutDataPortsValues());
    }
    // A function or class vertex evaluates to its own type.
    if (blocks.containsKey(v)) {
      return new HashSet<>(Set.of(blocks.get(v)));
    }
    // An assignment used as a value, as in f(x = g), yields its right side.
    if (v instanceof AssignmentVertex) {
      return eval(((AssignmentVertex) v).right, type, state);
    }
    // super goes through the nearest enclosing class; outside any class cls ends as null,
    // superExpressions has no entry for it, and the result is empty.
    if (v instanceof IdentifierVertex && ((IdentifierVertex) v).name().equals("super")) {
      ARType cls = type;
      while (cls != null && !(cls instanceof ARClass)) {
        cls = cls.getParent();
      }
      return superClasses(cls, state);
    }
    if (v instanceof IdentifierVertex) {
      String name = ((IdentifierVertex) v).name();
      ARType scope = NameResolver.resolve(type, name);
      // A name with no resolvable scope evaluates to an empty set.
      return scope == null ? new HashSet<>() : state.resolveMapping(scope, name);
    }
    Set<ARType> result = new HashSet<>();
    if (v instanceof PropertyAccessVertex) {
      PropertyAccessVertex p = (PropertyAccessVertex) v;
      // Combines the values assigned to the property on each possible object with the members its
      // structure declares; an instance is looked up through its type.
      for (ARType base : eval(p.object, type, state)) {
        result.addAll(state.resolveMapping(base, p.name));
        ARType structure = base instanceof TypeInstance ? ((TypeInstance) base).getType() : base;
        result.addAll(members(structure, p.name, state, new HashSet<>()));
      }
    }
    // Any other vertex, such as a string literal, evaluates to an empty set.
    return result;
  }

  /** The classes that the superclass expression of a class may stand for, in its enclosing scope. */
  private Set<ARType> superClasses(ARType cls, TypeAnalysisState state) {
    Vertex superClass = superExpressions.get(cls);
    // The expression is evaluated in the class's parent, where it is written, not inside the class
    // body.
    return superClass == null ? new HashSet<>() : eval(superClass, cls.getParent(), state);
  }

  /** The members of a type by that name, looked up in its superclass chain when it holds none. */
  private Set<ARType> members(ARType structure, String name, TypeAnalysisState state, Set<ARType> seen) {
    Set<ARType> found = new HashSet<>();
    structure.children.stream().filter(c -> name.equals(c.getName())).forEach(found::add);
    // Superclasses are searched only when the type itself declares no such member, so an own
    // member hides an inherited one; seen stops a cyclic extends chain from recursing forever.
    if (found.isEmpty() && seen.add(structure)) {
      superClasses(structure, state).forEach(s -> found.addAll(members(s, name, state, seen)));
    }
    return found;
  }
}
