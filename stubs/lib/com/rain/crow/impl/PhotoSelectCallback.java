/*
 * Stand-in for the result callback of the com.rain.crow photo picker (served by no registry here).
 * A Java functional interface, so Kotlin callers pass a lambda.
 */
package com.rain.crow.impl;

import com.rain.crow.bean.MediaData;

import java.util.List;

public interface PhotoSelectCallback {
    /** Called on the main thread with the picked items, in the order they were tapped. */
    void selectResult(List<MediaData> list);
}
