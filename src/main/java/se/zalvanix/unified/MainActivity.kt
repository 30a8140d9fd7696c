package se.zalvanix.unified

import io.flutter.embedding.android.FlutterActivity

/**
 * The launcher activity: hosts the app's Flutter UI. Notifications and the call screen's home
 * button open it.
 */
class MainActivity : FlutterActivity()
