/* Stand-in for Flutter's MethodChannel: Dart-side calls come from FlutterView.invokeMethod. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

/**
 * Stores handlers in FlutterView by name; Result lacks Flutter's error and notImplemented.
 */
public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
    }

    private final FlutterView messenger;
    private final String name;

    public MethodChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
