/*
 * Maps names to shared float variables. declare creates a variable only the first time a name is
 * seen and otherwise returns the existing one, and lookups can fall back to a second pool.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool;

import java.util.HashMap;

public class GL2VarPool {
    protected HashMap<String, GL2VarFloat> mPool;

    public GL2VarPool() {
        mPool = new HashMap<>();
    }

    /**
     * On a repeated name the given value is ignored and the stored value is kept.
     */
    public GL2VarFloat declare(String name, float value) {
        GL2VarFloat var = mPool.get(name);
        if (var == null) {
            var = new GL2VarFloat(value);
            mPool.put(name, var);
        }
        return var;
    }

    public GL2VarFloat get(String name) {
        return mPool.get(name);
    }

    /**
     * Returns null when neither pool has the name.
     */
    public GL2VarFloat get(String name, GL2VarPool fallbackVarPool) {
        GL2VarFloat var = mPool.get(name);
        if (var == null && fallbackVarPool != null) {
            var = fallbackVarPool.get(name);
        }
        return var;
    }
}
