// Stands in for the maker's message codes.
package whitesource.analysis.utils;

public enum MessageCode { EUA140, EUA260, EUA530, EUA600 }
