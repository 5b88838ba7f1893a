/*
 * Template for application analyzers: analyze() drives the abstract hooks in a fixed order and
 * builds one GlobalAnalysisResult. State is passed through fields. lastElements lets a repeat call
 * with unchanged server elements return an empty report. traceMap from analyzeApp yields the entry
 * points. registered, filled through registerElement, lists the vulnerabilities and their target
 * methods. One call-graph job runs for each vulnerability and entry point, then a reflection pass
 * runs for each vulnerability still untraced. cleanup() always runs afterwards and removes the
 * work folder, the app folder and the extracted application.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.server.ServerSender;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Base of the application analyzers. A host calls {@link #analyze}, which runs the hooks in this
 * order: prepareScan, isNothingNew, extractApp, adjustEuaMode, analyzeApp, resolveElements,
 * buildCallGraphFor (per vulnerability and entry point), buildReflectionResult (for the
 * vulnerabilities still without a trace), runReflectionAnalysis, markOverriddenMethods, cleanup.
 */
public abstract class AbstractAnalyzer {
    protected final AnalyzerConfig config;
    protected final AnalysisLogger logger = new AnalysisLogger();
    protected final StatusUpdater statusUpdater = new StatusUpdater();
    protected final ProgressReporter progressReporter = new ProgressReporter(logger);
    /** Roots of the application's own code. */
    protected final Set<String> supportedPaths = new HashSet<>();
    /**
     * The default accepts every class, so callFilterTraces drops nothing until a subclass replaces
     * this field.
     */
    protected CallFilter callFilter = new AcceptAllCallFilter();
    /**
     * The default rejects every reflective target.
     */
    protected ReflectionFilter reflectionFilter = (javaPath, classpath, targetClass) -> false;
    /**
     * The supplier reads reflectionFilter each time it is called, so a filter a subclass assigns
     * later is still the one the settings see.
     */
    protected final ReflectionSettings reflectionSettings = new ReflectionSettings(this::matchesCall, () -> reflectionFilter);
    protected AnalysisContext analysisContext = new AnalysisContext();
    /**
     * Replaced by the traceMap of analyzeApp's result; getEntryPoints reads it, so it must be set
     * before the entry points are taken.
     */
    protected Map<EntryKey, Set<String>> traceMap = new HashMap<>();
    private final VulnerabilityAnalysisResult result = new VulnerabilityAnalysisResult();
    /**
     * Insertion order fixes the order in which vulnerabilities are scanned and the scanned index
     * each one receives.
     */
    private final Map<AnalysisLibVulnerability, List<VulnerableElement>> registered = new LinkedHashMap<>();
    /**
     * The previous server answer, compared with the new one by isNothingNew; it is null on the
     * first call.
     */
    private AnalysisVulnerabilityElements lastElements;
    /**
     * Set by extractApp and deleted by cleanup; it stays null if analyze returns or fails before
     * extraction.
     */
    private Path extracted;

    protected AbstractAnalyzer(AnalyzerConfig config) {
        this.config = config;
    }

    /** Analyzes config.appPath against the vulnerable elements the server names for the dependencies. */
    public GlobalAnalysisResult analyze(Collection<DependencyInfo> dependencies, ServerSender<AnalysisVulnerabilityElements> serverSender) throws Exception {
        GlobalAnalysisResult report = new GlobalAnalysisResult();
        try {
            ScanResult scan = prepareScan(serverSender, dependencies);
            // An early return still passes through the finally block, so cleanup runs even when
            // nothing is analyzed.
            if (isNothingNew(lastElements, scan.elements)) {
                return report;
            }
            lastElements = scan.elements;
            Map<Path, String> configs = new HashMap<>();
            // extractApp fills configs with the reflection config files it finds, and analyzeApp
            // receives the same map.
            extracted = extractApp(config.appPath, configs, (archive, dir) -> logger.log("Extracted " + archive));
            adjustEuaMode();
            DependencyResult df = analyzeApp(scan, extracted.toString(), new File(getWorkDir()), analysisContext, configs);
            traceMap = df.traceMap;
            // registered is filled only through registerElement. If resolveElements registers
            // nothing, both loops below do nothing and only runReflectionAnalysis can add to the
            // report.
            resolveElements(scan.elements, Paths.get(getWorkDir()), df);

            List<EntryPoint> entries = getEntryPoints(getWorkDir());
            // One worker thread when the analyzer doesn't support parallel work, and a
            // work-stealing pool otherwise.
            ExecutorService pool = supportsParallel() ? Executors.newWorkStealingPool() : Executors.newSingleThreadExecutor();
            List<Future<AnalysisResultPair<GlobalAnalysisResult, Boolean>>> futures = new ArrayList<>();
            int index = 0;
            for (AnalysisLibVulnerability vuln : registered.keySet()) {
                // A per-iteration copy, because the lambda can't capture the changing index. With
                // 2 vulnerabilities and 3 entry points, 6 jobs are submitted with scanned values
                // 0,0,0,1,1,1 and numLibsToScan 2.
                int scanned = index++;
                entries.forEach(entry -> futures.add(pool.submit(() -> buildCallGraphFor(vuln, registered.size(), scanned, entry))));
            }
            shutdownExecutor(pool, "call graph");
            // Results are merged in submission order. Future.get blocks until its job ends, and a
            // job's exception surfaces here as an ExecutionException that aborts analyze after
            // cleanup.
            for (Future<AnalysisResultPair<GlobalAnalysisResult, Boolean>> future : futures) {
                // Only results flagged true in the pair's second value reach the report.
                if (future.get().second) {
                    report.append(future.get().first.getSha1ToVulnerableElements());
                }
            }

            // Second chance on the application's own classes, with the reflective edges still shut.
            for (AnalysisLibVulnerability vuln : registered.keySet()) {
                // Compares vulnerability ids across every library in the report, not only the
                // entries under vuln's sha1.
                boolean traced = report.getSha1ToVulnerableElements().values().stream().flatMap(List::stream)
                        .flatMap(element -> element.getVulnerableTraces().stream())
                        .anyMatch(trace -> trace.getVulnerability().equals(vuln.getVulnerability()));
                if (!traced) {
                    // A fresh map holding only this vulnerability's sha1 and id, plus an empty
                    // trace-count map, for each untraced vulnerability.
                    Set<CallTrace> found = buildReflectionResult(Map.of(vuln.getSha1(), Set.of(vuln.getVulnerability())), new HashMap<>())
                            .findTraces(entries, getTargetElements(vuln), getWorkDir() + File.separator, analysisContext, reflectionSettings);
                    if (!found.isEmpty()) {
                        appendTrace(report, vuln, new VulnerabilityTraces(vuln, new ArrayList<>(found)));
                    }
                }
            }
            // Runs after both trace passes, on the report they built.
            runReflectionAnalysis(dependencies, Paths.get(getWorkDir()), scan.elements, report);
            markOverriddenMethods(report);
        } finally {
            // Runs on success, early return or exception alike.
            cleanup();
        }
        return report;
    }

    public abstract int getPriority();

    protected abstract String getSupportedType();

    public abstract boolean isScannable(File filePath);

    public abstract boolean isArchive(File filePath);

    public abstract boolean supportsParallel();

    protected abstract List<String> systemPaths(DependencyInfo dependencyInfo);

    protected abstract boolean isNotBuildFile(String suffix);

    protected abstract boolean isIncluded(String system, DependencyInfo dep, boolean reflectionEnabled);

    protected abstract boolean isNothingNew(AnalysisVulnerabilityElements before, AnalysisVulnerabilityElements now);

    public abstract Path extractApp(String appPath, Map<Path, String> reflectionConfigFiles, ExtractionListener extractionListener);

    protected abstract void adjustEuaMode();

    public abstract DependencyResult analyzeApp(ScanResult scanResult, String appPath, File targetDir, AnalysisContext context, Map<Path, String> reflectionConfigFiles);

    public abstract Map<EntryKey, Set<String>> findEntries(AnalysisContext context, String appPath, Map<Path, String> reflectionConfigFiles);

    public abstract void resolveElements(AnalysisVulnerabilityElements elementsToVulnDependencies, Path appPath, DependencyResult df);

    protected abstract boolean matchesSuffix(EntryKey entryKey, String className);

    /**
     * numLibsScanned receives the int index from analyze, widened to float.
     */
    protected abstract AnalysisResultPair<GlobalAnalysisResult, Boolean> buildCallGraphFor(AnalysisLibVulnerability element, int numLibsToScan, float numLibsScanned, EntryPoint entrypoint);

    protected abstract void shutdownExecutor(ExecutorService pool, String stage);

    protected abstract ReflectionTraces buildReflectionResult(Map<String, Set<String>> sha1VulnMap, Map<String, Integer> traceCntMap);

    protected abstract void runReflectionAnalysis(Collection<DependencyInfo> projectDependencies, Path appPath, AnalysisVulnerabilityElements affectedLibs, GlobalAnalysisResult snykLibReport);

    protected abstract void markOverriddenMethods(GlobalAnalysisResult elementVulnerabilities);

    protected abstract boolean matchesCall(MethodRef target, CallSite site);

    public VulnerabilityAnalysisResult getResult() {
        return result;
    }

    protected boolean isDebugMode() {
        return config.debug;
    }

    protected boolean isIncludedFile(File file) {
        return file.isFile();
    }

    /** The folder the dependency jars are copied into. */
    protected String resolveAppName(Collection<DependencyInfo> dependencies) {
        // The argument is ignored, and the folder is always dotDir/app; that is why cleanup can
        // pass an empty list.
        return config.dotDir + File.separator + "app";
    }

    protected String getWorkDir() {
        return config.dotDir + File.separator + "work";
    }

    protected void registerElement(AnalysisLibVulnerability vulnerability, VulnerableElement element) {
        // Duplicates are kept in the list; getTargetElements later collapses them into a set.
        registered.computeIfAbsent(vulnerability, k -> new ArrayList<>()).add(element);
    }

    protected Set<MethodRef> getTargetElements(AnalysisLibVulnerability vulnerability) {
        // A vulnerability with no registered elements yields an empty set.
        return registered.getOrDefault(vulnerability, List.of()).stream().map(e -> MethodRef.of(e.getElement())).collect(Collectors.toSet());
    }

    /** The traced classes of every entry kind, where they pass matchesSuffix. */
    protected List<EntryPoint> getEntryPoints(String appPath) {
        // A class passes when matchesSuffix accepts it under any of its keys. A class traced under
        // two keys still yields one EntryPoint because of distinct().
        return traceMap.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().filter(name -> matchesSuffix(entry.getKey(), name)))
                .distinct().map(EntryPoint::new).collect(Collectors.toList());
    }

    /** Drops the traces whose first class the call filter rejects. */
    protected void callFilterTraces(Collection<CallTrace> traces) {
        // Only the class of each trace's first call decides whether the trace stays.
        traces.removeIf(trace -> !callFilter.accept(trace.calls.get(0).className));
    }

    protected void appendTrace(GlobalAnalysisResult report, AnalysisLibVulnerability vulnerability, VulnerabilityTraces traces) {
        // Groups the traces by element in first-seen order, so each element appears once with all
        // its traces, under the vulnerability's sha1.
        Map<String, List<AnalysisVulnerabilityTrace>> byElement = new LinkedHashMap<>();
        traces.traces.forEach(t -> byElement.computeIfAbsent(t.element, k -> new ArrayList<>()).add(t.toTrace(vulnerability.getVulnerability())));
        List<AnalysisVulnerableElement> elements = new ArrayList<>();
        byElement.forEach((element, list) -> elements.add(new AnalysisVulnerableElement(element, list)));
        report.append(Map.of(vulnerability.getSha1(), elements));
    }

    protected void cleanupDir(File dir) throws IOException {
        // Empties the folder but keeps it; a missing folder is left alone.
        if (dir.exists()) {
            FileUtils.cleanDirectory(dir);
        }
    }

    protected void collectResults(File dir) throws IOException {
        // Canonical paths resolve ".." and links, so isSupportedPath compares normalized roots.
        supportedPaths.add(dir.getCanonicalPath());
    }

    protected void removeCallGraph(CallGraph<?> callGraph) {
        // Removes the graph's entry from RECORDED and deletes its file. A graph recorded with
        // debug off has no entry, and deleteQuietly ignores the resulting null.
        FileUtils.deleteQuietly(AnalysisUtils.RECORDED.remove(callGraph));
    }

    protected boolean isSupportedPath(String path) {
        return PathUtils.isUnder(path, supportedPaths);
    }

    /** Asks the server, keeps the dependencies to scan and copies them into the app folder. */
    @SneakyThrows
    protected ScanResult prepareScan(ServerSender<AnalysisVulnerabilityElements> reportSender, Collection<DependencyInfo> projectDependencies) {
        // The server is asked once per analyze, before anything is extracted.
        AnalysisVulnerabilityElements elements = reportSender.send(projectDependencies);
        Collection<DependencyInfo> kept = copyZipDependencies(elements, projectDependencies, "java");
        File appFolder = new File(resolveAppName(kept));
        appFolder.mkdirs();
        new File(getWorkDir()).mkdirs();
        for (DependencyInfo dependency : kept) {
            for (String path : systemPaths(dependency)) {
                FileUtils.copyFileToDirectory(new File(path), appFolder);
            }
        }
        return new ScanResult(kept, elements);
    }

    public Collection<DependencyInfo> copyZipDependencies(AnalysisVulnerabilityElements elementsToVulnDependencies, Collection<DependencyInfo> scopeDependencies, String language) {
        // True when the configured mode's level is at least that of ReflectionAnalysis.
        boolean reflection = config.hasMode(EuaMode.ReflectionAnalysis);
        return scopeDependencies.stream().filter(dep -> shouldInclude(elementsToVulnDependencies, dep.getSystemPath(), dep, reflection))
                .collect(Collectors.toList());
    }

    protected boolean shouldInclude(AnalysisVulnerabilityElements elementsToVulnDependencies, String identity, DependencyInfo dep, boolean reflectionEnabled) {
        // Build files are rejected before isIncluded is consulted, because && short-circuits.
        return isNotBuildFile(PathUtils.getExtension(identity)) && isIncluded(identity, dep, reflectionEnabled);
    }

    protected void cleanup() {
        // deleteQuietly ignores folders that were never created, so cleanup works after a failure
        // at any step.
        FileUtils.deleteQuietly(new File(getWorkDir()));
        FileUtils.deleteQuietly(new File(resolveAppName(List.of())));
        if (extracted != null) {
            FileUtils.deleteQuietly(extracted.toFile());
        }
    }
}
