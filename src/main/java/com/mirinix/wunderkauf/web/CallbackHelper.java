/*
 * Dispatches named commands to registered Callback handlers, reached either through cim: URLs that
 * a web view loads or through handleCallback, which JavaScript can call once the object is exposed
 * as a JS interface. Commands live in one map keyed by name, and aliases in a second map from
 * alias to command name; register, unregister and alias keep the two consistent. process turns a
 * URL's path and query into a name and an argument map, while handleCallback takes the name
 * directly and parses its arguments as JSON.
 */
package com.mirinix.wunderkauf.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mirinix.wunderkauf.utils.CimLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallbackHelper
{
    public static final String CALLBACK_SCHEME = "cim";

    private static final String BARCOO_COMPAT_PATH = "iPhoneCommand";
    private static final String BARCOO_COMPAT_KEY = "cmd";

    private Map<String, Callback> callbackMap;
    /**
     * Maps an alias to a registered command name; only process consults it.
     */
    private Map<String, String> aliasMap;
    private Gson jsonParser;

    public CallbackHelper()
    {
        callbackMap = new HashMap<>();
        aliasMap = new HashMap<>();
        jsonParser = new Gson();
    }

    public CallbackHelper(Map<String, Callback> map)
    {
        this();
        callbackMap.putAll(map);
    }

    public void register(String command, Callback callback)
    {
        if(command != null && callback != null) {
            callbackMap.put(command, callback);

            // A direct registration replaces any alias of the same name, so the name resolves to
            // one handler.
            if(aliasMap.containsKey(command)) {
                aliasMap.remove(command);
            }
        } else {
            CimLogger.d("either command or callback is null");
        }
    }

    public void unregister(String command) {
        callbackMap.remove(command);

        // Drops every alias that points at the removed command, so none is left resolving to
        // nothing.
        Set<Map.Entry<String, String>> entries = aliasMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entries.iterator();
        while(iterator.hasNext()) {
            if(iterator.next().getValue().contentEquals(command)) {
                iterator.remove();
            }
        }
    }

    public void alias(String commandAlias, String command) {
        // Aliases are recorded only for commands registered at this moment; otherwise the call
        // does nothing.
        if(callbackMap.containsKey(command)) {
            aliasMap.put(commandAlias, command);
        }
    }

    public boolean isCallbackUrl(URL url)
    {
        boolean isCallback = false;

        if(url != null) {
            isCallback = url.getProtocol().contentEquals(CALLBACK_SCHEME);
        }

        return isCallback;
    }

    public boolean isCallbackUrl(Uri uri)
    {
        boolean isCallback = false;

        if(uri != null) {
            isCallback = uri.getScheme().contentEquals(CALLBACK_SCHEME);
        }

        return isCallback;
    }

    public boolean isCallbackUrl(String url)
    {
        boolean isCallback = false;

        if(url != null) {
            Uri uri = Uri.parse(url);

            isCallback = isCallbackUrl(uri);
        }

        return isCallback;
    }

    public boolean process(URL url)
    {
        boolean processed = false;

        if(url != null) {
            processed = process(Uri.parse(url.toString()));
        }

        return processed;
    }

    public boolean process(Uri uri)
    {
        boolean processed = false;

        // An opaque URI (cim:name) has no path or query to read.
        if(uri != null && isCallbackUrl(uri) && uri.isHierarchical()) {
            // Example: cim:/scan?code=123&tag=a&tag=b has path /scan, which becomes the name scan,
            // with arguments code and tag.
            String callbackName = uri.getPath();

            Set<String> paramKeys = new HashSet<>(uri.getQueryParameterNames());

            if(callbackName.startsWith("/"))
            {
                callbackName = callbackName.substring(1);
            }

            // barcoo compatibility: the command name is passed in the "cmd" query parameter
            if(callbackName.contentEquals(BARCOO_COMPAT_PATH))
            {
                // Example: cim:/iPhoneCommand?cmd=share&id=7 dispatches to share, and cmd is
                // dropped from the argument keys so only id is passed. Without cmd the lookup
                // below runs with a null name.
                callbackName = uri.getQueryParameter(BARCOO_COMPAT_KEY);
                if(callbackName == null)
                {
                    CimLogger.d("barcoo compat callback is missing cmd parameter -> " + uri.toString());
                }
                paramKeys.remove(BARCOO_COMPAT_KEY);
            }

            Callback callback = callbackMap.get(callbackName);

            if(callback == null) {
                String alias = aliasMap.get(callbackName);
                if(alias != null) {
                    callback = callbackMap.get(alias);
                }
            }

            if(callback != null) {
                // A key with one value maps to that String and a repeated key maps to the whole
                // List, so code becomes "123" and tag becomes [a, b].
                Map<String, Object> parameters = new HashMap<>(paramKeys.size());
                for(String param : paramKeys)
                {
                    List<String> paramValues = uri.getQueryParameters(param);
                    if(paramValues.size() > 0)
                    {
                        Object finalParam = paramValues;
                        if(paramValues.size() == 1)
                        {
                            finalParam = paramValues.get(0);
                        }
                        parameters.put(param, finalParam);
                    }
                }

                // The handler's return value becomes the result; every other path returns false.
                processed = callback.call(parameters);
            } else {
                CimLogger.d("Tried processing unknown callback " + callbackName);
            }
        }

        return processed;
    }

    @JavascriptInterface
    public void handleCallback(String name, String consumableArgs) {
        // The name is looked up directly; aliases are not resolved on this path.
        Callback callback = callbackMap.get(name);

        if(callback != null) {
            Map<String, Object> parameters = new HashMap<>();

            if(!TextUtils.isEmpty(consumableArgs)) {
                // Gson fills the map from a JSON object, and untyped numbers arrive as Double.
                // Empty or unparsable arguments leave the handler with an empty map.
                Type gsonType = new TypeToken<HashMap<String, Object>>(){}.getType();

                try {
                    parameters = jsonParser.fromJson(consumableArgs, gsonType);
                } catch(JsonSyntaxException e) {
                    CimLogger.d("could not parse params JSON: " + consumableArgs);
                }
            }

            callback.call(parameters);
        } else {
            CimLogger.d("JS call to unknown callback " + name);
        }
    }
}
