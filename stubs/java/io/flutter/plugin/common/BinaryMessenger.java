// Stand-in for Flutter's embedding (the host, not served by any registry): a messenger between
// the platform side and the Dart side. The one implementation is DartMessenger.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
