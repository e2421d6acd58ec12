package res;

/** Layouts of the capture screens, by the names the code uses. */
public final class Layouts {
    public static final int normalCapture = R.layout.activity_normal_capture;
}
