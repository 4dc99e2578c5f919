/*
 * Activity base for plugins, which runs either on its own or, after attach, inside a host Activity
 * stored in that. When attached, lifecycle methods skip super; view, intent and finish calls go to
 * the host; and touch and key hooks return false. getResources merges host and plugin resources,
 * rescales their density so getDesignSize pixels cover the long screen side, and caches the
 * result. getSelf wraps plugin resources, assets and class loader in a context used to inflate
 * plugin layouts, and subclasses supply getPluginResources and getPluginClassLoader.
 */
package com.britenia.sunday.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.britenia.plugin.core.IPluginActivity;

/**
 * 插件基类.
 */
public abstract class PluginBaseActivity extends Activity implements IPluginActivity {
    /**
     * Host Activity set by attach. Null means the plugin runs as a normal Activity started by the
     * framework, and every override below branches on it.
     */
    protected Activity that;

    /**
     * Merged resources, built on the first getResources call and reused afterwards.
     */
    private Resources myResources = null;

    /**
     * 获取使用插件资源的上下文.
     */
    protected Context getSelf() {
        // A new wrapper is made on each call, with theme 0, based on the host when attached.
        // Resources come from getResources so lookups see plugin entries first, while assets and
        // classes come from the plugin.
        ContextWrapper context = new ContextThemeWrapper(getSelfActivity(), 0) {
            @Override
            public Resources getResources() {
                return PluginBaseActivity.this.getResources();
            }

            @Override
            public AssetManager getAssets() {
                return getPluginAssets();
            }

            @Override
            public ClassLoader getClassLoader() {
                return getPluginClassLoader();
            }
        };

        return context;
    }

    protected AssetManager getPluginAssets() {
        return getPluginResources().getAssets();
    }

    protected abstract Resources getPluginResources();

    protected abstract ClassLoader getPluginClassLoader();

    protected Activity getSelfActivity() {
        return that == null ? this : that;
    }

    /**
     * 关联宿主 Activity.
     */
    @Override
    public void attach(Activity activity) {
        that = activity;
    }

    @Override
    public void attach(Object mainActivity) {
        // Anything but an Activity is rejected with a RuntimeException, and that is left
        // unchanged.
        if (!(mainActivity instanceof Activity)) {
            throw new RuntimeException("activity error");
        }
        that = (Activity) mainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When attached, super is skipped, so this object's own Activity state is never started.
        // The same rule holds for every lifecycle method below.
        if (that == null) {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        if (that == null) {
            super.onStart();
        }
    }

    @Override
    public void onResume() {
        if (that == null) {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        if (that == null) {
            super.onPause();
        }
    }

    @Override
    public void onStop() {
        if (that == null) {
            super.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (that == null) {
            super.onDestroy();
        }
    }

    /**
     * 设置布局.
     */
    @Override
    public void setContentView(View view) {
        if (that == null) {
            super.setContentView(view);
        } else {
            that.setContentView(view);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        if (that == null) {
            super.setContentView(layoutResID);
        } else {
            // The host's inflater is cloned into getSelf, so the layout id is resolved against
            // plugin resources and its classes are loaded by the plugin class loader. With a null
            // parent the root's XML layout params are dropped, and the host's setContentView(View)
            // applies its own.
            LayoutInflater layoutInflater = (LayoutInflater) getSelf()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View container = layoutInflater.cloneInContext(getSelf()).inflate(layoutResID, null);
            that.setContentView(container);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (that == null) {
            super.setContentView(view, params);
        } else {
            that.setContentView(view, params);
        }
    }

    /**
     * 获取控件
     *
     */
    @Override
    public <T extends View> T findViewById(int id) {
        if (that == null) {
            return super.findViewById(id);
        } else {
            return that.findViewById(id);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (that == null) {
            return super.onTouchEvent(event);
        } else {
            // Returning false reports the event as not handled, leaving it to the host.
            // dispatchKeyEvent, onKeyDown and onKeyUp do the same.
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (that == null) {
            return super.dispatchKeyEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (that == null) {
            super.onBackPressed();
        } else {
            // Back ends the host Activity, and the plugin with it.
            that.finish();
        }
    }

    @Override
    public Intent getIntent() {
        if (that != null) {
            return that.getIntent();
        } else {
            return super.getIntent();
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        if (that != null) {
            that.setIntent(newIntent);
        } else {
            super.setIntent(newIntent);
        }
    }

    @Override
    public void onRestart() {
        if (that == null) {
            super.onRestart();
        }
    }

    @Override
    public void finish() {
        if (that == null) {
            super.finish();
        } else {
            that.finish();
        }
    }

    @Override
    public boolean isFinishing() {
        if (that != null) {
            return that.isFinishing();
        } else {
            return super.isFinishing();
        }
    }

    @Override
    public View getCurrentFocus() {
        if (that != null) {
            return that.getCurrentFocus();
        } else {
            return super.getCurrentFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (that != null) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (that != null) {
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public Resources getResources() {
        // 把插件的资源放在上面，使用同名资源替换（覆盖）系统的，插件中无对应就用系统的
        if (myResources == null) {
            // When attached, the base is the application context's resources, not the host
            // Activity's own.
            Resources hostRes = (that == null
                    ? super.getResources()
                    : that.getApplicationContext().getResources());

            Resources resources = new MixedResource(hostRes, getPluginResources());
            // These metrics belong to the merged resources and are changed in place by initValue.
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            Context context = getSelf();
            initValue(context, displayMetrics);
            // Assigned only after initValue, so the cached object always carries the rescaled
            // metrics.
            myResources = resources;

            if (that != null) {
                Resources thatRes = that.getResources();
                Log.i(this.getClass().getSimpleName(), "thatResources " + thatRes);
                Log.i(this.getClass().getSimpleName(), "resources " + myResources);
                // The host's separate resources get the same density values, so dimensions they
                // resolve match the plugin's scale.
                if (thatRes != myResources) {
                    DisplayMetrics thatDisplayMetrics = thatRes.getDisplayMetrics();
                    thatDisplayMetrics.density = displayMetrics.density;
                    thatDisplayMetrics.densityDpi = displayMetrics.densityDpi;
                    thatDisplayMetrics.scaledDensity = displayMetrics.scaledDensity;
                }
            }
        }

        return myResources;
    }

    protected float getDesignSize() {
        // Design size in pixels for the long screen side; subclasses may override it.
        return 1920;
    }

    private void initValue(Context context, DisplayMetrics displayMetrics) {
        float noncompatDensity = displayMetrics.density;
        float noncompatScaledDensity = displayMetrics.scaledDensity;

        float screenWidth = getScreenWidth(context);
        float screenHeight = getScreenHeight(context);

        // Example: a 2560 by 1440 landscape screen with design size 1920 gives density 1.333 and
        // densityDpi (int)(160 × 1.333) = 213. With an original density of 3.0 and scaledDensity
        // of 3.3, the 1.1 font scale is kept, giving a scaledDensity of about 1.467.
        boolean landscape = (screenWidth > screenHeight);
        float targetDensity;
        if (landscape) {
            targetDensity = screenWidth / getDesignSize();
        } else {
            targetDensity = screenHeight / getDesignSize();
        }
        float targetScaledDensity = noncompatScaledDensity / noncompatDensity * targetDensity;
        int targetDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);

        displayMetrics.density = targetDensity;
        displayMetrics.densityDpi = targetDensityDpi;
        displayMetrics.scaledDensity = targetScaledDensity;

        Log.i(this.getClass().getSimpleName(),
                "density: " + targetDensity);
        Log.i(this.getClass().getSimpleName(),
                "densityDpi: " + targetDensityDpi);
        Log.i(this.getClass().getSimpleName(),
                "scaledDensity: " + targetScaledDensity);
    }

    public static float getScreenWidth(Context context) {
        Point point = getScreenSizePoint(context);
        return point.x * 1.0f;
    }

    public static float getScreenHeight(Context context) {
        Point point = getScreenSizePoint(context);
        return point.y * 1.0f;
    }

    public static Point getScreenSizePoint(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSizePoint = new Point();
        // getRealSize, available from API 17, includes system decorations such as the navigation
        // bar. Older releases use getSize, which leaves them out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSizePoint);
        } else {
            display.getSize(screenSizePoint);
        }
        Log.i(context.getClass().getSimpleName(), String.format("screenSizePoint -> [%s * %s]",
                screenSizePoint.x, screenSizePoint.y));

        return screenSizePoint;
    }
}
