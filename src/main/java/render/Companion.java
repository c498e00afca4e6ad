/*
 * Declares an empty final class with no members.
 */
package render;

public final class Companion {}
