/*
 * Stand-in for the closed script engine (com.zenvania.core.TEngine, shipped in the engine dex).
 * The app looks this class up by name: because it is present, ScriptEngineRunnerProxy never loads
 * an engine dex. It carries the version of this stand-in engine.
 */
package com.zenvania.core;

public final class TEngine {

    // 引擎版本，与 ScriptEngineUpdater.builtinVersion 一致
    public static final String VERSION = "1.9.18";

    private TEngine() {
    }
}
