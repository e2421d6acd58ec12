package res;

/** View ids of the normal capture screen, by the names the code uses. */
public final class Ids {
    public static final int cameraView = R.id.camera_surface_view;
    public static final int captureButton = R.id.capture_button;
    public static final int hintText = R.id.hint_text;
}
