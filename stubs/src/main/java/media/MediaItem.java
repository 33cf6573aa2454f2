/*
 * Stand-in for the image picker library's selected item: a local image path, never edited here.
 */
package media;

public class MediaItem {
    private final String path;

    public MediaItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isEdited() {
        return false;
    }

    public String getOriginalPath() {
        return path;
    }
}
