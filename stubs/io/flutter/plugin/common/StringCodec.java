/* Stand-in for Flutter's StringCodec: messages stay Java strings here, so there is nothing to encode. */
package io.flutter.plugin.common;

public final class StringCodec {
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {}
}
