package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {
    /** The image resource of that name, or null when it is missing or cannot be decoded. */
    public static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
