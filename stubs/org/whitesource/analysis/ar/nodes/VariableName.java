// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

public record VariableName(String getName) {
}
