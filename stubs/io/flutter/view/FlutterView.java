/*
 * Stand-in for Flutter's FlutterView. There is no engine or renderer: it is a plain view that lets a
 * run play the Dart side. invokeMethod delivers a method call to the handler set on a channel and
 * returns what the handler passed to result.success; sent(channel) lists what the native side sent
 * on a channel, popRoute included ("popRoute" on "flutter/navigation").
 */
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterView extends View {
    public interface FirstFrameListener {
        void onFirstFrame();
    }

    private final List<FirstFrameListener> firstFrameListeners = new ArrayList<>();
    private boolean firstFrameDrawn;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Object>> sent = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    public void addFirstFrameListener(FirstFrameListener listener) {
        firstFrameListeners.add(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The engine draws into its own surface once the view has its place, whether or not its
        // parent is shown yet: the first layout stands for the first frame.
        if (!firstFrameDrawn) {
            firstFrameDrawn = true;
            for (FirstFrameListener listener : firstFrameListeners) listener.onFirstFrame();
        }
    }

    public void popRoute() {
        send("flutter/navigation", "popRoute");
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, Object message) {
        sent.computeIfAbsent(channel, name -> new ArrayList<>()).add(message);
    }

    public List<Object> sent(String channel) {
        return new ArrayList<>(sent.getOrDefault(channel, Collections.emptyList()));
    }

    public Object invokeMethod(String channel, String method, Object arguments) {
        Object[] reply = {null};
        // Only a success given before the handler returns is caught; a later answer yields null
        // here.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), value -> reply[0] = value);
        return reply[0];
    }
}
