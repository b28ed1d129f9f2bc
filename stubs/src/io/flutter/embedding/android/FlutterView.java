// Stand-in for the Flutter embedding's FlutterView (outside code, not served on Maven Central).
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

/** The view the Flutter UI draws into; here an empty frame. */
public class FlutterView extends FrameLayout {

  public FlutterView(Context context) {
    super(context);
  }
}
