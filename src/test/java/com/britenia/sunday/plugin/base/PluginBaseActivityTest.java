/*
 * Tests that a plug-in activity hosted inside a plain activity lays out its views from the
 * plug-in's resources, and that DesignResource scales display density by the screen's long side.
 * The qualifiers give a 1280x720 landscape screen at mdpi, so one dp is one pixel.
 */
package com.britenia.sunday.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.britenia.monday.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PluginBaseActivityTest {
    /** layout/demo of the plug-in's resources (src/test/plugin-res), which the host lacks. */
    private static final int DEMO_LAYOUT = 0x7f040002;

    /** A mini app's activity, as a plug-in would write it. */
    public static class DemoActivity extends PluginBaseActivity {
        private Resources pluginResources;

        @Override
        protected Resources getPluginResources() {
            // Built once and kept, so every call returns the same Resources.
            if (pluginResources == null) {
                try {
                    // AssetManager's no-argument constructor and addAssetPath aren't part of the
                    // public SDK, so both are reached by reflection. The apk path is resolved
                    // against the working directory.
                    AssetManager assets = AssetManager.class.newInstance();
                    AssetManager.class.getMethod("addAssetPath", String.class)
                            .invoke(assets, new File("target/aapt/plugin.apk").getAbsolutePath());
                    Resources host = RuntimeEnvironment.getApplication().getResources();
                    // Reuses the app's display metrics and configuration so the plug-in's values
                    // resolve for the same screen.
                    pluginResources = new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
                } catch (Exception e) {
                    // Any reflection or loading failure is rethrown unchecked, because the
                    // overridden method declares no exceptions.
                    throw new RuntimeException(e);
                }
            }
            return pluginResources;
        }

        @Override
        protected ClassLoader getPluginClassLoader() {
            // The demo's classes are on the test's own class path, so its class loader is enough.
            return DemoActivity.class.getClassLoader();
        }
    }

    @Test
    public void hostedItShowsThePluginsLayoutWithItsResourcesOverTheHosts() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DemoActivity demo = new DemoActivity();
        // The Object cast selects the overload that hosts the activity inside another one.
        demo.attach((Object) host);
        demo.onCreate(null);

        // DEMO_LAYOUT exists only in the plug-in's resources, so a successful inflation into the
        // host shows those resources are used.
        demo.setContentView(DEMO_LAYOUT);

        assertEquals("demo plug-in", ((TextView) host.findViewById(android.R.id.text1)).getText().toString());
        Resources resources = demo.getResources();
        // app_name resolves to the plug-in's text, while the colour and the plugin_item layout are
        // still found.
        assertEquals("demo plug-in", resources.getString(R.string.app_name));
        assertEquals(0xFFFFFFFF, resources.getColor(R.color.colorText, null));
        assertNotNull(resources.getLayout(R.layout.plugin_item));
        // Both the plug-in's and the host's densities are expected to be scaled: a 1280 px long
        // side gives 1280/1920, about 0.667.
        assertEquals(1280 / 1920f, resources.getDisplayMetrics().density, 0.001f);
        assertEquals(1280 / 1920f, host.getResources().getDisplayMetrics().density, 0.001f);
    }

    @Test
    public void designResourceScalesTheLongSideToTheDesignSize() {
        Resources app = RuntimeEnvironment.getApplication().getResources();

        assertEquals(1280 / 1920f, new DesignResource(app).getDisplayMetrics().density, 0.001f);
        // With a design size equal to the screen, 1280 by 720, density stays 1 and densityDpi
        // stays at mdpi's 160.
        DisplayMetrics sameSize = new DesignResource(app, 1280, 720).getDisplayMetrics();
        assertEquals(1f, sameSize.density, 0.001f);
        assertEquals(160, sameSize.densityDpi);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void inPortraitTheHeightIsTheLongSide() {
        Resources app = RuntimeEnvironment.getApplication().getResources();

        // In portrait the long side is the 1280 px height, so the same 0.667 density results.
        assertEquals(1280 / 1920f, new DesignResource(app).getDisplayMetrics().density, 0.001f);
    }
}
