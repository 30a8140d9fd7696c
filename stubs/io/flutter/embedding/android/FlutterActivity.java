// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity, the activity that hosts
// the Flutter UI (not served, and the Flutter UI is not part of this project): a plain Android
// Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
