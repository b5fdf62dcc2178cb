/* Stand-in for Flutter's BasicMessageChannel: what is sent is kept by FlutterView for a run to read. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public final class BasicMessageChannel<T> {
    private final FlutterView messenger;
    private final String name;

    public BasicMessageChannel(FlutterView messenger, String name, StringCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, message);
    }
}
