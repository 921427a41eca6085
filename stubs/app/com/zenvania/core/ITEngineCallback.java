/*
 * Stand-in for the closed script engine (com.zenvania.core): the callback through which the engine
 * reports its init events (verify, file, network) and play events (start, end, stop, error).
 */
package com.zenvania.core;

public interface ITEngineCallback {

    /**
     * @param type    event code (init: 0 network, 3 file not found, 4 verify ok, 7 verify refused,
     *                13 env not ready; play: 1 load error, 2 play error, 3 start, 4 end, 5 stopped,
     *                8 stopped by script, 9 run app, 11 script log, 50 stopped by heartbeat)
     * @param code    event argument (line number, server code ...)
     * @param message event text
     * @return 0
     */
    int OnCallback(int type, int code, String message);
}
