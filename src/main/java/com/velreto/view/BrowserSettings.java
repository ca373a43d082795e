/*
 * A singleton registry of page WebSettings, held weakly so that pages gone from memory drop out by
 * themselves. update() pushes the static fontSize to every one still held.
 */
package com.velreto.view;

import android.webkit.WebSettings;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The reading settings shared by the article pages: the font size, which update() hands to
 * every page's WebSettings that was added as an observer.
 */
public class BrowserSettings {
    private static final BrowserSettings INSTANCE = new BrowserSettings();

    /** The font size the pages show, in points. */
    public static int fontSize = 18;

    /**
     * The weak-keyed set needs no removal call, and the synchronized methods keep iterating and
     * adding from overlapping.
     */
    private final Set<WebSettings> observers =
            Collections.newSetFromMap(new WeakHashMap<WebSettings, Boolean>());

    private BrowserSettings() {
    }

    public static BrowserSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void addObserver(WebSettings settings) {
        observers.add(settings);
    }

    /** Hands the current settings to every observed page. */
    public synchronized void update() {
        for (WebSettings settings : observers) {
            // Only pages registered through addObserver and still in memory get the size, so
            // fontSize must be set before update() is called.
            settings.setDefaultFontSize(fontSize);
        }
    }
}
