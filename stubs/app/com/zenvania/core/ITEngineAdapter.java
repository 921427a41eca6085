/*
 * Stand-in for the closed script engine (com.zenvania.core): one engine connection that runs one
 * script at a time. Argument types follow com.fenbevik.engine.ScriptEngineRunnerParam.
 */
package com.zenvania.core;

public interface ITEngineAdapter {

    /**
     * @param firstTime true for a new connection, false to re-check an existing one
     */
    void init(boolean firstTime);

    void runLocal(String filePath);

    void runNetwork(byte[] userInfoBytes, long uin, String loginKey, String filePath, int scriptId, long pcid);

    void runNetworkXsp3(byte[] userInfoBytes, long uin, String loginKey, String filePath, String smallFilePath, int scriptId);

    void stop();

    boolean isRunning();
}
