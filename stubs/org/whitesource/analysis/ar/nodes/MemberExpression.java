// Stands in for the maker's analysis library.
package org.whitesource.analysis.ar.nodes;

/** Marks a call made through a member expression (o.m()). */
public class MemberExpression {
}
