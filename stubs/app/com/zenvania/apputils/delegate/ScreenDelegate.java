/*
 * Stand-in for the closed script engine (com.zenvania.apputils.delegate): the app tells the engine
 * the real screen size.
 */
package com.zenvania.apputils.delegate;

import android.graphics.Point;

public interface ScreenDelegate {

    Point getScreenSize();
}
