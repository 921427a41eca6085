/*
 * Stand-in for the closed script engine (com.zenvania.apputils.delegate): the app tells the engine
 * which process the senior plugin works on.
 */
package com.zenvania.apputils.delegate;

public interface AppInfoDelegate {

    int getPidForSeniorPlugin();
}
