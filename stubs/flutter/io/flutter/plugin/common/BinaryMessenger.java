/*
 * Stand-in for the Flutter engine's messenger between Dart and the platform: a channel's handler
 * is registered under the channel's name.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
