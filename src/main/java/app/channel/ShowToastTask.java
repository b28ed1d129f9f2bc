/*
 * Builds and shows a custom toast, a rounded TextView placed near the bottom centre. It then posts
 * a CancelToastTask on the activity's main handler to hide the toast three seconds later. Colours
 * left null fall back to defaults.
 */
package app.channel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvaren.jsd.MainActivity;

/**
 * Runnable that shows a custom toast built on the application context.
 */
public final class ShowToastTask implements Runnable {

  public final MainActivity activity;
  public final Integer backgroundColor;
  public final Integer textColor;
  public final String message;
  public final boolean isError;

  public ShowToastTask(MainActivity activity, Integer backgroundColor,
      boolean isError, Integer textColor, String message) {
    this.activity = activity;
    this.backgroundColor = backgroundColor;
    this.isError = isError;
    this.textColor = textColor;
    this.message = message;
  }

  @Override
  public void run() {
    Context appContext = activity.getApplicationContext();
    // A null background picks one of two fixed colours depending on isError, and a null text
    // colour falls back to white.
    int bg = backgroundColor != null
        ? backgroundColor
        : Color.parseColor(isError ? "#D32F2F" : "#323232");
    int fg = textColor != null
        ? textColor
        : Color.WHITE;

    TextView tv = new TextView(appContext);
    tv.setText(message);
    tv.setTextColor(fg);
    tv.setTextSize(13f);
    float density = appContext.getResources().getDisplayMetrics().density;
    // Converts 14 dp to pixels, so at density 2.0 it gives 28 px on every side, because the
    // vertical padding equals the horizontal.
    int hPad = (int) (14 * density);
    int vPad = hPad;
    tv.setPadding(hPad, vPad, hPad, vPad);

    GradientDrawable bgDrawable = new GradientDrawable();
    // The corner radius is 10 dp, for example 20 px at density 2.0.
    bgDrawable.setCornerRadius(10 * density);
    bgDrawable.setColor(bg);
    tv.setBackground(bgDrawable);

    Toast toast = new Toast(appContext);
    // LENGTH_LONG only sets the longest time the toast can show; the cancel posted after show
    // hides it sooner.
    toast.setDuration(Toast.LENGTH_LONG);
    // Lifts the toast 64 dp above the bottom edge, for example 192 px at density 3.0.
    int yOffset = (int) (64 * appContext.getResources().getDisplayMetrics().density);
    toast.setGravity(
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
        0,
        yOffset);
    toast.setView(tv);
    toast.show();

    // Cancel the toast after 3 s
    activity.mainHandler.postDelayed(new CancelToastTask(toast, 0), 3000);
  }
}
