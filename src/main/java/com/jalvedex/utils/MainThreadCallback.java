package com.jalvedex.utils;

/**
 * Marks a callback that must be called on the main thread.
 */
public interface MainThreadCallback {
}
