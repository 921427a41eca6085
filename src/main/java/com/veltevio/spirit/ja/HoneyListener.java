/*
 * Receives the balance each time HoneyManager notifies its listeners.
 */
package com.veltevio.spirit.ja;

public interface HoneyListener {
    void onHoneyChanged(int balance);
}
