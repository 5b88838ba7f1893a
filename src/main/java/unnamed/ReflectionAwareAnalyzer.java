/*
 * Analyzes jar, war, ear and zip applications. It extracts the app, resolves vulnerable elements
 * into a scope file and call filter, builds a call graph per entry class, and can run an extra
 * reflection pass for vulnerabilities that still lack traces. Fields carry state between calls.
 * prepareScan sets appDir, which the class-path lookups in adjustEuaMode and resolveElements and
 * the step run in analyzeApp use. resolveElements sets the call filter, reflection analyzer, class
 * names and vulnerable elements that buildReflectionResult, runReflectionAnalysis and
 * markOverriddenMethods read later. extractApp chooses the extractor that the reflection pass runs
 * again.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.Opcodes;
import org.whitesource.agent.api.model.DependencyInfo;
import org.whitesource.agent.via.api.VulnerabilityAnalysisResult;

import whitesource.analysis.server.ServerSender;
import whitesource.analysis.utils.MessageCode;
import whitesource.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import whitesource.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import whitesource.via.api.vulnerability.mapping.VulnerableElement;
import whitesource.via.api.vulnerability.update.AnalysisCodeInvocation;
import whitesource.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import whitesource.via.api.vulnerability.update.AnalysisVulnerableElement;
import whitesource.via.api.vulnerability.update.GlobalAnalysisResult;

public class ReflectionAwareAnalyzer extends AbstractAnalyzer {
    /**
     * Application name taken from the scan's dependencies in prepareScan; it is passed to
     * PathUtils for class-path and class-name lookups and to the element resolver.
     */
    private String appDir;

    private AnalysisHelper analysisHelper;

    /**
     * Set by extractApp to an EAR or general archive extractor; extractForReflection calls it
     * again, so extractApp is expected to have run first.
     */
    private AppExtractor appExtractor;
    /**
     * Rebuilt by initReflectionAnalyzer from the current call filter and mode, both in
     * resolveElements and at the start of runReflectionAnalysis.
     */
    private ReflectionAnalysis reflectionAnalyzer;
    /**
     * One builder serves every call; buildTypeCallGraph replaces its target matcher before each
     * build.
     */
    private final TypeCallGraphBuilder callGraphBuilder;
    /**
     * Application class names under appDir, filled by resolveElements and passed to every
     * ReflectionTraces the analyzer creates.
     */
    private Set<String> reflectionClassNames;
    /**
     * Filled from the element collector in resolveElements; markOverriddenMethods streams over it,
     * so it relies on that call having run.
     */
    private Set<VulnerableElement> vulnerableElements;

    @SneakyThrows
    public ReflectionAwareAnalyzer(AnalyzerConfig config) {
        super(config);
        // The helper's first flag is true when the configured mode's level is at least
        // ReflectionAnalysis's level, so modes are compared by level here, not by identity.
        analysisHelper = new AnalysisHelper(this.config.euaMode.level >= EuaMode.ReflectionAnalysis.level, isDebugMode(), supportedPaths);
        this.callGraphBuilder = new TypeCallGraphBuilder();
        reflectionClassNames = new HashSet<>();
        // Any dependency config other than a DependencyConfig fails construction with an
        // AnalysisException, thrown unchecked through @SneakyThrows.
        if (!(config.getDependencyConfig() instanceof DependencyConfig)) {
            throw new AnalysisException("Given configuration is of wrong type");
        }
    }

    @Override
    protected final List<String> systemPaths(DependencyInfo dependencyInfo) {
        // Each dependency yields exactly one path, its system path.
        return Collections.singletonList(dependencyInfo.getSystemPath());
    }

    @Override
    protected final String getSupportedType() {
        return "jar/war";
    }

    /**
     * The scope file sits in the dot directory; resolveElements writes it, and class-hierarchy
     * loading and deep call graphs read it.
     */
    private String getScopeFilePath() {
        return config.dotDir + File.separator + "scopeFileAll";
    }

    @Override
    public final boolean isArchive(File filePath) {
        String name = filePath.getName();
        // Only included files with an archive suffix are opened; endsWith is case sensitive, so a
        // file named APP.JAR is not treated as an archive.
        if (isIncludedFile(filePath) && (name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear") || name.endsWith(".zip"))) {
            return isValidZip(filePath);
        }
        return false;
    }

    private boolean isValidZip(File filePath) {
        // Opening the file as a ZipFile is the validity test; the handle is closed right away, and
        // any IOException counts as invalid.
        try (ZipFile zipFile = new ZipFile(filePath)) {
            return true;
        } catch (IOException e) {
            logger.error("Invalid zip file " + filePath);
            return false;
        }
    }


    @Override
    protected final boolean isNotBuildFile(String suffix) {
        // Any suffix other than exactly pom or xml counts as not a build file.
        return !"pom".equals(suffix) && !"xml".equals(suffix);
    }

    @Override
    public final boolean isScannable(File filePath) {
        String name = filePath.getName();
        // Directories and .tar or .tar.gz names pass without a zip check, and a .zip name passes
        // here even when isArchive rejects it, for example when the file is excluded.
        return isArchive(filePath) || filePath.isDirectory() || name.endsWith(".zip") || name.endsWith(".tar") || name.endsWith(".tar.gz");
    }

    @Override
    protected final void adjustEuaMode() {
        EuaMode euaMode = config.euaMode;
        Collection<String> jarClassPath = PathUtils.getClassPath(appDir);
        // The app itself is checked alongside its class-path jars.
        jarClassPath.add(config.appPath);
        //-----------------Adjust euaMode if necessary----------------------------
        for (String jarPath : jarClassPath) {
            Integer jarClassFileVersion;
            try {
                // A jar whose version can't be computed is logged and skipped, so it never changes
                // the mode.
                jarClassFileVersion = ClassVersionChecker.getMaxClassVersion(Paths.get(jarPath));
            } catch (Exception e) {
                logger.log(String.format("Error calculating max class file version for jarPath %s", jarPath));
                continue;
            }
            // Only DeepAnalysis is downgraded, and only for class files at version V12 or newer; a
            // null version never triggers it.
            boolean badClassFileVersion =
                    EuaMode.DeepAnalysis.equals(euaMode) && jarClassFileVersion != null && jarClassFileVersion >= Opcodes.V12;
            if (badClassFileVersion) {
                logger.log(MessageCode.EUA600, "", String.format("Max class file version %s of Dependency %s is not supported by euaMode %s.  Adjusting euaMode to %s",
                        jarClassFileVersion, jarPath, euaMode, EuaMode.RoughAnalysis));
                // The first jar that is too new switches the config to RoughAnalysis and ends the
                // loop, since later jars could not change the outcome.
                config.euaMode = EuaMode.RoughAnalysis;
                break;
            }
        }
    }

    @SneakyThrows
    @Override
    public final void resolveElements(AnalysisVulnerabilityElements elementsToVulnDependencies, Path appPath, DependencyResult df) {
        logger.log("Start element resolution");
        ElementCollector elementCollector = new ElementResolver(
                config.dotDir, getResult(), statusUpdater, appDir);
        String canonicalAppPath;
        try {
            // The canonical path is used for both the scope file and the collector; an IOException
            // here aborts resolution as an AnalysisException.
            canonicalAppPath = appPath.toFile().getCanonicalPath();
        } catch (IOException e) {
            throw new AnalysisException("Error getting path: " + appPath, e);
        }
        Set<String> jarClassPath = PathUtils.getClassPath(appDir);
        // The scope file has to be written before loadClassHierarchy below reads it.
        AnalysisUtils.writeScopeFile(appDir, canonicalAppPath, getScopeFilePath(), jarClassPath);

        elementCollector.collect(canonicalAppPath, elementsToVulnDependencies);

        // Each vulnerability's resolved elements are registered against it one by one.
        for (Map.Entry<AnalysisLibVulnerability, List<VulnerableElement>> vulnCount : elementCollector.elementsByVulnerability.entrySet()) {
            AnalysisLibVulnerability currVuln = vulnCount.getKey();
            vulnCount.getValue().forEach(vulnerableElement -> registerElement(currVuln, vulnerableElement));
        }
        vulnerableElements = elementCollector.getVulnerableElements();

        CallFilter callFilter;
        // Without filtering, or in a mode other than JavaTypeAnalysis or DeepAnalysis, every call
        // is accepted; JavaTypeAnalysis is tested first, so it wins if both modes report true.
        if (config.isFilteringEnabled()) {
            // The hierarchy is loaded from the scope file before either filter reads
            // analysisHelper.supported.
            analysisHelper.loadClassHierarchy(getScopeFilePath());
            if (config.hasMode(EuaMode.JavaTypeAnalysis)) {
                callFilter = new PredicateCallFilter(className -> EntryPoints.isSupported(className, analysisHelper.supported));
            } else if (config.hasMode(EuaMode.DeepAnalysis)) {
                callFilter = new ClassFilter(analysisHelper.supported, PathUtils::toClassName);
            } else {
                callFilter = new AcceptAllCallFilter();
            }
        } else {
            callFilter = new AcceptAllCallFilter();
        }
        // The filter is stored before initReflectionAnalyzer, which reads it; in the reverse order
        // the analyzer would get the previous filter.
        this.callFilter = callFilter;
        initReflectionAnalyzer();
        reflectionClassNames = PathUtils.getClassNames(appDir);
    }

    private void initReflectionAnalyzer() {
        reflectionAnalyzer = new ReflectionAnalysis(callFilter, config.euaMode);
    }

    @Override
    protected final ReflectionTraces buildReflectionResult(Map<String, Set<String>> sha1VulnMap, Map<String, Integer> traceCntMap) {
        // sha1VulnMap is not used; traces come from the trace counts and the app's class names.
        return reflectionAnalyzer.createTraces(traceCntMap, reflectionClassNames);
    }

    @Override
    protected final boolean matchesSuffix(EntryKey entryKey, String className) {
        // The match is a plain suffix test; for example, suffix Servlet matches com.app.MyServlet.
        return className.endsWith(entryKey.suffix);
    }

    @Override
    protected final ScanResult prepareScan(ServerSender<AnalysisVulnerabilityElements> reportSender, Collection<DependencyInfo> projectDependencies) {
        ScanResult scanResult = super.prepareScan(reportSender, projectDependencies);
        // appDir is derived after the base preparation, and every later class-path lookup depends
        // on it.
        appDir = resolveAppName(scanResult.dependencies);
        return scanResult;
    }

    /**
     * Returns true when extraction failed, not when it succeeded.
     */
    private boolean extractForReflection(String orgArtifactId) {
        boolean extractFailed;
        // The class hierarchy is built up front; createClassHierarchy returns null on failure, and
        // that null is passed on as is.
        AppExtraction extraction = new AppExtraction(orgArtifactId, new File(getWorkDir()), createClassHierarchy(), analysisContext, config);
        try {
            config.prepare();
            // Runs the extractor chosen in extractApp again, this time with no reflection config
            // files.
            appExtractor.extract(Collections.emptyMap());
            analysisContext.workDir = getWorkDir();
            extractFailed = extraction.run();
            //While running real extraction we had made such entries; rather than calling real extraction
            //filter entries made previously
            Set<String> reflectionPathList = extraction.reflectionPaths;
            Map<String, Set<String>> reflectionEntryMap = extraction.reflectionEntries;
            // A target passes only when its java path was recorded, its class path has an entry,
            // and that entry holds the target class; a class path missing from reflectionEntries
            // is rejected outright.
            reflectionFilter = (javaPath, classpath, targetClass) -> reflectionPathList.contains(javaPath)
                    && reflectionEntryMap.containsKey(classpath) && reflectionEntryMap.get(classpath).contains(targetClass);
        } catch (IOException | AnalysisException e) {
            // IO or analysis errors count as a failed extraction instead of propagating.
            extractFailed = true;
            logger.error("Failed to extract application for reflection analysis : ", e);
        }
        return extractFailed;
    }

    private ClassHierarchy createClassHierarchy() {
        // Declared outside the try so a class path that loaded can still be closed if name
        // resolution then fails.
        ClassPathData classPath = null;
        try {
            classPath = ClassPathLoader.load(getScopeFilePath(), null, ReflectionAwareAnalyzer.class.getClassLoader());
            logger.log("Creating class hierarchy... ");
            return NameResolver.resolve(classPath);
        } catch (IOException | AnalysisException e) {
            AnalysisUtils.closeQuietly(classPath);
            logger.error("Failed to create class hierarchy: ", e);
        }
        // Null tells the caller that the hierarchy could not be built.
        return null;
    }

    @Override
    protected final void runReflectionAnalysis(Collection<DependencyInfo> projectDependencies, Path appPath, AnalysisVulnerabilityElements affectedLibs, GlobalAnalysisResult snykLibReport) {
        // Runs only when the mode is exactly ReflectionAnalysis, unlike the level comparison in
        // the constructor.
        if (!config.euaMode.equals(EuaMode.ReflectionAnalysis)) {
            return;
        }
        String orgArtifactId = resolveAppName(projectDependencies);
        logger.log("start reflection analysis");
        // Rebuilt so the analyzer uses the current call filter and mode.
        initReflectionAnalyzer();
        boolean extractionFailed = extractForReflection(orgArtifactId);
        // Vulnerabilities with any non-SUCCESS status in the result are excluded below.
        Set<String> unresolvedVulns = getResult().getSha1ToCveToStatus().values().stream().flatMap(entries -> entries.entrySet().stream())
                .filter(cveStatus ->
                        !cveStatus.getValue().equals(VulnerabilityAnalysisResult.Status.SUCCESS)
                ).map(Map.Entry::getKey).collect(Collectors.toSet());
        // Vulnerabilities that already have at least one trace in the library report are excluded
        // as well.
        Set<String> allSnkVulns = snykLibReport.getSha1ToVulnerableElements().values().stream().flatMap(Collection::stream)
                .map(AnalysisVulnerableElement::getVulnerableTraces)
                .filter(vulnerabilityTraces ->
                        !vulnerabilityTraces.isEmpty()
                ).flatMap(Collection::stream).map(AnalysisVulnerabilityTrace::getVulnerability).collect(Collectors.toSet());
        // Only affected vulnerabilities in neither set are analyzed; for example, affected
        // {A,B,C}, unresolved {B} and traced {C} leave {A}.
        Sets.SetView<String> vulnsForReflectionAnalysis = Sets.difference(affectedLibs.getSha1ToElements().values().stream()
                .flatMap(Collection::stream).map(AnalysisLibVulnerability::getVulnerability).collect(Collectors.toSet()),
                Sets.union(unresolvedVulns, allSnkVulns));
        for (Collection<AnalysisLibVulnerability> snkVulns : affectedLibs.getSha1ToElements().values()) {
            for (AnalysisLibVulnerability snkVuln : snkVulns) {
                // A failed extraction marks each analyzed vulnerability as not runnable, though
                // traces found anyway still win.
                boolean couldNotRunAnalysis = extractionFailed;
                String vulnName = snkVuln.getVulnerability();
                // Skipped vulnerabilities get no status change and no error.
                if (!vulnsForReflectionAnalysis.contains(vulnName)) {
                    continue; //Don't report errors
                }
                // Each vulnerability gets its own ReflectionTraces built from an empty count map;
                // its traces reach the shared state only when some are found.
                ReflectionTraces snkReflectionTraces = reflectionAnalyzer.createTraces(new HashMap<>(), reflectionClassNames);
                //We need an empty instance in case the next step fails to run.
                Set<CallTrace> newReflectionTraces = new HashSet<>();
                try {
                    // A new analysis context replaces the shared field for each search.
                    analysisContext = new AnalysisContext();
                    newReflectionTraces = snkReflectionTraces.findTraces(getEntryPoints(appPath.toString()),
                            getTargetElements(snkVuln), getWorkDir() + File.separator, analysisContext, reflectionSettings);
                } catch (Exception e) {
                    logger.error("Error in setting reflection based traces for " + vulnName, e);
                    couldNotRunAnalysis = true;
                }
                // No traces after a failed extraction or search marks the vulnerability FAILURE;
                // no traces after a clean run leaves its status unchanged.
                if (newReflectionTraces.isEmpty()) {
                    if (couldNotRunAnalysis) {
                        logger.error(MessageCode.EUA530, "", snkVuln.getSha1() + ":" + snkVuln.getVulnerability());
                        StatusUpdater.updateStatus(snkVuln.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE,
                                snkVuln.getVulnerability(), getResult());
                    }
                } else {
                    // Found traces pass through the call filter, join the shared trace map, and
                    // are appended to the library report under this vulnerability.
                    callFilterTraces(snkReflectionTraces.getCallTraces());
                    traceMap.putAll(snkReflectionTraces.getTraceMap());
                    appendTrace(snykLibReport, snkVuln, new VulnerabilityTraces(snkVuln, Lists.newArrayList(newReflectionTraces)));
                }
            }
        }
        logger.log("end reflection analysis");
    }

    @Override
    public final int getPriority() {
        return 5;
    }

    @Override
    public final boolean supportsParallel() {
        // Reports that parallel runs are unsupported; per-call state such as the builder's matcher
        // and analysisContext lives in fields.
        return false;
    }

    @SneakyThrows
    @Override
    public final DependencyResult analyzeApp(ScanResult scanResult, String appPath, File targetDir, AnalysisContext context, Map<Path, String> reflectionConfigFiles) {
        // Cleanup runs before the existence check below.
        cleanupDir(targetDir);
        CallGraphRunner runner = new CallGraphRunner(config.getRunnerSettings());
        if (!targetDir.exists()) {
            throw new AnalysisException("Given dotDir doesn't exist [" + targetDir + "]");
        }
        File appFile = FileResolver.resolve(appPath);
        if (!appFile.exists()) {
            String msg = "File doesn't exist:" + appFile.getCanonicalPath();
            CallGraphRunner.logger.log(MessageCode.EUA140 + ": " + msg);
            throw new AnalysisException(msg);
        }
        String canonicalAppPath = appFile.getCanonicalPath();
        // Each step runs once, and once more in extended mode when the settings allow it
        List<Step> steps = new ArrayList<>();
        boolean extended = new SettingsInspector(runner.settings).isExtended();
        // Steps run as class files, resources, then jars, each extended variant right after its
        // plain one; extended settings give six steps, otherwise three.
        steps.add(new ClassFileStep(runner.settings, targetDir, false));
        if (extended) {
            steps.add(new ClassFileStep(runner.settings, targetDir, true));
        }
        steps.add(new ResourceStep(runner.settings, targetDir, false));
        if (extended) {
            steps.add(new ResourceStep(runner.settings, targetDir, true));
        }
        steps.add(new JarStep(runner.settings, targetDir, false));
        if (extended) {
            steps.add(new JarStep(runner.settings, targetDir, true));
        }
        new StepRunner(steps).run(canonicalAppPath, appDir);
        // Results are collected only after every step, and entries are searched in the work dir,
        // which is passed as findEntries' appPath.
        collectResults(targetDir);
        return new DependencyResult(findEntries(context, getWorkDir(), reflectionConfigFiles));
    }

    @Override
    protected final boolean isNothingNew(AnalysisVulnerabilityElements before, AnalysisVulnerabilityElements now) {
        // Only the new elements matter; the previous set is ignored, so any empty result means
        // nothing new.
        return now.isEmpty();
    }

    @Override
    public final Map<EntryKey, Set<String>> findEntries(AnalysisContext context, String appPath, Map<Path, String> reflectionConfigFiles) {
        EntryFinder entryFinder = new EntryFinder();
        return entryFinder.find(appPath, context, reflectionConfigFiles);
    }

    @Override
    protected final AnalysisResultPair<GlobalAnalysisResult, Boolean> buildCallGraphFor(AnalysisLibVulnerability element, int numLibsToScan, float numLibsScanned, EntryPoint entrypoint) {
        GlobalAnalysisResult analysisResult = new GlobalAnalysisResult();
        // The float numerator keeps the division fractional, so 3 of 8 libraries gives 37.5; with
        // numLibsToScan 0 the value becomes infinite or NaN rather than throwing.
        double progress = numLibsScanned / numLibsToScan * 100.0;
        progressReporter.report(progress, 5);

        String entryClass = entrypoint.getClassName();
        logger.log("try to build callGraph for entryClass: " + entryClass);
        boolean isAffected = false;

        CallGraph callGraph;
        // DeepAnalysis builds from the scope file; other modes build the type-based graph and wrap
        // it as a CallGraph.
        if (config.hasMode(EuaMode.DeepAnalysis)) {
            callGraph = analysisHelper.buildCallGraph(entryClass, new File(getScopeFilePath()));
        } else {
            TypeCallGraph cg = buildTypeCallGraph(entryClass, element);
            callGraph = new TypeCallGraphAdapter(cg, cg);
        }

        // A null graph leaves the result empty and unaffected.
        if (callGraph != null) {
            AnalysisUtils.recordCallGraph(element, entryClass, callGraph, config);
            // Traces are filtered against the shared traceMap.
            TraceFilter filtering = new TraceFilter(traceMap);
            Map<String, List<AnalysisVulnerableElement>> result = filtering.filter(callGraph, element).getSha1ToVulnerableElements();
            analysisResult.append(result);

            // Affected means at least one element has a non-empty trace list.
            isAffected = result.values().stream().flatMap(Collection::stream).anyMatch(entry -> !entry.getVulnerableTraces().isEmpty());

            if (!isAffected) {
                // Graphs without traces are removed; affected graphs are kept.
                removeCallGraph(callGraph);
            }
        }

        return new AnalysisResultPair<>(analysisResult, isAffected);
    }

    @Override
    protected final void cleanup() {
        // Closes the helper's class path and deletes the zip copies made by copyZipDependencies,
        // then runs the base cleanup.
        AnalysisUtils.closeQuietly(analysisHelper.classPath);
        if (config.tmpZipFolder != null) {
            FileUtils.deleteQuietly(Paths.get(config.tmpZipFolder).toFile());
        }
        super.cleanup();
    }

    @Override
    protected final void markOverriddenMethods(GlobalAnalysisResult elementVulnerabilities) {
        // An element is marked when its signature equals a vulnerable element's signature or the
        // part before that signature's first colon; for example, a.B matches a.B:run.
        for (Collection<AnalysisVulnerableElement> elements : elementVulnerabilities.getSha1ToVulnerableElements().values()) {
            for (AnalysisVulnerableElement snkElement : elements) {
                String elem = snkElement.getElement();
                if (vulnerableElements.stream().anyMatch(vulnerableElement -> {
                    String vulnerableElementSignature = vulnerableElement.getElement();
                    if (vulnerableElementSignature.equals(elem)) {
                        return true;
                    }
                    // Otherwise compare only the part before the ':' separator
                    if(vulnerableElementSignature.contains(":")){
                        return elem.equals(vulnerableElementSignature.split(":")[0]);
                    }
                    return false;
                })) {
                    for (AnalysisVulnerabilityTrace vulnerabilityTrace : snkElement.getVulnerableTraces()) {
                        List<AnalysisCodeInvocation> traces = vulnerabilityTrace.getCodeInvocations();
                        // Only the first invocation of each trace is renamed; get(0) needs every
                        // trace to hold at least one invocation.
                        AnalysisCodeInvocation firstCall = traces.get(0);
                        // The suffix is appended each time this runs, so a second pass would add
                        // it twice.
                        firstCall.setMethodName(firstCall.getMethodName() + " (overridden by a vulnerable method)");
                    }
                }
            }
        }
    }

    @SneakyThrows
    private TypeCallGraph buildTypeCallGraph(String entryClass, AnalysisLibVulnerability element) {
        logger.log("start building type based callgraph for entryClass: " + entryClass);
        // The hierarchy is loaded from the scope file again on every call.
        ClassHierarchy classHierarchy = analysisHelper.loadClassHierarchy(getScopeFilePath());

        Set<EntryMethod> entries;
        // DeepAnalysis takes the helper's deep entry methods; other modes take entry methods
        // limited to the supported set.
        if (config.hasMode(EuaMode.DeepAnalysis)) {
            entries = analysisHelper.getDeepEntryMethods(entryClass);
        } else {
            List<EntryMethod> methodEntries = EntryPoints.getEntryMethods(entryClass, analysisHelper.supported);
            entries = new HashSet<>(methodEntries);
        }

        Set<String> typeEntries;
        // Null or empty entries are reported and give an empty type set, and the build still runs.
        if (entries != null && !entries.isEmpty()) {
            typeEntries = entries.stream().map(EntryPoints::getTypeName).collect(Collectors.toSet());
        } else {
            analysisHelper.reportMissingEntries(entryClass);
            typeEntries = Collections.emptySet();
        }

        /* VulnerableElement.getElement() has the form
                <java class>:<method name>
        */
        final Set<VulnerableElement> targetElems = element.getElementsCopy().stream()
                .peek(this::parseElement).collect(Collectors.toSet());

        // A call matches when any call site's callee simple name (after the last dot) equals an
        // element's class and the site's method equals its method; for example, callee
        // org.x.Parser with parse matches Parser:parse.
        callGraphBuilder.targetMatcher = call -> targetElems.stream().anyMatch(vulnerableElement -> call.callSites.stream().anyMatch(site -> {
            TypeRef callee = site.callee;
            int index = callee.className.lastIndexOf(".");
            String calleeName = index != -1 ? callee.className.substring(index + 1) : callee.className;
            return vulnerableElement.getClassName().equals(calleeName) && vulnerableElement.getMethod().equals(site.methodName);
        }));

        try {
            // CallGraphException is rethrown as AnalysisException, unchecked through
            // @SneakyThrows.
            return callGraphBuilder.build(typeEntries, classHierarchy);
        } catch (CallGraphException e) {
            throw new AnalysisException("Failed to build callgraph, ", e);
        }
    }

    private void parseElement(VulnerableElement element) {
        // Parser:parse gives class Parser and method parse; without a colon only the class is set,
        // and parts past the second are ignored.
        String[] parts = element.getElement().split(":");
        if (parts.length > 0) {
            element.setClassName(parts[0]);
            if (parts.length > 1) {
                element.setMethod(parts[1]);
            }
        }
    }

    @SneakyThrows
    @Override
    public final Path extractApp(String appPath, Map<Path, String> reflectionConfigFiles, ExtractionListener extractionListener) {
        Path extractedDir;
        try {
            File app = FileResolver.resolve(appPath);
            Path targetDir = Paths.get(config.dotDir);
            String extension = PathUtils.getExtension(app.getName());
            // An ear extension selects the EAR extractor; every other extension uses the general
            // archive extractor.
            if (extension.equals("ear")) {
                appExtractor = new EarExtractor(app, targetDir, extractionListener);
            } else {
                appExtractor = new ArchiveExtractor(app, targetDir, true, extractionListener);
            }
            extractedDir = appExtractor.extract(reflectionConfigFiles);
            boolean isValidDir = false;
            // The extracted tree needs at least one regular .class file; a walk failure is logged
            // and counts as invalid.
            try (Stream<Path> files = Files.walk(extractedDir)) {
                isValidDir = files.anyMatch(this::isClassFile);
            } catch (IOException e) {
                logger.error("Failed to validate app path.", e);
            }
            if (!isValidDir) {
                String msg = "Extracted appPath:" + extractedDir + " has no class files.";
                logger.error(MessageCode.EUA260, "No application classes to analyze. Please verify that the appPath artifact is not empty.", "");
                throw new AppPathException(msg);
            }
        } catch (AnalysisException | IOException e) {
            // Both exception types are rethrown as AppPathException, keeping only the message.
            throw new AppPathException(e.getMessage());
        }
        return extractedDir;
    }

    @SneakyThrows
    @Override
    public final Collection<DependencyInfo> copyZipDependencies(AnalysisVulnerabilityElements elementsToVulnDependencies, Collection<DependencyInfo> scopeDependencies, String language) {
        Collection<DependencyInfo> collection = super.copyZipDependencies(elementsToVulnDependencies, scopeDependencies, language);
        // Zip dependencies are copied as jars into a temporary folder
        if (config.tmpZipFolder == null) {
            config.tmpZipFolder = config.createTempDir("tmpZipFolder");
        }
        String tmpZipFolder = config.tmpZipFolder;

        // Only the list is a copy; the DependencyInfo objects are updated in place, so the
        // returned collection shows the new paths and types.
        List<DependencyInfo> toScan = new LinkedList<>(collection);

        while (!toScan.isEmpty()) {
            DependencyInfo elem = toScan.get(0);
            toScan.remove(elem);
            // A zip dependency becomes type jar and is copied into the temp folder with .zip
            // replaced by .jar; for example, lib/a.zip becomes tmpZipFolder/a.jar.
            if (elem.getSystemPath().endsWith(".zip")) {
                elem.setType("jar");
                String path = Paths.get(tmpZipFolder, Paths.get(elem.getSystemPath()).getFileName().toString()).toString();
                String newPath = path.replace(".zip", ".jar");
                try {
                    FileUtils.copyFile(new File(elem.getSystemPath()), new File(newPath));
                } catch (IOException e) {
                    // A failed copy aborts the whole operation.
                    throw new AnalysisException("Failed to copy zip dependency " + elem.getSystemPath() + " to tmp folder " + tmpZipFolder);
                }
                elem.setSystemPath(newPath);
            }
            // Children of every dependency, zip or not, are queued, so nested zips are converted
            // too.
            toScan.addAll(elem.getChildren());
        }

        return collection;
    }

    private boolean isClassFile(Path path) {
        return path.toFile().isFile() && path.toFile().getName().endsWith(".class");
    }

    @Override
    protected final void shutdownExecutor(ExecutorService pool, String stage) {
        // Only starts shutdown; it does not wait for running tasks to finish.
        pool.shutdown();
    }

    @Override
    protected final boolean shouldInclude(AnalysisVulnerabilityElements elementsToVulnDependencies, String identity, DependencyInfo dep, boolean reflectionEnabled) {
        boolean include = super.shouldInclude(elementsToVulnDependencies, identity, dep, reflectionEnabled);
        if (isRuntimeScope(dep)) {
            String elemPath = dep.getSystemPath();
            // A runtime-scope dependency stays only if the base check passed and either reflection
            // is enabled or its path is supported.
            include &= reflectionEnabled || isSupportedPath(elemPath);
            if (!include) {
                logger.log("Filtering runtime scope dependency - " + dep.getGroupId() + ":" + dep.getArtifactId());
            }
        }
        return include;
    }

    private static boolean isRuntimeScope(DependencyInfo elem) {
        // Scope must be exactly runtime; a null scope counts as not runtime.
        return elem.getScope() != null && elem.getScope().equals("runtime");
    }

    @Override
    protected final boolean isIncluded(String system, DependencyInfo dep, boolean reflectionEnabled) {
        // Non-runtime dependencies are always included; runtime ones only when reflection is
        // enabled.
        return !isRuntimeScope(dep) || reflectionEnabled;
    }

    @Override
    protected final boolean matchesCall(MethodRef target, CallSite site) {
        // Matching compares the call site's signature with the target's signature.
        return TypeCallGraphBuilder.matches(site.signature, target.getSignature());
    }
}
