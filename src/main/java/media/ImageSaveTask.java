package media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.channel.ReplyErrorTask;
import app.channel.ReplySuccessTask;

import com.lorvaren.jsd.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an image file into the gallery (MediaStore images) on a worker thread and answers the
 * channel call with the new item's uri, or with save_failed. kind is the call site's case number
 * (2 for the export channel), its only case.
 */
public final class ImageSaveTask implements Runnable {

  private final MainActivity activity;
  private final String inputPath;
  private final String name;
  private final MethodChannel.Result result;

  public ImageSaveTask(MainActivity activity, String inputPath, String name,
      MethodChannel.Result result, int kind) {
    this.activity = activity;
    this.inputPath = inputPath;
    this.name = name;
    this.result = result;
  }

  @Override
  public void run() {
    try {
      Uri saved = save();
      activity.mainHandler.post(new ReplySuccessTask(result, saved.toString(), 1));
    } catch (Throwable e) {
      activity.mainHandler.post(new ReplyErrorTask(result, e, 1));
    }
  }

  private Uri save() throws IOException {
    String extension = "";
    int dot = inputPath.lastIndexOf('.');
    if (dot > inputPath.lastIndexOf('/')) {
      extension = inputPath.substring(dot);
    }
    String displayName = name != null && !name.isEmpty()
        ? name
        : "mockup_" + System.currentTimeMillis() + extension;
    String mimeType = URLConnection.guessContentTypeFromName(displayName);
    if (mimeType == null || !mimeType.startsWith("image/")) {
      mimeType = "image/png";
    }
    ContentResolver resolver = activity.getApplicationContext().getContentResolver();
    // The source is opened first, so a missing file fails before a gallery item is created.
    try (InputStream in = new FileInputStream(inputPath)) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
      values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
      Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The pending flag hides the item from other apps until its bytes are complete.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      }
      Uri item = resolver.insert(collection, values);
      if (item == null) {
        throw new IOException("MediaStore refused a new image");
      }
      try (OutputStream out = resolver.openOutputStream(item)) {
        if (out == null) {
          throw new IOException("Cannot write " + item);
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
        }
      } catch (IOException e) {
        // A half-written item would show as a broken image in the gallery.
        resolver.delete(item, null, null);
        throw e;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(item, values, null, null);
      }
      return item;
    }
  }
}
