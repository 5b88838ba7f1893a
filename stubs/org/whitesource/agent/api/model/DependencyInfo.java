// Stands in for the maker's agent API model (a dependency the host found).
package org.whitesource.agent.api.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class DependencyInfo {
    private String groupId;
    private String artifactId;
    private String systemPath;
    private String type;
    private String scope;
    private final List<DependencyInfo> children = new ArrayList<>();
}
