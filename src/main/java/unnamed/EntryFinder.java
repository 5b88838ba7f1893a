/*
 * Collects entry class names of two kinds and returns them keyed by kind: main classes found by
 * scanning the application's class files, and service classes listed in configuration files.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/** Finds the application's entry classes by kind. */
class EntryFinder {
    /**
     * MAIN: the classes under appPath with a main(String[]); SERVICE: the classes the service
     * configuration files name. A kind with no class is left out.
     */
    @SneakyThrows
    Map<EntryKey, Set<String>> find(String appPath, AnalysisContext context, Map<Path, String> configFiles) {
        // EnumMap iterates MAIN before SERVICE.
        Map<EntryKey, Set<String>> entries = new EnumMap<>(EntryKey.class);
        // Only appPath is read, not the jars beneath it. The descriptor is that of void
        // main(String[]), and access flags are not checked, so an instance main also counts.
        Set<String> mains = ClassHierarchy.of(List.of(appPath)).classes.values().stream()
                .filter(t -> t.methods.stream().anyMatch(m -> m.methodName.equals("main") && m.desc.equals("([Ljava/lang/String;)V")))
                .map(t -> t.className).collect(Collectors.toCollection(HashSet::new));
        Set<String> services = new HashSet<>();
        for (Path file : configFiles.keySet()) {
            // Lines are trimmed, and blank ones and those starting with # are skipped.
            Files.readAllLines(file).stream().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(services::add);
        }
        if (!mains.isEmpty()) {
            entries.put(EntryKey.MAIN, mains);
        }
        if (!services.isEmpty()) {
            entries.put(EntryKey.SERVICE, services);
        }
        return entries;
    }
}
