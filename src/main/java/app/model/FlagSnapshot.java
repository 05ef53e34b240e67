/*
 * Serializable copy of a MutableFlags value, so it can travel as an Intent extra.
 */
package app.model;

import java.io.Serializable;

public final class FlagSnapshot implements Serializable {

    public final boolean flag;

    public FlagSnapshot(MutableFlags mutableFlags) {
        this.flag = mutableFlags.flag;
    }
}
