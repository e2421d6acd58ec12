/*
 * A process-wide singleton holding one string; setResult replaces it and getResult reads it.
 */
package holder;

/**
 * The face image (Base64) that the face screens leave for FaceLiveness to read after they finish.
 */
public class FaceResultHolder {
    private static final FaceResultHolder INSTANCE = new FaceResultHolder();
    /**
     * Starts empty rather than null, so a read before any set gets an empty string.
     */
    private String result = "";

    public static FaceResultHolder getInstance() {
        return INSTANCE;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
