/*
 * Base activity for plugin screens that runs either as a real Activity or attached to a host
 * Activity. When no host is attached, lifecycle, view and input calls go to the Activity
 * superclass. When a host is attached, views, intent, focus and finishing are forwarded to the
 * host, lifecycle super calls are skipped, input is reported unhandled, and resources come from
 * MyPlugin. attach must be called before onCreate, because onCreate already checks which mode
 * applies.
 */
package com.britenia.sunday.plugin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPluginActivity;
import com.britenia.sunday.plugin.MyPlugin;

public class BaseActivity extends Activity implements IPluginActivity {
    /**
     * Holds the host activity when attached. Null means this object is itself the live Activity.
     */
    protected Activity that = null;
    public BaseActivity(){
    }
    public Activity getSelf(){
        if(that==null)
            return this;
        return that;
    }

    public void attach(Activity activity) {
        that = activity;
    }

    @Override
    public void attach(Object mainActivity) {
        // A non-Activity argument, including null, throws instead of leaving the mode unchanged.
        if(!(mainActivity instanceof Activity))
            throw new RuntimeException("activity error");
        that = (Activity) mainActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lifecycle super calls run only in standalone mode. The same check guards onStart,
        // onResume, onPause, onStop, onDestroy and onRestart.
        if(that==null)
            super.onCreate(savedInstanceState);
        // The density rescale applies in both modes.
        setCustomDensity();
    }
    /**
     * Writes new density values into the metrics returned by getResources(), which are the
     * plugin's resources when attached, so that the shorter screen side counts as 720 units.
     */
    public void setCustomDensity(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float originDensity = metrics.density;
        float originScaledDensity = metrics.scaledDensity;
        int   originDensityDpi = metrics.densityDpi;

        Log.d("IPluginActivity", "setCustomDensity density = "+originDensity);
        Log.d("IPluginActivity", "setCustomDensity scaledDensity = "+originScaledDensity);
        Log.d("IPluginActivity", "setCustomDensity scaledDensity = "+originDensityDpi);
        Log.d("IPluginActivity", "setCustomDensity size: "+metrics.widthPixels+" x "+metrics.heightPixels);

        // 720p分辨率
        int screenWidth = Math.min(metrics.heightPixels,metrics.widthPixels);
        // The scale factor is based on the shorter side, so portrait and landscape give the same
        // value.
        float t = screenWidth/720f;

        // 重新计算整体设置的缩放比例
        float newScaledDensity = t*originScaledDensity/originDensity;
        // Example: on a 1080x1920 screen with density 3 and scaledDensity 3, t = 1.5, densityDpi =
        // (int)(1.5 * 160) = 240 and scaledDensity = 1.5.
        int newDensityDpi = (int)(t * DisplayMetrics.DENSITY_DEFAULT);

        metrics.density = t;
        metrics.densityDpi = newDensityDpi;
        metrics.scaledDensity = newScaledDensity;
    }
    @Override
    public void onStart() {
        if(that==null)
            super.onStart();
    }

    @Override
    public void onResume() {
        if(that==null)
            super.onResume();
    }

    @Override
    public void onPause() {
        if(that==null)
            super.onPause();
    }

    @Override
    public void onStop() {
        if(that==null)
            super.onStop();
    }

    @Override
    public void onDestroy() {
        if(that==null)
            super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        if(that==null)
            super.setContentView(view);
        else
            that.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        if(that==null)
            super.setContentView(layoutResID);
        else
            that.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if(that==null)
            super.setContentView(view,params);
        else
            that.setContentView(view,params);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        if(that==null)
            return super.findViewById(id);
        return that.findViewById(id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(that==null)
            return super.onTouchEvent(event);
        // When attached, touch and key events are reported as not handled here; onKeyDown and
        // onKeyUp do the same.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(that==null)
            return super.dispatchKeyEvent(event);
        return false;
    }
    
    @Override
    public void onBackPressed() {
        // When attached, back finishes the host activity.
        if(that==null)
            super.onBackPressed();
        else
            that.finish();
    }

    @Override
    public Resources getResources() {
        if(that==null)
            return super.getResources();

        // When attached, resources come from MyPlugin rather than the host's own context.
        return MyPlugin.i().getResources();
    }

    @Override
    public Intent getIntent(){
        if(that!=null)
            return  that.getIntent();
        return super.getIntent();
    }
    @Override
    public void setIntent(Intent intent){
        if(that!=null)
            that.setIntent(intent);
        else
            super.setIntent(intent);
    }

    @Override
    public void onRestart() {
        if(that==null)
            super.onRestart();
    }

    @Override
    public void finish() {
        if(that==null)
            super.finish();
        else
            that.finish();
    }

    @Override
    public boolean isFinishing() {
        if(that!=null){
            return that.isFinishing();
        }
        return super.isFinishing();
    }

    @Override
    public View getCurrentFocus() {
        if(that!=null){
            return that.getCurrentFocus();
        }
        return super.getCurrentFocus();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(that!=null){
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(that!=null){
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the host when attached, so inflaters and preferences built from it use the host
     * activity.
     */
    public Context getContext(){
        if(that==null)
            return this;
        return that;
    }
}
