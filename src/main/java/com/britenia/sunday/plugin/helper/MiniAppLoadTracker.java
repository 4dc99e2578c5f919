/*
 * Follows the loading of one or more MiniApps under one taskId. It attaches itself to each app,
 * forwards every per-app event to MiniAppManager with the taskId added, and, for lists of two or
 * more apps, sorts each app into a running, failed or finished set. When finished plus failed
 * reaches the list size, it sends a single list-finished or list-failed event to the union of all
 * apps' ref ids. After that it ignores every further event.
 */
package com.britenia.sunday.plugin.helper;

import androidx.annotation.NonNull;

import com.britenia.sunday.plugin.MiniAppManager;
import com.britenia.sunday.plugin.entity.ErrorConst;
import com.britenia.sunday.plugin.entity.MiniApp;
import com.britenia.sunday.plugin.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniAppLoadTracker {

    public static final String EVENT_PLUGIN_LOAD_START = "pluginLoadStart";
    public static final String EVENT_PLUGIN_LOAD_FAILED = "pluginLoadFailed";
    public static final String EVENT_PLUGIN_LOAD_PROGRESS = "pluginLoadProgress";
    public static final String EVENT_PLUGIN_LOAD_FINISHED = "pluginLoadFinished";

    private static final String EVENT_PLUGIN_LIST_FINISHED = "pluginListLoadFinished";
    private static final String EVENT_PLUGIN_LIST_LOAD_PROGRESS = "pluginListLoadProgress";
    private static final String EVENT_PLUGIN_LIST_LOAD_FAILED = "pluginListLoadFailed";

    private final List<MiniApp> miniapps = new ArrayList<>();
    private final Set<MiniApp> errTasks = new HashSet<>();
    private final Set<MiniApp> runningTasks = new HashSet<>();
    private final Set<MiniApp> finishedTasks = new HashSet<>();
    /**
     * Once this is set by onListLoadCompleted, onMiniAppEvent returns at once, so even per-app
     * events stop being forwarded.
     */
    private AtomicBoolean endTracker = new AtomicBoolean(false);
    private final String taskId;
    /**
     * This is fixed at construction and counts list entries, so it is the target that finished
     * plus failed must reach.
     */
    private final int listSize;

    public MiniAppLoadTracker(MiniApp miniapp, final String taskId) {
        if (miniapp == null) {
            throw new NullPointerException("miniapp is null");
        }
        miniapps.add(miniapp);
        this.taskId = taskId;
        attachTracker(miniapps);
        // With a single app, listSize is 1, so recordMiniAppStateAndReport returns early and no
        // list-level events are ever sent.
        listSize = miniapps.size();
    }

    public MiniAppLoadTracker(List<MiniApp> miniapps, final String taskId) {
        if (miniapps == null) {
            throw new NullPointerException("miniapps is null");
        }
        this.miniapps.addAll(miniapps);
        this.taskId = taskId;
        attachTracker(miniapps);
        listSize = this.miniapps.size();
    }

    private void attachTracker(List<MiniApp> miniapps) {
        if (miniapps != null) {
            for (MiniApp miniapp : miniapps) {
                miniapp.attachTracker(this);
            }
        }
    }

    public void onMiniAppEvent(MiniApp miniApp, String eventName, JSONObject params) {
        if (endTracker.get()) {
            // end tracker
            return;
        }

        if (StringUtils.isAnyEmpty(eventName)) {
            return;
        }

        // 每当一个 task 获取到状态回调后就通知给 RunTime
        final JSONObject obj = new JSONObject();
        try {
            // The taskId is written into the caller's own params object before it is wrapped, so
            // the caller's object is changed. If a put fails, the exception is printed and the
            // partly built object is still sent.
            params.put("taskId", taskId);
            obj.put("eventName", eventName);
            obj.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The per-app event goes only to the ref ids of the app that raised it; list events go to
        // all apps' ref ids.
        MiniAppManager.I.onMiniAppEvent(miniApp.getRefIds(), obj.toString());

        // 记录当前应用的状态
        recordMiniAppStateAndReport(miniApp, eventName);
    }

    private void recordMiniAppStateAndReport(MiniApp miniApp, @NonNull String eventName) {
        if (listSize <= 1) {
            return;
        }

        // Each state change first takes the app out of the other sets, so an app is in only one
        // set at a time. Because these are sets, a repeated event for the same app does not count
        // it twice.
        switch (eventName) {
            case EVENT_PLUGIN_LOAD_START:
                runningTasks.add(miniApp);
                errTasks.remove(miniApp);
                finishedTasks.remove(miniApp);
                break;

            case EVENT_PLUGIN_LOAD_PROGRESS:
                errTasks.remove(miniApp);
                runningTasks.add(miniApp);
                finishedTasks.remove(miniApp);

                // 报告完成数和失败数
                onListLoadProgress();
                break;

            case EVENT_PLUGIN_LOAD_FAILED:
                runningTasks.remove(miniApp);
                finishedTasks.remove(miniApp);
                errTasks.add(miniApp);

                // 有失败的，当当前 task 的数量和最初 task 的数量一样时，
                // 通知会掉 failed
                if (finishedTasks.size() + errTasks.size() == listSize) {
                    onListLoadCompleted();
                }
                break;

            case EVENT_PLUGIN_LOAD_FINISHED:
                errTasks.remove(miniApp);
                runningTasks.remove(miniApp);
                finishedTasks.add(miniApp);

                if (finishedTasks.size() + errTasks.size() == listSize) {
                    onListLoadCompleted();
                }
                break;
        }
    }

    // 多个小程序的加载进度
    private void onListLoadProgress() {
        final JSONObject obj = new JSONObject();
        final JSONObject params = new JSONObject();
        try {
            obj.put("taskId", taskId);
            obj.put("eventName", EVENT_PLUGIN_LIST_LOAD_PROGRESS);
            obj.put("params", params);

            int finished = finishedTasks.size();
            int failed = errTasks.size();
            int running = runningTasks.size();
            // Pending apps are those not yet seen in any state. Example: 5 total, 1 running, 1
            // failed and 2 finished gives 5 - 1 - 1 - 2 = 1 pending.
            int pending = listSize - running - failed - finished;

            params.put("finishedTasks", finished);
            params.put("errorTasks", failed);
            params.put("runningTasks", running);
            params.put("pendingTasks", pending);
            params.put("totalTasks", listSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiniAppManager.I.onMiniAppEvent(getRefIds(), obj.toString());
    }

    // 多个小程序加载完毕
    private void onListLoadCompleted() {
        // The flag is set before the final event is sent, so this completion report goes out only
        // once.
        endTracker.set(true);

        if (errTasks.size() > 0) {
            // 有失败的推失败
            onListLoadFailed(errTasks);
        } else {
            // 没有失败推成功
            onListLoadFinished();
        }
    }

    private void onListLoadFailed(Set<MiniApp> errTasks) {
        final JSONObject obj = new JSONObject();
        final JSONObject params = new JSONObject();
        try {
            obj.put("taskId", taskId);
            obj.put("eventName", EVENT_PLUGIN_LIST_LOAD_FAILED);
            obj.put("params", params);

            JSONArray array = new JSONArray();
            params.put("errorTasks", array);
            for (MiniApp miniapp : errTasks) {
                com.britenia.sunday.plugin.entity.Error err = miniapp.getError();
                // Apps with no error, or with ERROR_NONE, are left out, so the array can be
                // shorter than the number of failed apps.
                if (err != null && err != ErrorConst.ERROR_NONE) {
                    JSONObject object = new JSONObject();
                    object.put("appId", miniapp.getAppId());
                    object.put("errCode", err.getCode());
                    object.put("errMsg", err.getMessage());
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiniAppManager.I.onMiniAppEvent(getRefIds(), obj.toString());
    }

    private void onListLoadFinished() {
        final JSONObject obj = new JSONObject();
        final JSONObject params = new JSONObject();
        try {
            obj.put("taskId", taskId);
            obj.put("eventName", EVENT_PLUGIN_LIST_FINISHED);
            obj.put("params", params);
            params.put("finishedTasks", listSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MiniAppManager.I.onMiniAppEvent(getRefIds(), obj.toString());
    }

    /**
     * This unions the ref ids of every app in the list, so a ref shared by several apps receives
     * each list event only once.
     */
    private Set<String> getRefIds() {
        Set<String> ids = new HashSet<>();
        for (MiniApp miniApp : miniapps) {
            ids.addAll(miniApp.getRefIds());
        }
        return ids;
    }
}
