// Stand-in for Flutter's v1 embedding (the host): what a background view runs.
package io.flutter.view;

public class FlutterRunArguments {
    public String bundlePath;
    public String entrypoint;
    public String libraryPath;
}
