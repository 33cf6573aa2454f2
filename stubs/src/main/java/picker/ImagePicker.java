/*
 * Stand-in for the image picker library, which no registry serves: it asks the system for one image
 * and reads the answer (a file Uri) back as the picker's selected items.
 */
package picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import media.MediaItem;

public class ImagePicker {
    private final Activity activity;
    private int maxSelectNum = 1;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker maxSelectNum(int num) {
        maxSelectNum = num;
        return this;
    }

    /** The system chooser gives one image; with none allowed nothing is asked. */
    public void forResult(int requestCode) {
        if (maxSelectNum < 1) return;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<MediaItem> getSelectedItems(Intent data) {
        List<MediaItem> items = new ArrayList<>();
        Uri uri = data == null ? null : data.getData();
        if (uri != null) {
            items.add(new MediaItem(uri.getPath()));
        }
        return items;
    }
}
