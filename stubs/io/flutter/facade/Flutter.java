/*
 * Stand-in for the Flutter engine's add-to-app entry point. The engine and the Dart code are not
 * here: the view it makes plays the Dart side for a run (see FlutterView).
 */
package io.flutter.facade;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import io.flutter.view.FlutterView;

public final class Flutter {
    private Flutter() {}

    /**
     * initialRoute and lifecycle are ignored here, unlike Flutter.
     */
    public static FlutterView createView(Activity activity, Lifecycle lifecycle, String initialRoute) {
        return new FlutterView(activity);
    }
}
