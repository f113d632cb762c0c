// Stand-in for Flutter's v1 embedding (the host): the activity's view, here only its engine.
package io.flutter.view;

import android.content.Context;

public class FlutterView extends FlutterNativeView {
    public FlutterView(Context context) {
        super(context, false);
    }
}
