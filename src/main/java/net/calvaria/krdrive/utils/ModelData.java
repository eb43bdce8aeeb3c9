/*
 * Immutable value that AllRecyclerViewAdapter reads when binding a row; image is passed to
 * setImageResource, so it must be a drawable resource id.
 */
package net.calvaria.krdrive.utils;

/**
 * One entry of a picker or of the ringtone list: the name shown under the image and the drawable
 * resource id of that image.
 */
public class ModelData {
    private final String name;
    private final int image;

    public ModelData(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }
}
