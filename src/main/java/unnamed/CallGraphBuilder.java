package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.AnalysisState;
import org.whitesource.analysis.Transformer;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARFile;
import org.whitesource.analysis.ar.nodes.ARInvocation;
import org.whitesource.analysis.ar.nodes.ARMethod;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARTypeEntry;
import org.whitesource.analysis.ar.nodes.ARTypeExit;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.BoundedMethod;
import org.whitesource.analysis.ar.nodes.Import;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.InDataPort;
import org.whitesource.analysis.ar.nodes.LazyARFile;
import org.whitesource.analysis.ar.nodes.LazyType;
import org.whitesource.analysis.ar.nodes.LazyTypeWrapper;
import org.whitesource.analysis.ar.nodes.LazyTypeWrapper.LazyTypeWrapperCache;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.RefType;
import org.whitesource.analysis.ar.nodes.StubNode;
import org.whitesource.analysis.ar.nodes.TypeInstance;
import org.whitesource.analysis.ar.nodes.VariableName;
import org.whitesource.analysis.types.analysis.TypeAnalysisState;

/**
 * Contains the main logic for building a call graph.
 */
public class CallGraphBuilder {
	private final Consumer<String> logger;
	/**
	 * Each entry pairs an invocation id with its inbound state. Dispatching a new callee pushes
	 * one, and a stable stub pops it when its callee result returns to that invocation.
	 */
	private final Stack<NodeState<Integer, AnalysisState>> callStack = new Stack<>();
	/**
	 * Stub/state pairs whose invocation has just dispatched a new callee. A stub in this set
	 * cannot return results, and every pass through the stub clears its mark.
	 */
	private final Set<NodeState<StubNode, AnalysisState>> activeStubs = new HashSet<>();
	/**
	 * Stub/state pairs whose successor state has stopped changing. Entries are only ever added.
	 */
	private final Set<NodeState<StubNode, AnalysisState>> resolvedStubs = new HashSet<>();
	private final StateStore solverState;
	private final TransformerFactory transformerFactory;
	private final LazyTypeWrapperCache lazyTypeCache;

	private SolverListener listener;

	private Worklist worklist;
	private Predicate<CallGraph> terminationPredicate;
	private CallGraph callGraph;

	/**
	 * Make a new call graph builder.
	 *
	 * @param logger
	 * 		Receives diagnostic messages.
	 * @param transformerFactory
	 * 		The transformer repository to provide transformers used during <i>abstract interpretation</i>.
	 * @param terminationPredicate
	 * 		Predicate to test when a call graph can be immediately considered complete.
	 * 		Allows the call graph construction to stop earlier.
	 */
	public CallGraphBuilder(Consumer<String> logger, TransformerFactory transformerFactory, Predicate<CallGraph> terminationPredicate) {
		this.logger = logger;
		this.transformerFactory = transformerFactory;
		this.terminationPredicate = terminationPredicate;

		this.solverState = new StateStore(this.transformerFactory);
		this.lazyTypeCache = new LazyTypeWrapperCache();

		// Start with an empty graph
		callGraph = new CallGraph();

		// Reset static info used when making new records
		LazyARFile.cleanLazyARFileMapping();
		RefType.clearRefTypes();
	}

	private static void transferMappings(TypeAnalysisState map, TypeInstance value, ARClass instance) {
		for (MappingEntry entry : map.getMappings(instance)) {
			map.removeMappings(instance, entry.name, entry.value());
			map.addMapping(value, entry.name, entry.value());
		}
	}

	/**
	 * Produce a list of the values of in-data ports for a given invocation.
	 * <p>
	 * Ignores any ports that may exist for a receiver; an empty list is produced for invocations that are not method invocations.
	 *
	 * @param invocation
	 *            Invocation to extract argument types from.
	 *
	 * @return List of values of in-data ports for a given invocation.
	 */
	private static List<Set<ARType>> argumentTypes(ARInvocation invocation) {
		List<InDataPort> ports = new ArrayList<>(invocation.getInDataPorts());

		if (invocation instanceof MethodInvocation) {
			// Method invocations have a receiver (the first arg in the internal code model)
			int mi_argc = ((MethodInvocation) invocation).getArguments().size();
			int dfg_argc = ports.size();
			// Receiver ports come before the argument ports, so the last argc ports are kept. With
			// 3 ports and 2 arguments this is subList(1, 3), which drops port 0. More arguments
			// than ports gives a negative index and an IndexOutOfBoundsException.
			List<InDataPort> realArgs = ports.subList(dfg_argc - mi_argc, dfg_argc);
			return realArgs.stream().map(p -> p.getConnection().getData()).collect(Collectors.toList());
		} else {
			// Other types of invocations have no arguments
			return Collections.emptyList();
		}
	}

	private void linkCallee(ARInvocation invocation, ARType target) {
		// Unwrap bound methods
		while (true) {
			if (target instanceof TypeInstance || target instanceof LazyTypeWrapper) {
				// Don't link instances directly.
				return;
			} else if (target instanceof LazyType) {
				// Don't link until instance is loaded (may never happen).
				if (!((LazyType) target).isReady())
					return;
			}
			if (target instanceof BoundedMethod) {
				target = ((BoundedMethod) target).getInvoked();
			} else {
				break;
			}
		}
		// The graph node, the callee's caller and the parent's call site are added together, so
		// all three stay in step.
		callGraph.nodes.add(target);
		target.getEntry().addCaller(invocation);
		invocation.getParent().addCallSite(invocation, target);
	}

	private static void resolveOutData(ARTypeExit exit, ARInvocation invocation, TypeAnalysisState state) {
		ARType node = exit.getType();
		List<?> outData = node.getOutData();
		assert outData.size() == 1;
		VariableName n = (VariableName) outData.get(0);
		Set<ARType> values = Sets.newHashSet(state.resolveMapping(node, n.getName()));

		// When the callee is the invocation's own parent (a recursive call), its mapping is kept,
		// because the caller still uses it.
		if (!node.equals(invocation.getParent())) {
			state.removeMappings(node, n.getName(), values);
		}

		// Only constructors whose class is named WSCollection (compared without case) produce a
		// fresh instance. Every other callee returns its resolved names as they are.
		if (!(node instanceof ARMethod && ((ARMethod) node).isConstructor() && node.getParent().getName().equalsIgnoreCase("WSCollection"))) {
			invocation.setOutDataPortsValues(values);
			return;
		}
		// Resolve outdata of a WSCollection constructor to reference to the created type.
		ARMethod ctor_node = (ARMethod) node;

		assert values.size() == 1;

		// Copy state mappings from class to instance
		ARType cls = values.iterator().next();
		// The instance is tied to this invocation. transferMappings then moves the class's
		// mappings onto it, so afterwards the class itself holds none of them.
		TypeInstance val = new TypeInstance(cls, invocation);

		assert ctor_node != null && ctor_node.isConstructor();
		transferMappings(state, val, (ARClass) ctor_node.getParent());
		values = Sets.newHashSet(val);

		invocation.setOutDataPortsValues(values);
	}

	/**
	 * Performs <i>fixed-point iteration</i> over the
	 * <i>interprocedural control flow graph</i> using a {@link Worklist}.
	 *
	 * @param entryPoints
	 *            Types to start solving at.
	 * @param initialStates
	 *            Initial states associated with entry types.
	 */
	public final void solve(Set<ARTypeEntry> entryPoints, Map<ARType, AnalysisState> initialStates) {
		// Create a worklist with our initial state
		worklist = new Worklist();

		// Check if runtime has debugging enabled
		boolean isDebug = false;

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

		List<String> arguments = runtimeMxBean.getInputArguments();

		// Debug output is switched on when the JVM was started with -Xdebug or with a JDWP agent.
		for (String arg : arguments) {
			if ("-Xdebug".equals(arg)) {
				isDebug = true;
				break;
			} else if (arg.startsWith("-agentlib:jdwp")) {
				isDebug = true;
				break;
			}
		}
		if (isDebug) {
			// Enable every output of the debug listener
			DebugListener debugListener = new DebugListener();
			debugListener.logEnqueue = true;
			debugListener.logTransform = true;
			debugListener.logStack = true;
			debugListener.logStates = true;
			debugListener.logNodes = true;
			debugListener.logFinish = true;
			listener = debugListener;
		} else {
			listener = new QuietListener();
		}

		// Add entry nodes to the worklist
		entryPoints.forEach(e -> {
			ARType type = e.getType();
			// Every entry type needs a value in initialStates. A missing one is null, and
			// recordState calls clone on it.
			NodeState<Integer, AnalysisState> initial = new NodeState<>(type.getAnalysisRoot().getId(), initialStates.get(type));
			enqueue(initial);
			recordState(initialStates.get(type), initial);
		});

		Set<ARType> init = new HashSet<>();

		// The factory is initialised after the entries are queued but before the first transform.
		transformerFactory.initialize();

		// Keep evaluating as long as there are elements in the worklist
		while (!worklist.queue.isEmpty()) {
			// Stop early if we've met the goal of the call graph
			if (terminationPredicate.test(callGraph)) {
				logger.accept("Stopping call graph construction due to termination predicate.");
				break;
			}
			// Pull out interruption handling
			if(Thread.currentThread().isInterrupted()){
				listener.onFinish();
				throw new RuntimeException("Interprocedural solver was interrupted");
			}

			// Get the next node id/state pair
			NodeState<Integer, AnalysisState> state = worklist.queue.poll();

			// Get <- Lookup the representation node associated with the id.
			AbstractRepresentationNode node = (AbstractRepresentationNode) AnalysisNode.get(state.id);
			AnalysisState inputState = state.state;

			ARType arType = node.getParent();
			// Transformers are set up once per type, the first time any of its nodes is polled.
			// Classes are marked as done without any setup.
			if ( !init.contains(arType) ) {
				if (!(arType instanceof ARClass)) {
					setupTransformers(arType.getEntry());
				}
				init.add(arType);
			}

			// Get <- Our stored data-flow state for the current node/state
			// id->state
			AnalysisState outState = solverState.getState(state);
			assert outState != null;

			// Get <- The transformer for the current node
			Transformer transformer = node.getTransformer();
			assert transformer != null;

			// Transform the state and notify listeners
			outState = transformer.transform(outState);
			listener.onTransform(node, inputState, outState, worklist.queue.size());

			// Apply call-mapping information to the transformed state.
			if (node instanceof ARInvocation) {
				ARInvocation invocation = (ARInvocation) node;

				TypeAnalysisState typeOutState = (TypeAnalysisState) outState.clone();
				// Try to invoke with the current record of possible types.

				List<ARType> possibleTargets = invokePossibleTargets(invocation, typeOutState, state);

				// Lazy wrappers that are not ready yet become ready when the transformer factory allows the call
				possibleTargets.stream().filter(f -> f instanceof LazyTypeWrapper).
						filter(l -> !((LazyTypeWrapper) l).isReady()).
						filter(p -> transformerFactory.allows(typeOutState, invocation, p))
						.forEach(a -> ((LazyTypeWrapper) a).setReady());

				// If no targets can be found we may still be interested in the "side-effects" of calling an unknown function
				if (possibleTargets.isEmpty() || !isStubResolved(invocation.getStubNode(), state.state)) {
					// Only lazy targets become out-data. If there are none, the out-data ports
					// keep their earlier values.
					Set<ARType> unresolved = possibleTargets.stream().filter(f -> f instanceof LazyType).collect(Collectors.toSet());
					if (!unresolved.isEmpty()) {
						invocation.setOutDataPortsValues(unresolved);
					}
					// Propagate even if we didn't find any targets
					propagateNodeSuccessors(typeOutState, invocation, state.state);
					continue;
				}

				dispatchTargets(typeOutState, invocation, state, possibleTargets);
			} else {
				propagateToSuccessors(inputState, node, outState, node.getSuccessors());
			}
		}

		listener.onFinish();
		ResultFinalizer.finish(solverState, transformerFactory::transformerFor);
	}

	private Set<ARType> resolveCalleeTargets(MethodInvocation invocation) {
		// In-data port 0 holds the callee's values. An unresolved class whose wrapper is not yet ready
		// yields only the wrapper, which hides its constructors until the wrapper becomes ready.
		return invocation.getInDataPorts().get(0).getConnection().getData().stream()
				.map(base -> {
					Set<ARType> targets = new HashSet<>();
					if (base instanceof LazyTypeWrapper) {
						// Resolve as-is
						return Collections.singleton(base);
					} else {
						// Get or create the lazy wrapper of the base type
						LazyTypeWrapper wrapper = lazyTypeCache.getOrCreate(base, invocation);
						// Pass through the wrapper for classes the import resolver does not know
						// while the wrapper is not ready
						if (base instanceof ARClass && !transformerFactory.importResolver().isResolved(base) && !wrapper.isReady()) {
							return Collections.singleton(wrapper);
						}
						if (base instanceof ARMethod || base instanceof LazyARFile) {
							// Add given target
							targets.add(base);
						} else if (base instanceof ARClass) {
							// Add the class' constructors bound to the class
							targets.addAll(constructorTargets((ARClass) base));
						}
						// Add the types the transformer factory provides for the base
						targets.addAll(transformerFactory.typesFor(base));
					}
					return targets;
				})
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private void enqueue(NodeState<Integer, AnalysisState> nodeState) {
		listener.onEnqueue(nodeState);
		// An equal pair that is already queued is not added twice, but the listener is told either
		// way.
		if (!worklist.queue.contains(nodeState)) {
			worklist.queue.addLast(nodeState);
		}
	}

	private void recordState(AnalysisState old, NodeState<Integer, AnalysisState> nodeState) {
		// Join with existing state (if present)
		AnalysisState state = old.clone();
		if (solverState.hasState(nodeState)) {
			state.join(solverState.getState(nodeState));
		}

		// Update output state
		int inId = solverState.stateIds.idOf(nodeState.state);
		int outId = solverState.stateIds.idOf(state);
		// The key holds the interned id of the inbound state, and the value is the id of the
		// joined outbound state.
		solverState.stateIndex.put(new NodeState<>(nodeState.id, inId), outId);
		// callSites gathers every state pair seen for a node id. Returns use it to find the
		// matching caller.
		solverState.callSites.putIfAbsent(nodeState.id, new HashSet<>());
		solverState.callSites.get(nodeState.id).add(nodeState);

		solverState.stateHistory.put(new NodeState<>(nodeState.id, inId), outId);
	}

	/**
	 * This follows only the first successor of each node. The chain must lead back to the head:
	 * otherwise the loop never ends, or a node with no successors throws NoSuchElementException.
	 */
	private void setupTransformers(ARTypeEntry entry) {
		AnalysisNode head = entry.getType().getAnalysisRoot();
		//Create the transformer for the head of the entry. Setting
		// a transformer does not add transformers to successor nodes.
		head.setTransformer(transformerFactory.transformerFor(head));
		AnalysisNode node = head.getSuccessors().iterator().next();
		/*
		 * Follow the first successor of each node, setting its transformer,
		 * until the walk returns to the head.
		 */
		while (node != head) {
			node.setTransformer(transformerFactory.transformerFor(node));
			node = node.getSuccessors().iterator().next();
		}
	}

	private static Set<ARType> constructorTargets(ARClass value) {
		Set<ARType> targets = new HashSet<>();
		for (ARMethod c : value.getConstructors())
			targets.add(new BoundedMethod(c, value));
		return targets;
	}

	/**
	 * Successor records are keyed by the inbound state of {@code last},
	 * not by the transformed state.
	 *
	 * @param inState
	 * 		Initial state upon entering {@code last}.
	 * @param last
	 * 		Head node.
	 * @param outState
	 * 		Outbound state to merge into successor's saved state.
	 * @param successors
	 * 		Successors to propagate state to.
	 */
	private void propagateToSuccessors(AnalysisState inState, AbstractRepresentationNode last,
									   AnalysisState outState, Collection<AnalysisNode> successors) {
		// Process successors
		for (AnalysisNode succ : successors) {
			// Clone the output state for the successor
			AnalysisState stateAfterSuccessor = outState.clone();

			// Merge state used for making transitions with what the successor normally would use
			NodeState<Integer, AnalysisState> succState = new NodeState<>(succ.getId(), inState);
			// A successor with no stored state is joined with a fresh factory state.
			stateAfterSuccessor.join(solverState.computeState(succState, transformerFactory.newState()));

			boolean hasEffect = false;
			// Only a stub can return results to a caller. Every other node records the state and
			// queues its successor.
			if (last instanceof StubNode) {
				boolean containKey = solverState.hasState(succState);
				AnalysisState analysisState = succState.state;
				boolean analysisEquals = containKey &&
						solverState.getState(succState).equals(stateAfterSuccessor);
				// A stub returns only when three things hold: the successor state is unchanged,
				// the stub is not active, and it is already resolved. It is marked resolved just
				// below, so the first stable pass resolves it and a later pass returns.
				hasEffect = analysisEquals &&
						!activeStubs.contains(new NodeState<>((StubNode) last, succState.state)) &&
						isStubResolved((StubNode) last, analysisState);

				// Mark the stub as resolved once the successor state is stable.
				if (analysisEquals) {
					resolvedStubs.add(new NodeState<>((StubNode) last, analysisState));
				}
				activeStubs.remove(new NodeState<>((StubNode) last, analysisState));
			}
			if (hasEffect) {
				// Return the accumulated state to the callers of the parent type.
				ARType parent = last.getParent();

				// Transform the parent's state in special cases
				ARTypeEntry typeEntry = parent.getEntry();
				// When the parent is a constructor, the factory adjusts the state before locals
				// are dropped.
				if (typeEntry.getType() instanceof ARMethod && ((ARMethod) typeEntry.getType()).isConstructor()) {
					transformerFactory.applyConstructor(stateAfterSuccessor, (ARMethod) typeEntry.getType());
				}

				/*
				 * Remove local values interprocedurally
				 * 	- If the value is not passed to the caller
				 * 	- If the value is a local variable
				 */
				TypeAnalysisState scopedState = ((TypeAnalysisState) stateAfterSuccessor).clone();
				// Remove unshadowed parameters of the parent method
				if (parent instanceof ARMethod) {
					ARMethod pmethod = (ARMethod) parent;
					for (String param : pmethod.getParameters()) {
						// A parameter is removed only when no descendant type resolves that name
						// back to this method.
						if (isUnshadowed(pmethod, param)) {
							scopedState.removeMappings(pmethod, param, scopedState.resolveMapping(pmethod, param));
						}
					}
				}
				// File-level types keep their locals.
				if (parent != null && !(parent instanceof ARFile)) {
					parent.getScope().stream()
							// If its in out-data, it should be saved so we can use that later in the call graph
							.filter(var -> !parent.getOutData().contains(new VariableName(var)))
							// Keep only names that no descendant resolves to the parent
							.filter(var -> isUnshadowed(parent, var))
							// If its not an argument, it is some local value so we don't need it anymore
							.forEach(var -> scopedState.removeMappings(parent, var, scopedState.resolveMapping(parent, var)));
				}

				// Follow the edge to the caller on top of the call stack
				for (ARInvocation callerInvocation : parent.getEntry().getCallers()) {
					// Caller info
					Set<NodeState<Integer, AnalysisState>> sites = solverState.callSites.putIfAbsent(callerInvocation.getId(), new HashSet<>());
					if (sites == null)
						continue;
					NodeState<Integer, AnalysisState> caller = sites.
							stream().
							filter(e -> !callStack.isEmpty() && e.id.equals(callStack.peek().id) && e.state.equals(callStack.peek().state)).
							findFirst().orElse(null);
					if (caller == null)
						continue;

					// Return to our caller
					callStack.pop();
					listener.onStackChange(callStack);

					for (AnalysisNode node_successor : callerInvocation.getSuccessors()) {
						// Re-direct to the caller and propagate those results following the caller result.
						propagateReturn(scopedState, parent.getExit(), callerInvocation, caller, (AbstractRepresentationNode) node_successor);
					}

					// Stop, we don't want to keep adding records
					break;
				}

				// Record the result of the parent's entry for the inbound state.
				ARTypeEntry entry = parent.getEntry();

				// The result is keyed by the entry and the stub's inbound state. Both the key
				// state and the scoped state are projected onto the callable first.
				NodeState<ARTypeEntry, AnalysisState> trackedCallable = new NodeState<>(entry, inState);

				// Get outbound and throughput state
				ARType callable = trackedCallable.id.getType();
				AnalysisState outboundState = solverState.projector.project(callable, trackedCallable.state);
				AnalysisState throughputState = solverState.projector.project(callable, scopedState);

				// Map inbound -> {throughput, outbound}
				solverState.resultIds.put(new NodeState<>(trackedCallable.id, solverState.stateIds.idOf(outboundState)),
						solverState.stateIds.idOf(throughputState));
			} else {
				recordState(stateAfterSuccessor, succState);
				enqueue(succState);
			}
		}
	}

	private void propagateReturn(AnalysisState state, ARTypeExit exitNode, ARInvocation entryNode,
								 NodeState<Integer, AnalysisState> fromRelative, AbstractRepresentationNode succ) {
		// Redirect output values to caller
		// Create successor state for caller
		AnalysisState interState = state.clone();
		NodeState<Integer, AnalysisState> succState = new NodeState<>(succ.getId(), fromRelative.state);
		// The callee's result is joined with the caller's stored state, so the caller's own
		// mappings survive the call.
		interState.join(solverState.computeState(fromRelative, transformerFactory.newState()));
		resolveOutData(exitNode, entryNode, (TypeAnalysisState) interState);

		// Save and queue
		recordState(interState, succState);
		enqueue(succState);
	}

	/**
	 * Returns false as soon as any descendant uses the name and resolves it to startingPoint.
	 */
	private static boolean isUnshadowed(ARType startingPoint, String var) {
		// Collect all ARType descendants
		List<ARType> types = startingPoint.getDescendants().stream().filter(f -> f instanceof ARType).map(d -> (ARType) d).collect(Collectors.toList());

		// If any descendant type uses the variable name and it resolves to the starting-point
		// Then the current name is shadowed
		for (ARType type : types) {
			for (String name : type.getNamesUsedInType()) {
				if (var.equals(name)) {
					ARType mappedName = NameResolver.resolve(type, name);

					if (startingPoint.equals(mappedName)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean isStubResolved(StubNode lastEvent, AnalysisState state) {
		return resolvedStubs.contains(new NodeState<>(lastEvent, state));
	}

	/**
	 * Dispatches an invocation to its possible targets.
	 *
	 * @param state             Type state after the invocation's transformer.
	 * @param invocation        Invocation to prepare for after adding
	 *                          values to the DFG from the caller
	 * @param invState          Worklist entry of the invocation.
	 * @param possibleTargets   Targets of the invocation, sorted by id.
	 */
	private void dispatchTargets(TypeAnalysisState state, ARInvocation invocation, NodeState<Integer, AnalysisState> invState, List<ARType> possibleTargets) {
		AnalysisState state_in = invState.state;

		// The invocation needs to appear in the call graph if it has targets
		possibleTargets.forEach(type -> linkCallee(invocation, type));

		/*
		 * Find the first target that has neither a recorded result nor a recorded entry state.
		 */
		Optional<ARType> opt = Optional.empty();
		// Targets are sorted by id, so the new callee picked is the lowest-id one with neither a
		// result nor an entry state. At most one new callee is dispatched per visit.
		for (ARType candidate : possibleTargets) {
			// Lazy wrappers are not actual potential targets for dispatch
			if (candidate instanceof LazyTypeWrapper)
				continue;
			// Try to apply the method invocation mapping
			TypeAnalysisState mapped = applyCallMappings(state, invocation, candidate);
			// Disallowed candidates are skipped, unless they are constructors whose class wrapper
			// is ready.
			if (!transformerFactory.allows(state, invocation, candidate)) {
				// Constructors are still taken when the lazy wrapper of their class is ready
				boolean ready;
				if (candidate instanceof ARMethod && ((ARMethod) candidate).isConstructor()) {
					ARClass cls = (ARClass) candidate.getParent();
					ready = lazyTypeCache.getOrCreate(cls, invocation).isReady();
				} else {
					ready = false;
				}
				if (!ready)
					continue;
			}
			boolean dispatched = canDispatch(mapped, invocation, candidate);
			NodeState<Integer, AnalysisState> entryState;
			// Imports enter the callee with a fresh state and ignore the caller's mappings, so an
			// imported file is analysed once per fresh state.
			if (invocation instanceof Import) {
				entryState = new NodeState<>(candidate.getAnalysisRoot().getId(), transformerFactory.newState());
			} else {
				entryState = new NodeState<>(candidate.getAnalysisRoot().getId(), mapped);
			}
			if (!dispatched && !solverState.hasState(entryState)) {
				opt = Optional.of(candidate);
				break;
			}
		}

		if (opt.isPresent()) {
			ARType target = opt.get();
			TypeAnalysisState cloned = state.clone();
			// Unwrap bound methods
			ARType call_target = target;
			// Bound methods are unwrapped so the state enters the underlying method's root.
			while (call_target instanceof BoundedMethod)
				call_target = ((BoundedMethod) call_target).getInvoked();
			TypeAnalysisState state_inter = applyCallMappings(cloned, invocation, call_target);

			// Get the invoked types incoming state. This includes the environment after a call occurs.
			NodeState<Integer, AnalysisState> incoming_state = new NodeState<>(call_target.getAnalysisRoot().getId(), state_inter);
			if (invocation instanceof Import) {
				incoming_state = new NodeState<>(call_target.getAnalysisRoot().getId(), transformerFactory.newState());
			}

			// Broadcast call action, notify listeners, enque
			recordState(state_inter, incoming_state);
			enqueue(incoming_state);

			// Flag the stub as being analyzed/interpreted so we can take action when received again in our successor chain
			activeStubs.add(new NodeState<>(invocation.getStubNode(), state_in));
			callStack.push(new NodeState<>(invocation.getId(), state_in));
			listener.onStackChange(callStack);
		} else {
			// Use recorded results of targets that were already dispatched
			boolean dispatched = false;
			// No new callee was found, so the targets that already have recorded results are
			// replayed instead.
			for (ARType target : possibleTargets) {
				boolean allowed = transformerFactory.allows(state, invocation, target);
				boolean hasDualState = allowed && canDispatch(state, invocation, target);
				if (!hasDualState) {
					// A target that is allowed but has no result yet is readied if it is a
					// wrapper. A lazy target becomes the out-data.
					if (allowed && target instanceof LazyTypeWrapper) {
						((LazyTypeWrapper) target).setReady();
					}
					if (target instanceof LazyType) {
						invocation.setOutDataPortsValues(Collections.singleton(target));
					}
					continue;
				}
				dispatched = true;
				TypeAnalysisState state_inter = applyCallMappings(state, invocation, target);
				// Can call type with the applied mappings
				NodeState<ARTypeEntry, AnalysisState> incoming_state = new NodeState<>(target.getEntry(), state_inter);

				TypeAnalysisState result;
				// For imports, the result of the fresh-state run is joined with the mapped state.
				if (invocation instanceof Import) {
					NodeState<ARTypeEntry, AnalysisState> plain_state = new NodeState<>(target.getEntry(), transformerFactory.newState());
					result = (TypeAnalysisState) solverState.loadState(plain_state);
					result.join(incoming_state.state);
				} else {
					result = (TypeAnalysisState) solverState.loadState(incoming_state);
				}

				// Make a clone
				AnalysisState cloned = result.clone();

				// Propagate the result to each successor node
				for (AnalysisNode succ : invocation.getSuccessors()) {
					// The worklist key uses the invocation's inbound state, as recorded when it
					// was dispatched.
					invState = new NodeState<>(invocation.getId(), state_in);
					propagateReturn(cloned, target.getExit(), invocation, invState, (AbstractRepresentationNode) succ);
				}
			}

			// We did not find any invocation targets, so we propagate as-is
			if (!dispatched)
				propagateNodeSuccessors(state, invocation, state_in);
		}
	}

	private boolean canDispatch(TypeAnalysisState map, ARInvocation invocation, ARType target) {
		// Lazy types never count as dispatched.
		if (target instanceof LazyType)
			return false;
		if (invocation instanceof Import) {
			// Check if the function as-is is recorded
			NodeState<?, AnalysisState> invoked = new NodeState<>(target.getEntry(), transformerFactory.newState());
			return solverState.hasResult(invoked);
		} else {
			// Check if the function invoked with the given mapping is recorded
			TypeAnalysisState state_inter = applyCallMappings(map.clone(), invocation, target);
			NodeState<?, AnalysisState> invoked = new NodeState<>(target.getEntry(), state_inter);
			return solverState.hasResult(invoked);
		}
	}

	private void propagateNodeSuccessors(TypeAnalysisState map, AbstractRepresentationNode entryNode, AnalysisState state_in) {
		entryNode.getSuccessors().forEach(succ -> {
			NodeState<Integer, AnalysisState> successor = new NodeState<>(succ.getId(), state_in);
			recordState(map, successor);
			enqueue(successor);
		});
	}

	/**
	 * @param invocation        Invocation to invoke
	 * @param state             Type state after the invocation's transformer.
	 * @param invState          Worklist entry of the invocation.
	 *
	 * @return Possible targets sorted by id, or an empty list if they could not be resolved.
	 */
	private List<ARType> invokePossibleTargets(ARInvocation invocation, AnalysisState state, NodeState<Integer, AnalysisState> invState) {
		try {
			TypeAnalysisState localState = (TypeAnalysisState) state;
			Set<ARType> calleeTargets;
			if (invocation instanceof MethodInvocation) {
				calleeTargets = resolveCalleeTargets((MethodInvocation) invocation);
			} else if (invocation instanceof Import) {
				calleeTargets = resolveImport(invocation, localState, invState);

			} else {
				// Other invocation kinds throw, and the catch below turns any exception into an
				// empty target list.
				throw new UnsupportedOperationException();
			}
			List<ARType> targets = new LinkedList<>(calleeTargets);
			// Sorting by id makes the choice of target in dispatchTargets deterministic.
			targets.sort(Comparator.comparingInt(AnalysisNode::getId));
			return targets;
		} catch (Exception e) {
			logger.accept("missing target in invokePossibleTargets " + e.getMessage() + "  ,Invocation:" + invocation.toCode());
			return new LinkedList<>();
		}
	}

	private Set<ARType> resolveImport(ARInvocation invocation, TypeAnalysisState localState, NodeState<Integer, AnalysisState> state_in) {
		try {
			Import imp = (Import) invocation;
			String importedFilepath = imp.getImportedFilepath();

			// A null, empty or nonexistent path gives no targets.
			if (Strings.isNullOrEmpty(importedFilepath) || !Files.exists(Paths.get(importedFilepath))) {
				return Collections.emptySet();
			}
			// First check if this invocation is to import everything from the given module
			if (imp instanceof ImportAll) {
				ARType type = transformerFactory.typeFor(imp.getImportedFilepath());
				return Collections.singleton(type);
			}

			// Now check whats imported
			if (transformerFactory.importResolver().isLoaded(imp)) {
				ARType type = transformerFactory.typeFor(importedFilepath);
				return Collections.singleton(type);
			} else {
				// Otherwise link and dispatch once the file is loaded
				Consumer<ARType> linkConsumer = type -> this.linkCallee(imp, type);

				// This runs when the lazy file is loaded. It uses the state and worklist entry
				// captured here, and dispatches with a fresh state.
				Consumer<ARType> resolveImportConsumer = type -> {
					if (transformerFactory.importResolver().canResolve(localState, imp)) {
						TypeAnalysisState newState = (TypeAnalysisState) transformerFactory.newState();
						List<ARType> list = Lists.newArrayList(type);

						dispatchTargets(newState, imp, state_in, list);
					}
				};

				// We handle it lazily
				return Collections.singleton(
						new LazyARFile(Paths.get(importedFilepath), transformerFactory, resolveImportConsumer, linkConsumer, imp));
			}
		} catch (ImportParseException x) {
			logger.accept("Can't parse import node " + invocation.toCode());
			return Collections.emptySet();
		}
	}

	private TypeAnalysisState applyCallMappings(TypeAnalysisState state, ARInvocation invocation, ARType target) {
		// Don't remap anything if we're calling an actual file
		if (target instanceof ARFile)
			return state;

		// Apply call mappings
		TypeAnalysisState newState = state.clone();
		if (invocation instanceof MethodInvocation) {
			List<Set<ARType>> dataPortTypes = argumentTypes(invocation);
			Set<ARType> bounding = resolveBoundingTypes((MethodInvocation) invocation, target);
			if (bounding != null && !bounding.isEmpty()) {
				// Prepend the resolved receiver types as the first argument.
				dataPortTypes.add(0, bounding);
			}

			MethodInvocation uInv = (MethodInvocation) invocation;
			// The target must be an ARMethod here, or the cast throws.
			transformerFactory.mappingsFor((ARMethod) target, uInv, dataPortTypes)
					.forEach(mapping -> newState.addMapping(mapping.target, mapping.name, mapping.values));
		}
		return newState;
	}

	private Set<ARType> resolveBoundingTypes(MethodInvocation mi, ARType invokee) {
		// Constructors resolve to their class, instance calls on a member expression to the
		// receiver's types, everything else to the bounding types of the invoked method.
		Set<ARType> possibleTargets;
		if (invokee instanceof ARMethod && ((ARMethod) invokee).isConstructor()) {
			possibleTargets = constructedClass(invokee);
		} else if (isInstanceReceiverCall(mi, invokee)) {
			// The second in-data port supplies the receiver types for instance calls.
			InDataPort self = mi.getInDataPorts().get(1);
			possibleTargets = self.getConnection().getData();
		} else {
			possibleTargets = boundTargets(mi, invokee);
		}
		return possibleTargets;
	}

	/**
	 * The class a constructor belongs to, or an empty set if its parent is not a class.
	 */
	private Set<ARType> constructedClass(ARType invokee) {
		Set<ARType> possibleTargets;
		ARType parent = invokee.getParent();
		if (parent instanceof ARClass) {
			possibleTargets = Collections.singleton(parent);
		} else {
			logger.accept("Error can not fine Class of constructor: ARMethod" + invokee.toCode());
			possibleTargets = Sets.newHashSet();
		}
		return possibleTargets;
	}

	private static boolean isInstanceReceiverCall(MethodInvocation mi, ARType invokee) {
		// True only for non-static class methods that are not already bound and are called through
		// a member expression.
		return invokee instanceof ARMethod && ((ARMethod) invokee).isClassMethod() &&
				mi.getTarget() instanceof MemberExpression &&
				(!(invokee instanceof BoundedMethod) && !((ARMethod) invokee).isStatic());
	}

	/**
	 * Types that may be the bounding object of the given method
	 * when performing the invocation; {@code null} if there are none.
	 */
	private Set<ARType> boundTargets(MethodInvocation invocation, ARType target) {
		if (target instanceof ARMethod) {
			ARMethod invoked = unbound((ARMethod) target);
			// Bounded methods among the callee targets that invoke the desired method.
			Set<BoundedMethod> bound_targets = boundedMethodsInvoking(invocation, invoked);
			// && binds tighter than ||: this proceeds when bindings were found or when the method
			// is an instance method.
			if (!bound_targets.isEmpty() || invoked != null && invoked.isInstanceMethod()) {
				Set<ARType> boundings = bound_targets.stream().map(BoundedMethod::getBounding).collect(Collectors.toSet());
				if (invoked == null || !invoked.isInstanceMethod()) {
					return boundings;
				} else {
					// Is an instance method, include the unbound as an additional binding type
					boundings.add(invoked.getParent());
					return boundings;
				}
			}
		}
		// null means no bindings were found. applyCallMappings then prepends nothing.
		return null;
	}

	/**
	 * Given an invocation and some method, this returns the bounded-methods
	 * among the invocation's callee targets that invoke the method.
	 */
	private Set<BoundedMethod> boundedMethodsInvoking(MethodInvocation mi, ARMethod invoked) {
		return resolveCalleeTargets(mi).stream().filter(f -> f instanceof BoundedMethod).map(f -> (BoundedMethod) f)
				.filter(m -> m.getInvoked().equals(invoked)).collect(Collectors.toSet());
	}

	/**
	 * Given an ARMethod we will strip off the binding information and just produce the bare-function.
	 */
	private static ARMethod unbound(ARMethod method) {
		// Only one level of binding is removed.
		return method instanceof BoundedMethod ? ((BoundedMethod) method).getInvoked() : method;
	}
}
