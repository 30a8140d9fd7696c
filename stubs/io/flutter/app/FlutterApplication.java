// Stand-in for Flutter's io.flutter.app.FlutterApplication (Flutter's Android embedding is not
// served, and the app's Flutter UI is not part of this project): a plain Android Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
