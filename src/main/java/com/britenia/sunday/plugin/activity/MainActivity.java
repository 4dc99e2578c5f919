/*
 * Debug screen that lists the plugins reported by MiniAppManager and, in debug mode, shows a
 * toggle for the gray plugin config. onCreate inflates the layout, sets up the buttons and D-pad
 * focus in initView, then fills the ListView from a JSON list in initListData. Pressing the toggle
 * flips a cached "enabled"/"disabled" value, clears the mini app cache and asks the host app to
 * restart through invoke. It inherits BaseActivity's two modes, so views and preferences come from
 * the host activity when attached.
 */
package com.britenia.sunday.plugin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.monday.R;
import com.britenia.plugin.core.IPlugin;
import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.MiniAppManager;
import com.britenia.sunday.plugin.MyPlugin;
import com.britenia.sunday.plugin.utils.CacheUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Name of the SharedPreferences file read for the debug-mode flag.
     */
    public static final String GLOBAL = "app_cache_global";
    private Button btnGraySwitch;
    private ListView lvPlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the rescaled density is in place before setContentView
        // inflates the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initListData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.graySwitch:
                switchGray();
                break;
            case R.id.return_page:
                finish();
                break;
            default:
        }
    }


    private void switchGray() {

        String config = CacheUtils.getCacheAsString("enableGrayPluginConfig");
        // Any value other than "enabled", matched without regard to case and including no cached
        // value, counts as off, so the first press turns the feature on. initView compares
        // case-sensitively.
        if ("enabled".equalsIgnoreCase(config)) {
            CacheUtils.cacheString("enableGrayPluginConfig", "disabled");
            btnGraySwitch.setText("开启灰度功能");
        } else {
            CacheUtils.cacheString("enableGrayPluginConfig", "enabled");
            btnGraySwitch.setText("关闭灰度功能");
        }

        // 强制更新一下小程序
        MiniAppManager.I.clearMiniAppCache();


        IPluginEnv pluginEnvObj = MyPlugin.i().getPluginEnvObj();
        IPlugin hostApp = pluginEnvObj.getPluginHostApp();
        // The restart request is sent only when the host app object exists. It goes as a JSON
        // string with func "restartApp" through the host's generic invoke.
        if (hostApp != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("func", "restartApp");
                json.put("args", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hostApp.invoke(null, null, json.toString());
        }
    }


    private void initView() {


        // The back button takes focus first, so D-pad navigation starts there.
        final Button btnBack = this.findViewById(R.id.return_page);
        btnBack.setFocusable(true);
        btnBack.requestFocus();
        btnBack.requestFocusFromTouch();
        btnBack.setOnClickListener(this);

        btnGraySwitch = this.findViewById(R.id.graySwitch);
        boolean debugMode = isDebugMode();
        // The gray switch is visible only when the "app.debug.mode" preference is true. Otherwise
        // it is GONE, though its click listener is still attached.
        if (debugMode) {
            btnGraySwitch.setFocusable(true);
            btnGraySwitch.setVisibility(View.VISIBLE);
        } else {
            btnGraySwitch.setVisibility(View.GONE);
        }
        btnGraySwitch.setOnClickListener(this);

        String config = CacheUtils.getCacheAsString("enableGrayPluginConfig");
        boolean enabled = "enabled".equals(config);
        if (enabled) {
            btnGraySwitch.setText("关闭灰度功能");
        } else {
            btnGraySwitch.setText("开启灰度功能");
        }

        // These focus links form a small grid for D-pad use. Down from either button goes to the
        // list, left from back reaches the gray switch, and a view that points at itself keeps
        // focus from leaving in that direction.
        btnGraySwitch.setNextFocusRightId(R.id.return_page);
        btnGraySwitch.setNextFocusLeftId(R.id.graySwitch);
        btnGraySwitch.setNextFocusUpId(R.id.graySwitch);
        btnGraySwitch.setNextFocusDownId(R.id.lv_plist);


        this.lvPlist = this.findViewById(R.id.lv_plist);

        //guide the focus
        btnBack.setNextFocusDownId(R.id.lv_plist);
        btnBack.setNextFocusUpId(R.id.return_page);
        btnBack.setNextFocusLeftId(R.id.graySwitch);
        btnBack.setNextFocusRightId(R.id.return_page);
        this.lvPlist.setNextFocusUpId(R.id.return_page);
        this.lvPlist.setNextFocusDownId(R.id.lv_plist);
        this.lvPlist.setNextFocusLeftId(R.id.lv_plist);
        this.lvPlist.setNextFocusRightId(R.id.lv_plist);

    }


    private void initListData() {
        // Expects a JSON array of objects with id, name and version, and optString turns missing
        // fields into empty strings. If parsing fails partway, the entries read so far are still
        // shown; an unparseable string gives an empty list.
        String plist = MiniAppManager.I.getPluginList();
        List<PluginInfo> pluginInfos = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(plist);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id = jsonObject.optString("id");
                String name = jsonObject.optString("name");
                String version = jsonObject.optString("version");
                PluginInfo pluginInfo = new PluginInfo(id, name, version);
                pluginInfos.add(pluginInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginListAdapter listAdapter = new PluginListAdapter(pluginInfos);
        this.lvPlist.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    private boolean isDebugMode() {
        Activity self = getSelf();
        SharedPreferences sharedPreferences = self.getSharedPreferences(GLOBAL, Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("app.debug.mode", false);
    }

    private class PluginInfo {
        private String id;
        private String name;
        private String version;

        public PluginInfo(String id, String name, String version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    class PluginListAdapter extends BaseAdapter {
        private final List<PluginInfo> pluginInfos;

        public PluginListAdapter(List<PluginInfo> pluginInfos) {
            this.pluginInfos = pluginInfos;
        }

        @Override
        public int getCount() {
            return pluginInfos == null ? 0 : pluginInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return pluginInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled: a plugin_item view is inflated only when the ListView supplies
            // none. In both cases all four text fields are rewritten.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.plugin_item, null);
            }

            TextView tvIndex = convertView.findViewById(R.id.index);
            TextView tvPluginId = convertView.findViewById(R.id.pluginId);
            TextView tvPluginName = convertView.findViewById(R.id.pluginName);
            TextView tvPluginVer = convertView.findViewById(R.id.pluginVersion);

            PluginInfo item = (PluginInfo) getItem(position);


            // The shown index is one-based, so position 0 displays "1".
            tvIndex.setText(String.valueOf(position + 1));
            tvPluginId.setText(item.getId());
            tvPluginName.setText(item.getName());
            tvPluginVer.setText(item.getVersion());
            return convertView;
        }
    }
}
