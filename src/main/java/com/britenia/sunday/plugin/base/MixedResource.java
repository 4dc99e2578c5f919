/*
 * Presents a plug-in's resources with the host's as a fallback. The superclass is built on the
 * plug-in's assets, display metrics and configuration. Each of the six overridden getters first
 * asks that superclass, then on NotFoundException repeats the same id and arguments against the
 * host's Resources. Getters not overridden here answer from the plug-in alone, and a miss in both
 * propagates the host's NotFoundException.
 */
package com.britenia.sunday.plugin.base;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

/**
 * The plug-in's resources over the host's: a lookup answers from the plug-in and falls back to
 * the host where the plug-in has no such resource.
 */
public class MixedResource extends Resources {
    /**
     * Consulted only after the plug-in side throws; the same numeric id is looked up in the host's
     * table.
     */
    private final Resources hostResources;

    public MixedResource(Resources hostResources, Resources pluginResources) {
        // Passing the plug-in's AssetManager makes every super call read the plug-in package.
        super(pluginResources.getAssets(), pluginResources.getDisplayMetrics(),
                pluginResources.getConfiguration());
        this.hostResources = hostResources;
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        try {
            return super.getLayout(id);
        } catch (NotFoundException e) {
            return hostResources.getLayout(id);
        }
    }

    /**
     * getString goes through here too.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            return super.getText(id);
        } catch (NotFoundException e) {
            return hostResources.getText(id);
        }
    }

    /**
     * The caller's Theme is handed unchanged to the host lookup.
     */
    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        try {
            return super.getDrawable(id, theme);
        } catch (NotFoundException e) {
            return hostResources.getDrawable(id, theme);
        }
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        try {
            return super.getColor(id, theme);
        } catch (NotFoundException e) {
            return hostResources.getColor(id, theme);
        }
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        try {
            return super.getDimension(id);
        } catch (NotFoundException e) {
            return hostResources.getDimension(id);
        }
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        try {
            return super.getDimensionPixelSize(id);
        } catch (NotFoundException e) {
            return hostResources.getDimensionPixelSize(id);
        }
    }
}
