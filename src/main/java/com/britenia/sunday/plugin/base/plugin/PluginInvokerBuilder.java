/*
 * Serializes a function name and its optional arguments into a JSON string of the form {"func":
 * name, "args": {...}} for a plugin call, through three overloads that differ only in how the
 * arguments are given: none, name/value pairs, or a map. Each overload builds a fresh JSONObject.
 * On a JSONException each prints the stack trace and returns an empty string instead of throwing.
 */
package com.britenia.sunday.plugin.base.plugin;

import android.util.Pair;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInvokerBuilder {

    /**
     * Putting null into an org.json JSONObject removes the key, so the result carries only "func".
     * A null function name leaves "{}".
     */
    public static String buildInvokeArgs(String function) {
        JSONObject args = new JSONObject();
        try {
            args.put("func", function);
            args.put("args", null);
            return args.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String buildInvokeArgs(String function, Pair<String, Object>... arguments) {
        JSONObject args = new JSONObject();
        try {
            args.put("func", function);
            // Only an explicit null array reaches this branch. Calling with no pairs gives an
            // empty args object, as in {"func":"f","args":{}}.
            if (arguments == null) {
                args.put("args", null);
            } else {
                JSONObject jsonObjectArgs = new JSONObject();
                args.put("args", jsonObjectArgs);
                for (int i = 0; i < arguments.length; i++) {
                    Pair<String, Object> pair = arguments[i];
                    jsonObjectArgs.put(pair.first, pair.second);
                }
            }
            return args.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String buildInvokeArgs(String function, Map<String, Object> arguments) {
        JSONObject args = new JSONObject();
        try {

            args.put("func", function);
            if (arguments == null) {
                args.put("args", null);
            } else {
                JSONObject jsonObjectArgs = new JSONObject();
                Set<String> keys = arguments.keySet();
                args.put("args", jsonObjectArgs);
                for (String key : keys) {
                    Object value = arguments.get(key);
                    jsonObjectArgs.put(key, value);
                }
            }
            return args.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
