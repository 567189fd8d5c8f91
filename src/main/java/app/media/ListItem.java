package app.media;

// an entry of the file list: its type (32 folder, 33 picture, 34 audio, 35 other file, 36 back), path and label
public final class ListItem {
    public int type;
    public String path;
    public String label;

    /**
     * The index argument is not kept; only type, path and label are stored.
     */
    public ListItem(int type, int index, String path, String label)
    {
        this.type = type;
        this.path = path;
        this.label = label;
    }
}
