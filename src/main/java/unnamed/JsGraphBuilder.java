/*
 * Turns one transpiled JavaScript file's Closure AST into a graph of vertices, and maps positions
 * back to the original source. The constructor reads the transpiled text into sourceChars, which
 * computeLocation scans to estimate where each node ends, while sourceMapping translates
 * transpiled positions into original ones. convertNode dispatches on each node's token and records
 * every result in nodeVertices. For scripts and functions, convertFunctionBody first converts
 * nested functions and classes, then walks Closure's control flow graph and links vertices into
 * successor chains, using nodeVertices to stop at nodes already converted. Imports and require
 * calls become module references whose paths are resolved against the source file's directory, its
 * sibling files, and finally moduleResolver.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.javascript.jscomp.ControlFlowGraph;
import com.google.javascript.jscomp.graph.LinkedDirectedGraph;
import com.google.javascript.rhino.Node;
import com.google.javascript.rhino.Token;
import com.whitesource.transpiler.Position;
import com.whitesource.transpiler.TranspileMapping;
import com.whitesource.transpiler.Transpiler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

/**
 * JavaScript (flavor) to JsGraph transcompiler. Converts one file's Closure AST into JsGraph
 * vertices. It walks the control flow graph of each function or script body and links the
 * resulting vertices into successor chains.
 */
public class JsGraphBuilder {
    /**
     * Builds the Closure control flow graph for each script or function node passed to
     * convertFunctionBody.
     */
    private final CfgProvider cfgProvider;
    /**
     * Every node converted by convertNode is recorded here, so convertBlock can tell that a
     * control flow edge leads to a node already converted (a loop's back edge or a join after a
     * branch) and link to the existing vertex instead of converting it again.
     */
    private final Map<Node, Vertex> nodeVertices = new HashMap<>();

    /**
     * Optional fallback for module lookup; when it is null, resolveViaResolver returns null and an
     * import that no file matches gets a null path.
     */
    public ModuleResolver moduleResolver;

    /**
     * Path of the original source file: its parent directory is the base for relative imports, and
     * its string names the script vertex.
     */
    private final Path sourcePath;
    /**
     * Text of the transpiled file, indexed by Closure source offsets, which refer to the
     * transpiled code rather than the original.
     */
    private final char[] sourceChars;
    /**
     * List of known files searched by findFileEndingWith; the constructor sets it to
     * FileIndex.DEFAULT.
     */
    private FileIndex fileIndex;
    /**
     * Numbers anonymous classes and is incremented after each use, so the first anonymous class is
     * named __ws_temp_class_0 and the next __ws_temp_class_1.
     */
    private int tempClassCounter = 0;
    /**
     * When null, mapToSourceLocation leaves positions as they are in the transpiled file.
     */
    private final TranspileMapping sourceMapping;

    /**
     * SneakyThrows lets the IOException from reading the transpiled file escape without a throws
     * clause.
     */
    @SneakyThrows
    public JsGraphBuilder(CfgProvider cfgProvider, Path file, Transpiler.Result result) {
        this.cfgProvider = cfgProvider;
        sourcePath = file;

        sourceMapping = result.getMapping();

        // Reads the transpiled output rather than file, because the AST's offsets and lengths
        // refer to the transpiled code.
        String sourceCode = FileUtils.readFileToString(result.getTranspiledFile().toFile(),
                StandardCharsets.UTF_8);
        sourceChars = sourceCode.toCharArray();

        fileIndex = FileIndex.DEFAULT;
    }

    /**
     * Converts an AST node to its equivalent JsGraph vertex. Statements and
     * declarations will be recursively converted.
     *
     * @param node Node to convert
     * @return Equivalent JsGraph vertex
     */
    public Vertex convertNode(Node node) {
        Vertex vertex;

        // noinspection EnhancedSwitchMigration
        switch (node.getToken()) {
            case ASSIGN:
                // An assignment into an indexed element becomes a call to add on the collection,
                // value first and index second, so a[1] = 'A' gives a.add('A', 1); every other
                // target becomes a plain AssignmentVertex.
                if(node.getFirstChild().getToken().equals(Token.GETELEM)) {
                    //a[1] = 'A' case
                    // -> a.add('A', 1)
                    final Vertex value = convertNode(node.getSecondChild());

                    Vertex collection = convertNode(node.getFirstChild().getFirstChild());
                    Vertex index = convertNode(node.getFirstChild().getSecondChild());
                    PropertyAccessVertex add = new PropertyAccessVertex(collection, "add");

                    List<Vertex> arguments = Lists.newArrayList(value, index);
                    vertex = new CallVertex(add, arguments);
                } else {
                    final Vertex right = convertNode(node.getSecondChild());
                    final Vertex left = convertNode(node.getFirstChild());

                    vertex = new AssignmentVertex(left, right);
                }
                break;
            case ARRAYLIT:
                // Each array literal, whatever its elements, becomes a reference to the collection
                // module file, and its elements are not converted. findFileEndingWith returns null
                // when no indexed file matches, which leaves the module path null.
                vertex = new ModuleRefVertex("WSCollection",
                        findFileEndingWith(FileIndex.COLLECTION_FILE));
                break;
            case RETURN:
                // A bare return yields a ReturnVertex with a null value.
                Vertex value = node.hasChildren() ? convertNode(node.getOnlyChild()) : null;

                vertex = new ReturnVertex(value);
                break;
            case INC:
                // An increment becomes a synthetic call named inc on its operand.
                vertex = createSyntheticCall("inc", node.getOnlyChild());
                break;
            case FOR:
                // Only the loop condition, the child at index 1, is converted here; the loop's
                // initializer, update and body are not converted in this case.
                vertex = convertNode(node.getChildAtIndex(1));
                break;
            case EXPR_RESULT:
                vertex = convertNode(node.getOnlyChild());
                break;
            case IF:
            case WHILE:
                // For branches and while loops only the condition becomes the vertex; their bodies
                // are reached as separate control flow successors in convertBlock.
                vertex = convertNode(node.getFirstChild());
                break;
            case THIS:
                vertex = new IdentifierVertex("this");
                break;
            case VAR:
            case LET:
            case CONST:
                // Each declared name becomes its own assignment. The assignments are chained in
                // order and the first is returned, so the caller gets one head whose chain runs
                // through all of them; let a = 1, b; gives a = 1 followed by b assigned null.
                List<Vertex> variables = new LinkedList<>();
                for(Node declaration : childrenOf(node)) {
                    // Each declared name node carries its initializer, if any, as its only child.
                    Node initializer = declaration.getFirstChild();

                    Vertex name = convertNode(declaration);
                    // A name declared without an initializer is assigned no value.
                    Vertex initialValue = initializer == null ? null : convertNode(initializer);

                    AssignmentVertex assign = new AssignmentVertex(name, initialValue);

                    // Each assignment is located at its initializer, or at its name when it
                    // has none. Afterwards, only the first assignment gets its location
                    // overwritten by the declaration node's location at the end of convertNode.
                    attachLocation(initializer == null ? declaration : initializer, assign);
                    variables.add(assign);
                }

                chainSequence(variables);

                vertex = variables.get(0);

                break;
            case SCRIPT: {
                // The script vertex is named by the original source path, and convertFunctionBody
                // builds its body from the control flow graph.
                ScriptVertex script = new ScriptVertex(sourcePath.toString());
                script.hoisted = false;
                convertFunctionBody(node, script);

                vertex = script;
                break;
            }
            case FUNCTION: {
                // A Closure FUNCTION node holds the name, the parameter list and the body as its
                // three children; here only the name and parameter strings are read, and the body
                // is walked through the control flow graph.
                String functionName = node.getFirstChild().getString();

                List<String> parameterNames = new ArrayList<>();
                Node parameters = node.getSecondChild();
                for (Node parameter : childrenFrom(parameters, 0)) {
                    parameterNames.add(parameter.getString());
                }

                FunctionVertex function = new FunctionVertex(functionName, parameterNames);
                function.hoisted = false;
                convertFunctionBody(node, function);

                vertex = function;
                break;
            }
            case TRUE: {
                vertex = new BooleanVertex(true);
                break;
            }
            case FALSE:
                vertex = new BooleanVertex(false);
                break;
            case CALL:
                vertex = convertCall(node);
                break;
            case NAME:
            case STRING_KEY: {
                // Object literal keys and variable names both become identifiers, which is what
                // convertObjectLiteral requires of its keys.
                vertex = new IdentifierVertex(node.getString());
                break;
            }
            case STRINGLIT:
                vertex = new StringVertex(node.getString());
                break;
            case GETPROP: {
                // The property name is stored on the GETPROP node itself and its only child is the
                // object expression, so a.b gives PropertyAccessVertex(a, "b").
                String identifier = node.getString();
                Vertex expression = convertNode(node.getOnlyChild());

                vertex = new PropertyAccessVertex(expression, identifier);
                break;
            }
            case GETELEM: {
                // Indexed reads mirror the indexed assignment case: a[i] becomes a.get(i).
                final Vertex collection = convertNode(node.getFirstChild());
                final Vertex index = convertNode(node.getSecondChild());
                //create method call expr
                PropertyAccessVertex get = new PropertyAccessVertex(collection, "get");

                List<Vertex> arguments = Lists.newArrayList(index);
                vertex = new CallVertex(get, arguments);
                break;
            }
            case NUMBER: {
                // The double is narrowed to float, which keeps about seven significant digits; for
                // example 16777217 is stored as 16777216.
                vertex = new NumberVertex((float)node.getDouble());
                break;
            }
            case EXPORT: {
                // An export is reduced to the declaration it wraps, and nothing marks the result
                // as exported.
                Node expression = node.getOnlyChild();

                vertex = convertNode(expression);
                break;
            }
            case IMPORT: {
                // An IMPORT node has three children: the default import name or an empty node, the
                // specifiers (IMPORT_SPECS, IMPORT_STAR or an empty node), and the module string
                // at index 2.
                Node fromPath = node.getChildAtIndex(2);
                String moduleName = fromPath.getString();

                // This reference is used for a default import binding, or as the whole result of
                // an import that binds no names.
                ModuleRefVertex moduleRef = createModuleRef(moduleName);

                Vertex declaration;
                Node imports = node.getChildAtIndex(0);
                if(node.getChildAtIndex(1).getToken() == Token.IMPORT_SPECS ||
                        node.getChildAtIndex(1).getToken() == Token.IMPORT_STAR) {

                    Node importSymbols = node.getChildAtIndex(1);

                    if(importSymbols.getToken() == Token.IMPORT_SPECS) {
                        //import {...} from ...
                        //import {symbolA, symbolB as symbolAlias} from ...
                        Vertex firstBinding = null;
                        // Each specifier gets its own module reference and becomes the assignment
                        // local = module.original; the assignments are linked in source order and
                        // the first becomes the declaration. import {a, b as c} from './m' gives a
                        // = m.a followed by c = m.b.
                        AssignmentVertex previousBinding = null;
                        for (Node binding : childrenFrom(importSymbols, 0)) {
                            ModuleRefVertex moduleSymbolRef = createModuleRef(moduleName);

                            Node originalName = binding.getFirstChild();
                            Node localName = binding.getSecondChild();

                            String originalNameString = originalName.getString();
                            // A specifier without an alias has no second child, so the local name
                            // is the original name.
                            String localNameString = localName != null ? localName.getString() : originalNameString;

                            IdentifierVertex localIdentifier = new IdentifierVertex(localNameString);
                            PropertyAccessVertex variableValue = new PropertyAccessVertex(moduleSymbolRef, originalNameString);

                            AssignmentVertex assignment = new AssignmentVertex(localIdentifier, variableValue);

                            if(firstBinding == null) {
                                firstBinding = assignment;
                            }

                            if(previousBinding != null) {
                                previousBinding.setSuccessors(Lists.<Vertex>newArrayList(assignment));
                                assignment.setPredecessors(Lists.<Vertex>newArrayList(previousBinding));
                            }
                            previousBinding = assignment;
                        }

                        declaration = firstBinding;
                    } else {
                        //import * as symbolAlias from ...
                        String modulePath = resolveModulePath(moduleName);
                        // The star reference keeps both the module name as written and its
                        // resolved path, which is null if nothing is found.
                        Vertex moduleStarRef = new ModuleStarRefVertex(moduleName, modulePath);

                        String alias = importSymbols.getString();
                        if (alias != null) {
                            //there is an alias
                            IdentifierVertex aliasIdentifier = new IdentifierVertex(alias);
                            AssignmentVertex assignment = new AssignmentVertex(aliasIdentifier, moduleStarRef);

                            declaration = assignment;
                        } else {
                            declaration = moduleStarRef;
                        }
                    }

                    //import defaultSymbol, ... from ...
                    if(imports.isName()) {
                        // A default import next to specifiers is placed in front of them: the
                        // default binding links to the declaration built above and becomes the new
                        // head.
                        AssignmentVertex defaultBinding = createNamedBinding(moduleRef, imports);

                        declaration.predecessors().add(defaultBinding);
                        defaultBinding.successors().add(declaration);

                        declaration = defaultBinding;
                    }
                } else {
                    //import defaultSymbol from ...
                    if(imports.isName()) {
                        declaration = createNamedBinding(moduleRef, imports);
                    } else {
                        // An import that binds no names, such as import './m', yields the bare
                        // module reference.
                        declaration = moduleRef;
                    }
                }

                vertex = declaration;
                break;
            }
            case SUPER:
                vertex = new IdentifierVertex("super");
                break;
            case CLASS: {
                ClassVertex classVertex = new ClassVertex();

                Node className = node.getFirstChild();
                // Anonymous class expressions have an empty name node and receive a generated name
                // from tempClassCounter.
                if(!className.isEmpty()) {
                    classVertex.setName(className.getString());
                } else {
                    classVertex.setName("__ws_temp_class_" + tempClassCounter++);
                }

                // Methods are added before the constructor check so that an explicit constructor
                // is found among the children.
                addClassMethods(node, classVertex);

                //append default constructor if no constructor provided
                if(!classVertex.children().stream()
                        .anyMatch(method -> method instanceof FunctionVertex && ((FunctionVertex) method).isConstructor)) {

                    // Without an explicit constructor an empty one named constructor is added, so
                    // addFieldInitializers always finds a constructor to insert into.
                    FunctionVertex noop = new FunctionVertex();
                    noop.setName("constructor");
                    noop.isConstructor = true;

                    noop.hoisted = false;
                    connectToOwner(noop);

                    classVertex.children().add(noop);
                }

                // Runs after the constructor is settled, because field initializers are spliced
                // into the constructor's chain.
                addFieldInitializers(node, classVertex);

                //super cls
                {
                    // The superclass expression is the second child; its vertex is kept among the
                    // class fields rather than as a separate link.
                    Node superClass = node.getChildAtIndex(1);
                    if(!superClass.isEmpty()) {
                        // The superclass expression: a name or a property access such as ns.A.
                        Vertex superVertex = convertNode(superClass);
                        classVertex.fields.add(superVertex);
                    }
                }

                connectToOwner(classVertex);

                vertex = classVertex;
                break;
            }
            case MEMBER_FIELD_DEF: {
                // A field definition becomes this.name = value, so x = 5 gives this.x = 5; the
                // first child is converted directly, so this case expects a field with an
                // initializer.
                Node fieldValue = node.getFirstChild();

                String name = node.getString();
                Vertex expr = convertNode(fieldValue);

                IdentifierVertex thisRef = new IdentifierVertex("this");
                PropertyAccessVertex fieldRef = new PropertyAccessVertex(thisRef, name);

                vertex = new AssignmentVertex(fieldRef, expr);
                break;
            }
            case REGEXP: {
                // A regular expression is kept as its pattern string only; any flags are not
                // stored.
                vertex = new StringVertex(node.getFirstChild().getString());
                break;
            }
            case OBJECTLIT: {
                vertex = convertObjectLiteral(node);
                break;
            }
            case TEMPLATELIT_SUB: {
                //template_string ${...}
                vertex = convertNode(node.getFirstChild());
                break;
            }
            case TEMPLATELIT_STRING: {
                // The raw string keeps escape sequences as they are written in the source.
                vertex = new StringVertex(node.getRawString());
                break;
            }
            case TEMPLATELIT: {
                vertex = convertTemplate(node);
                break;
            }
            case GT:
            case LT:
            case EQ:
            case OR:
            case SHEQ:
                // Comparisons and || all collapse into one synthetic call named
                // composite_expression over every operand, so the specific operator is not
                // recorded.
                vertex = createSyntheticCall("composite_expression", childrenOf(node).toArray(new Node[0]));
                break;
            case SUB:
            case ADD: {
                // Arithmetic, &&, unary operators and instanceof keep their token name, so a + b
                // becomes SYNTHETIC ADD(a, b).
                vertex = createSyntheticCall(node.getToken().name(), node.getFirstChild(), node.getSecondChild());
                break;
            }
            case AND: {
                vertex = createSyntheticCall(node.getToken().name(), node.getFirstChild(), node.getSecondChild());
                break;
            }
            case NEG:
            case NOT:
                vertex = createSyntheticCall(node.getToken().name(), node.getOnlyChild());
                break;
            case INSTANCEOF:
                vertex = createSyntheticCall(node.getToken().name(), node.getFirstChild(), node.getSecondChild());
                break;
            case NEW:
                // new X(args) is handled like a call: the result is a CallVertex on X, or a module
                // reference when X is require.
                vertex = convertCall(node);
                break;
            default:
                // Any other token, such as DO, SWITCH, TRY or HOOK, stops conversion with an
                // exception.
                throw new UnsupportedOperationException(
                        "Unsupported node token " + node.getToken());
        }

        // The location is attached after the switch, so vertices built for child nodes have
        // already been located.
        attachLocation(node, vertex);

        // Recording the vertex lets convertBlock recognize a later control flow edge to this node
        // as a link back to an existing vertex.
        nodeVertices.put(node, vertex);
        return vertex;
    }

    /**
     * Sets the location from the node's start position mapped back to the original source, then
     * replaces it with the mapped end position from computeLocation when mergeLocation accepts
     * that pair.
     */
    private void attachLocation(Node node, Vertex vertex) {
        SourceLocation inferredLocation = computeLocation(node);
        SourceLocation location = mapToSourceLocation(node.getLineno(), node.getCharno());

        vertex.setLocation(location);

        //patch location with inferred
        SourceLocation resultLocation = mergeLocation(inferredLocation, location);
        if(resultLocation != null) {
            //overwrite location
            vertex.location = resultLocation;
        }
    }

    /**
     * Maps the inferred end through the same source mapping and returns it only when
     * SourceLocation judges it compatible with the mapped start; null keeps the start location.
     */
    private SourceLocation mergeLocation(SourceLocation inferred, SourceLocation resolved) {
        SourceLocation substituteLocation = mapToSourceLocation(inferred.line, inferred.column);

        if(!substituteLocation.isCompatibleWith(resolved)) {
            return null;
        }

        return substituteLocation;
    }

    private SourceLocation computeLocation(Node node) {
        int inferredLine = node.getLineno();
        int inferredColumn = node.getCharno();
        int startOffset = node.getSourceOffset();
        for(int i = 0; i < node.getLength(); i++) {
            int offset = startOffset + i;
            inferredColumn++;
            // The bounds check keeps offsets beyond the transpiled text from throwing; such
            // characters still advance the column.
            if(offset < sourceChars.length && sourceChars[offset] == '\n') {
                inferredLine++;
                inferredColumn = 0;
            }
        }
        Token token = node.getToken();
        if(token == Token.BLOCK || token == Token.FUNCTION || token == Token.OBJECTLIT) {
            //these nodes end with a closing brace, step back by 1
            inferredColumn--;
        }

        return new SourceLocation(inferredLine, inferredColumn);
    }

    /**
     * The mapping is queried with the column raised by one and its answer lowered by one, so the
     * returned column follows the same convention as the input.
     */
    private SourceLocation mapToSourceLocation(int line, int column) {
        if (sourceMapping != null) {
            try {
                Position mapped = this.sourceMapping.getSourcePosition(new Position(line, column + 1));

                line = mapped.getLine();
                column = mapped.getColumn() - 1;
            } catch (Exception e) {
                // A failed lookup of any kind yields line and column -1 instead of an exception,
                // so conversion goes on with an unknown location.
                line = column = -1;
            }
        }

        return new SourceLocation(line, column);
    }

    /**
     * Returns the absolute path of the first indexed file whose absolute path ends with the given
     * suffix, or null when none does; the order of fileIndex.files() decides between several
     * matches.
     */
    private String findFileEndingWith(String path) {
        for(File variant : fileIndex.files()) {
            if (variant.getAbsolutePath().endsWith(path)) {
                return variant.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Converts the literal pieces and substitutions in order, so a template of a, then ${b}, then
     * c gives parts: string a, identifier b, string c.
     */
    private Vertex convertTemplate(Node node) {
        TemplateVertex template = new TemplateVertex();

        for(Node part : childrenFrom(node, 0)) {
            Vertex vertex = convertNode(part);
            template.parts.add(vertex);
        }

        return template;
    }

    /**
     * Each property node is converted once as the key and its first child as the value. Keys also
     * pass through convertNode, so they are recorded in nodeVertices and located like any other
     * vertex.
     */
    private Vertex convertObjectLiteral(Node node) {
        ObjectLiteralVertex literal = new ObjectLiteralVertex();

        for(Node property : childrenFrom(node, 0)) {
            Node right = property.getFirstChild();
            Vertex key = convertNode(property);
            if(!(key instanceof IdentifierVertex)) {
                throw new UnsupportedOperationException(
                        "Object literal key must be of type Identifier, got " + key.getClass());
            }

            Vertex value = convertNode(right);

            IdentifierVertex keyIdentifier = (IdentifierVertex) key;

            literal.properties.put(keyIdentifier, value);
        }

        return literal;
    }

    /**
     * The third child of a CLASS node holds its members. Methods, getters and setters each
     * contribute the FunctionVertex converted from their FUNCTION child, renamed to the member's
     * name; fields and other members are skipped here.
     */
    private void addClassMethods(Node node, ClassVertex classVertex) {
        Node properties = node.getChildAtIndex(2);
        if(properties != null) {
            for(Node member : childrenFrom(properties, 0)) {
                if (member.isMemberFunctionDef() || member.isGetterDef() || member.isSetterDef()) {
                    String methodName = member.getString();
                    FunctionVertex memberFunction = (FunctionVertex) convertNode(member.getFirstChild());
                    memberFunction.setName(methodName);
                    memberFunction.setBlock(classVertex);
                    if (methodName.equals("constructor")) {
                        memberFunction.isConstructor = true;
                    }

                    classVertex.children().add(memberFunction);
                }
            }
        }
    }

    private void addFieldInitializers(Node node, ClassVertex classVertex) {
        // The get() succeeds because the CLASS case adds a default constructor before calling this
        // method.
        FunctionVertex constructor = (FunctionVertex) classVertex.children().stream()
                .filter(method -> method instanceof FunctionVertex && ((FunctionVertex) method).isConstructor)
                .findFirst().get();

        List<Node> fieldInitializers = Lists.newArrayList();

        Node properties = node.getChildAtIndex(2);
        if(properties != null && properties.isClassMembers()) {
            for(Node member : childrenFrom(properties, 0)) {
                if(member.isMemberFieldDef()) {
                    fieldInitializers.add(member);
                }
            }
        }

        if(!fieldInitializers.isEmpty()) {
            // Each field becomes this.name = value, and the results are linked into one chain in
            // declaration order.
            List<Vertex> fieldVertices = fieldInitializers.stream()
                    .map(this::convertNode)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            Vertex first = fieldVertices.get(0);
            Vertex previous = first;

            for(int i = 1; i < fieldVertices.size(); i++) {
                Vertex current = fieldVertices.get(i);
                linkNodes(previous, current);

                previous = current;
            }

            // Walks the new chain to its end; with fields x and y this is the vertex for this.y.
            Vertex lastField = lastInChain(first);

            // When the constructor calls super(...), the fields go right after that call, since
            // JavaScript initializes a derived class's fields when super returns; otherwise they
            // go right after the constructor's entry vertex.
            Vertex superRef = findSuperCall(constructor);
            Vertex entry;
            if(superRef != null) {
                entry = superRef;
            } else {
                entry = constructor.entry();
            }

            //insert the field initializers right after the super call or the constructor entry
            Collection<Vertex> oldEntrySuccessors = entry.successors();
            // The entry's former successors are reattached after the last field, so entry -> s
            // becomes entry -> this.x -> this.y -> s.
            entry.setSuccessors(Lists.newArrayList(first));
            first.setPredecessors(Lists.newArrayList(entry));

            for(Vertex oldSuccessor : oldEntrySuccessors) {
                // Clearing the predecessors drops the old edge from the entry, leaving the last
                // field as each former successor's only predecessor.
                oldSuccessor.setPredecessors(Lists.newArrayList());
                linkNodes(lastField, oldSuccessor);
            }
        }
    }

    /**
     * Breadth-first search along successors from the constructor's entry; it returns the first
     * call whose callee is the identifier super, or null if none is reachable, and the visited set
     * keeps loops from being walked again.
     */
    private static Vertex findSuperCall(FunctionVertex ctor) {
        Set<Vertex> visited = new HashSet<>();
        Queue<Vertex> queue = Lists.newLinkedList();

        queue.add(ctor.entry());

        while(!queue.isEmpty()) {
            Vertex next = queue.poll();

            if (!visited.contains(next)) {
                visited.add(next);
                if (next instanceof CallVertex && ((CallVertex) next).callee instanceof IdentifierVertex &&
                        ((IdentifierVertex)((CallVertex) next).callee).name().equals("super")) {
                    return next;
                }

                queue.addAll(next.successors());
            }
        }

        return null;
    }

    /**
     * Gives the owner's entry vertex, and the chain after it, the owner's parent block via
     * linkChainTo.
     */
    private static void connectToOwner(BlockVertex owner) {
        Vertex entry = owner.entry();
        linkChainTo(entry, owner.parentBlock);
    }

    private static List<Node> childrenOf(Node parent) {
        return childrenFrom(parent, 0);
    }

    /**
     * Copies the children from startIndex on into a new list; every caller passes 0 except
     * convertCall, which passes 1 to skip the callee.
     */
    private static List<Node> childrenFrom(Node parent, int startIndex) {
        List<Node> nodes = new ArrayList<>();

        for (int i = startIndex; i < parent.getChildCount(); i++) {
            nodes.add(parent.getChildAtIndex(i));
        }

        return nodes;
    }

    /**
     * Converts each operand node and wraps them in a call to an identifier prefixed SYNTHETIC, so
     * operators look like calls; !x becomes SYNTHETIC NOT(x).
     */
    private Vertex createSyntheticCall(String originalName, Node... arguments) {
        List<Vertex> operands = Arrays.stream(arguments).map(this::convertNode).collect(Collectors.toList());

        return new CallVertex(new IdentifierVertex("SYNTHETIC " + originalName), operands);
    }

    /**
     * Links each vertex to the next, so n vertices get n-1 edges, and empty or single-element
     * lists get none.
     */
    private static void chainSequence(List<Vertex> statements) {
        for (int i = 0; i < statements.size() - 1; i++) {
            linkNodes(statements.get(i), statements.get(i + 1));
        }
    }

    /**
     * Both CALL and NEW nodes arrive here, with the callee as first child and the arguments after
     * it.
     */
    private Vertex convertCall(Node node) {
        Node callee = node.getFirstChild();
        Vertex converted = convertNode(callee);

        if(isRequireCall(converted)) {
            // A require call is replaced by a module reference. The name is read as a string from
            // the first argument, so this branch expects a string literal there.
            String moduleName = node.getChildAtIndex(1).getString();
            return createModuleRef(moduleName);
        } else {
            List<Vertex> arguments = childrenFrom(node, 1).stream()
                    .map(this::convertNode)
                    .collect(Collectors.toList());

            return new CallVertex(converted, arguments);
        }
    }

    private static boolean isRequireCall(Vertex vertex) {
        return vertex instanceof IdentifierVertex && ((IdentifierVertex) vertex).name().equals("require");
    }

    /**
     * Builds name = moduleRef for a default import.
     */
    private static AssignmentVertex createNamedBinding(ModuleRefVertex ref, Node name) {
        String symbolName = name.getString();

        IdentifierVertex identifier = new IdentifierVertex(symbolName);

        return new AssignmentVertex(identifier, ref);
    }

    private ModuleRefVertex createModuleRef(String moduleName) {
        String modulePath = resolveModulePath(moduleName);

        return new ModuleRefVertex(moduleName, modulePath);
    }

    /**
     * Returns the resolved absolute path as a string, or null when no candidate is found.
     */
    private String resolveModulePath(String moduleName) {
        Path absolutePath = resolveModuleFile(moduleName);

        if(absolutePath == null) {
            return null;
        }

        return absolutePath.toString();
    }

    /**
     * Absolute names are returned without checking that they exist. Relative names are joined to
     * the source file's directory and returned if that file exists; otherwise a file in the target
     * directory whose name without extension matches is taken, so './util' finds util.ts or
     * util.js, whichever listFiles yields first. Only then is moduleResolver asked.
     */
    private Path resolveModuleFile(String source) {
        Path importFile = Paths.get(source);
        if(importFile.isAbsolute()) {
            return importFile;
        }

        Path workingDir = sourcePath.getParent();
        Path absolutePath = Paths.get(workingDir.toString(), importFile.toString());

        File absoluteFile = absolutePath.toFile();
        if(absoluteFile.exists()) {
            return absolutePath;
        } else {
            //try again by extension
            File parentDirectory = absolutePath.getParent().toFile();
            String moduleBaseName = absoluteFile.getName();

            if(parentDirectory.exists()) {
                for (File existing : parentDirectory.listFiles()) {
                    // Only the last extension is removed, so util.test.ts compares as util.test
                    // and does not match util.
                    if(Files.getNameWithoutExtension(existing.toString()).equals(moduleBaseName)) {
                        return Paths.get(existing.getAbsolutePath());
                    }
                }
            }
        }

        return resolveViaResolver(source);
    }

    /**
     * The resolver's answer is relative to its basePath and is joined to it; a missing resolver or
     * a null answer gives null.
     */
    private Path resolveViaResolver(String source) {
        if(moduleResolver == null) {
            return null;
        }

        Path relativePath = moduleResolver.resolveModule(source, sourcePath.toAbsolutePath());
        if(relativePath == null) {
            return null;
        }
        return Paths.get(moduleResolver.basePath.toString(), relativePath.toString());
    }

    /**
     * Nested functions and classes are converted first, so they are already in nodeVertices when
     * the walk reaches them. The graph's entry is the function or script node itself, with one
     * successor, the start of the body, which is walked from the block's entry vertex; the asserts
     * check this shape only when assertions are enabled.
     */
    private BlockVertex convertFunctionBody(Node functionNode, BlockVertex functionVertex) {
        addChildVertices(functionNode, functionVertex);

        ControlFlowGraph<Node> cfGraph = cfgProvider.buildCfg(functionNode);
        Node cfgEntryNode = cfGraph.getEntry().getValue();

        assert cfgEntryNode.equals(functionNode);
        List<Node> firstNodes = successorsOf(cfGraph, cfgEntryNode);
        assert firstNodes.size() == 1;

        Node bodyStart = firstNodes.get(0);
        Vertex startVertex = functionVertex.entry();

        convertBlock(cfGraph, bodyStart, functionVertex, startVertex);

        return functionVertex;
    }

    /**
     * Skips BLOCK and MODULE_BODY nodes until it reaches a statement, converts it, adds it to the
     * block, links the previous vertex to it, and recurses on each control flow successor from the
     * end of the new chain. A walk stops at a node already converted, at a class, or at the end of
     * the flow.
     */
    private void convertBlock(ControlFlowGraph<Node> cfGraph, Node startNode, BlockVertex block, Vertex previous) {
        Node currentNode = startNode;

        while (currentNode != null) {
            if (currentNode.isClass()) {
                //do not extend into inner classes
                List<Node> classExits = successorsOf(cfGraph, currentNode);

                // A class is stepped over: each of its successors is walked from the same previous
                // vertex, inside the previous vertex's block.
                for (Node child : classExits) {
                    convertBlock(cfGraph, child, previous.block(), previous);
                }

                return;
            }

            // A node already converted marks a join or a loop's back edge, so the walk links to
            // the existing vertex and stops, and each node is converted once.
            if (nodeVertices.containsKey(currentNode)) {
                Vertex linkTo = nodeVertices.get(currentNode);
                linkNodes(previous, linkTo);

                return;
            }

            if (currentNode.getToken() == Token.BLOCK || currentNode.getToken() == Token.MODULE_BODY) {
                List<Node> successors = successorsOf(cfGraph, currentNode);

                if (successors.size() != 1) {
                    throw new IllegalStateException("Block nodes cannot have more than one successor " + currentNode);
                }

                currentNode = successors.get(0);
            } else {
                break;
            }
        }

        // A null node is the control flow graph's implicit return, reached at the end of the
        // function body.
        if (currentNode == null) {
            //end of the flow, hand the chain over to the enclosing block, unless already done
            if (previous.block() != null)
                linkChainTo(previous, previous.block().parentBlock);

            return;
        }

        // Converting one statement may build a chain of its own, such as the assignments of a
        // declaration that names several variables.
        Vertex newVertex = convertNode(currentNode);
        block.vertices.add(newVertex);

        // A function statement is itself a child block; any other vertex contributes the nested
        // blocks it reports.
        block.children().addAll(newVertex instanceof FunctionVertex ? Collections.singleton((BlockVertex) newVertex) : newVertex.blockChildren());

        // The whole chain of the new vertex joins the previous vertex's block.
        linkChainTo(newVertex, previous.block());

        // Successors continue from the end of the chain, so in let a = 1, b = 2; x(); the vertex b
        // = 2 is linked to x().
        Vertex lastVertex = lastInChain(newVertex);
        linkNodes(previous, newVertex);

        List<Node> successors = successorsOf(cfGraph, currentNode);

        // Each branch, such as the true and false edges of an if, is walked from the same last
        // vertex, which then gets several successors.
        for (Node child : successors)
            convertBlock(cfGraph, child, block, lastVertex);
    }

    /**
     * Sets block on next and follows its single successors, setting block on each until the chain
     * ends or the next vertex already belongs to this block.
     */
    private static void linkChainTo(Vertex next, BlockVertex block) {
        next.setBlock(block);

        // A loop's back edge leads to a vertex already in the block, where the walk stops.
        while (!next.successors().isEmpty() && next.next().block() != block) {
            assert next.successors().size() == 1;
            next = next.next();
            next.setBlock(block);
        }
    }

    /**
     * Follows single successors to the end of a chain, returning the vertex itself when it has no
     * successors.
     */
    private static Vertex lastInChain(Vertex current) {
        while (!current.successors().isEmpty()) {
            assert current.successors().size() == 1;

            current = current.next();
        }

        return current;
    }

    /**
     * Adds the edge in both directions so successor and predecessor collections stay in step.
     */
    private static void linkNodes(Vertex left, Vertex right) {
        left.successors().add(right);
        right.predecessors().add(left);
    }

    /**
     * Maps the targets of a node's outgoing edges to their AST nodes, in the order the graph
     * reports them; the implicit return comes through as null.
     */
    private static List<Node> successorsOf(ControlFlowGraph<Node> graph, Node node) {
        return graph.getDirectedSuccNodes(node).stream().map(LinkedDirectedGraph.LinkedDiGraphNode::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Converts each nested function or class node reported by CfgProvider.childVertices, casts
     * every result to BlockVertex, and makes the given function or script their enclosing block
     * before adding them as its children.
     */
    private void addChildVertices(Node functionNode, BlockVertex functionVertex) {
        List<BlockVertex> childVertices = CfgProvider.childVertices(functionNode).stream()
            .map(this::convertNode)
            .map(vertex -> (BlockVertex) vertex)
            .peek(vertex -> vertex.setBlock(functionVertex))
            .collect(Collectors.toList());
        functionVertex.children().addAll(childVertices);
    }
}
