package com.garnoro.plugin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the plugins as a Cordova app does: res/xml/config.xml read by Cordova's ConfigXmlParser,
 * Cordova's PluginManager on an activity, calls through PluginManager.exec. The web view is a
 * mock whose sendPluginResult keeps every result by callback id.
 */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final PluginManager pluginManager;
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    private int nextCallbackId;

    public CordovaHost() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaWebView webView = mock(CordovaWebView.class);
        doAnswer(call -> {
            results.computeIfAbsent(call.getArgument(1), id -> new CopyOnWriteArrayList<>()).add(call.getArgument(0));
            return null;
        }).when(webView).sendPluginResult(any(), anyString());
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Cordova's own splash screen plugin needs androidx.core.splashscreen, which no reachable
        // registry serves; it plays no part in these plugins.
        parser.getPluginEntries().removeIf(entry -> entry.service.equals("CordovaSplashScreenPlugin"));
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        when(webView.getPluginManager()).thenReturn(pluginManager);
        when(webView.getContext()).thenReturn(activity);
        cordova.onCordovaInit(pluginManager);
        pluginManager.init();
    }

    /** Calls the feature's action with its JSON arguments; returns the call's callback id. */
    public String exec(String service, String action, String rawArgs) {
        String callbackId = service + (nextCallbackId++);
        pluginManager.exec(service, action, callbackId, rawArgs);
        return callbackId;
    }

    /** The results sent so far for a callback id, after the main looper has run what it holds. */
    public List<PluginResult> results(String callbackId) {
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(results.getOrDefault(callbackId, new ArrayList<>()));
    }

    /** Waits up to timeoutMillis until a callback id has at least count results. */
    public List<PluginResult> await(String callbackId, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<PluginResult> sent = results(callbackId);
        while (sent.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            sent = results(callbackId);
        }
        return sent;
    }
}
