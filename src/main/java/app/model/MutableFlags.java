/*
 * Mutable holder for a single boolean, copied into a FlagSnapshot.
 */
package app.model;

public final class MutableFlags {

    public boolean flag;
}
