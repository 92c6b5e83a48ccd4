// Stand-in for AndroidEventBus (org.simple.eventbus): the thread a subscriber method runs on.
package org.simple.eventbus;

public enum ThreadMode {
    /** On the main looper, posted through a Handler. */
    MAIN,
    /** On the thread that called post. */
    POST,
    /** On a background thread. */
    ASYNC
}
