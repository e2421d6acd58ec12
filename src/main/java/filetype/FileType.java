/*
 * Each constant pairs a file extension with the Base64 prefix its data starts with; detect tries
 * them in declared order and takes the first that passes either test.
 */
package filetype;

import java.util.Locale;

/** The image type of a Base64 image (plain or a data URL, told by its first bytes) or of a URL (by its extension). */
public enum FileType {
    PNG("png", "iVBORw0KGgo"),
    GIF("gif", "R0lGOD"),
    WEBP("webp", "UklGR"),
    JPEG("jpeg", "/9j/");

    private final String extension;
    private final String base64Head;

    FileType(String extension, String base64Head) {
        this.extension = extension;
        this.base64Head = base64Head;
    }

    public String getExtension() {
        return extension;
    }

    /** JPEG when nothing tells the type. */
    public static FileType detect(String dataOrUrl) {
        // With no comma, indexOf gives -1, so the whole string is checked as Base64.
        String data = dataOrUrl.substring(dataOrUrl.indexOf(',') + 1);
        String path = dataOrUrl.split("[?#]")[0].toLowerCase(Locale.ROOT);
        for (FileType type : values()) {
            // A URL ending in .jpg matches nothing here and still comes back as JPEG.
            if (data.startsWith(type.base64Head) || path.endsWith("." + type.extension)) {
                return type;
            }
        }
        return JPEG;
    }
}
