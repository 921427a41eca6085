package com.veltevio.spirit.iq;

/**
 * Carries no data. Subscribers reload the whole list when they receive it.
 */
public class GameListEditEvent {
    // Posted after the shortcut game list has been edited
}
