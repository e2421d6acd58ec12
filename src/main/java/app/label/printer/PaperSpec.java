/*
 * Validates a JSON paper description and converts it to printer dots at a fixed 8 dots per
 * millimetre. parse first requires exactly eight known numeric keys. It then checks ranges and
 * that the canvas equals the paper size, swapped for quarter turns. Finally it derives dot sizes,
 * a 0–3 darkness level and a command code for the paper style. Every rejection raises the same
 * INVALID_PARAMS error.
 */
package app.label.printer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PaperSpec {
    private static final Set<String> allowedKeys = new HashSet<>(Arrays.asList(
            "widthMm", "heightMm", "canvasWidthMm", "canvasHeightMm",
            "rotate", "dotsPerMm", "density", "paperStyle"));
    private static final Set<Integer> validPaperStyles = new HashSet<>(Arrays.asList(0, 2, 7, 8, 13, 14));

    final int widthDots;
    final int heightDots;
    final int canvasWidthDots;
    final int canvasHeightDots;
    /**
     * Level 0–3 produced by densityToLevel.
     */
    final int darkness;
    final int paperStyle;
    /**
     * Code for the style from toCommandCode; continuous is true only for style 0.
     */
    final int paperStyleCode;
    final boolean continuous;

    /**
     * Only the six accepted styles map to a code; any other value throws invalidPaper.
     */
    static int toCommandCode(int paperStyle) throws PrinterException {
        switch (paperStyle) {
            case 0:
                return 0x30;
            case 2:
                return 0x31;
            case 7:
                return 0x38;
            case 8:
                return 0x32;
            case 13:
                return 0x39;
            case 14:
                return 0x33;
            default:
                throw invalidPaper();
        }
    }

    static int densityToLevel(int density) {
        if (density < 0 || density > 15) {
            throw new IllegalArgumentException("density must be between 0 and 15");
        }
        // Scales 0–15 to 0–3 with rounding: density 7 gives 1.4, so level 1; 8 gives 1.6, so level
        // 2; 15 gives 3.
        return Math.round(density * 3.0f / 15.0f);
    }

    static PaperSpec parse(JsonObject raw) throws PrinterException {
        // Key and type checks run first, so the get calls below never meet a missing or
        // non-numeric value.
        checkKeys(raw);
        double widthMm = raw.get("widthMm").getAsDouble();
        double heightMm = raw.get("heightMm").getAsDouble();
        double canvasWidthMm = raw.get("canvasWidthMm").getAsDouble();
        double canvasHeightMm = raw.get("canvasHeightMm").getAsDouble();
        int rotate = raw.get("rotate").getAsInt();
        int density = raw.get("density").getAsInt();
        int paperStyle = raw.get("paperStyle").getAsInt();
        // Height is capped in dots: 72 mm gives 576 and passes, while 72.07 mm rounds to 577 and
        // fails. Width may reach 300 mm.
        if (widthMm <= 0 || widthMm > 300.0
                || heightMm <= 0 || Math.round(heightMm * 8) > 576
                || canvasWidthMm <= 0 || canvasHeightMm <= 0
                || (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270)
                || raw.get("dotsPerMm").getAsInt() != 8
                || density < 0 || density > 15
                || !validPaperStyles.contains(paperStyle)) throw invalidPaper();
        // For 90 and 270 degrees the canvas must be the paper turned on its side. For example,
        // 40×30 mm rotated 90 needs a 30×40 mm canvas, within 0.001 mm.
        boolean quarterTurn = rotate == 90 || rotate == 270;
        double expectedCanvasWidth = quarterTurn ? heightMm : widthMm;
        double expectedCanvasHeight = quarterTurn ? widthMm : heightMm;
        if (Math.abs(canvasWidthMm - expectedCanvasWidth) >= 0.001
                || Math.abs(canvasHeightMm - expectedCanvasHeight) >= 0.001) throw invalidPaper();
        // Canvas dots are the paper dots swapped, computed from widthMm and heightMm rather than
        // from the canvas inputs. For example, 40×30 mm gives 320×240 paper dots and 240×320
        // canvas dots.
        return new PaperSpec(
                (int) Math.round(widthMm * 8),
                (int) Math.round(heightMm * 8),
                (int) Math.round(heightMm * 8),
                (int) Math.round(widthMm * 8),
                densityToLevel(density), paperStyle, toCommandCode(paperStyle),
                paperStyle == 0);
    }

    private PaperSpec(int widthDots, int heightDots, int canvasWidthDots, int canvasHeightDots,
               int darkness, int paperStyle, int paperStyleCode, boolean continuous) {
        this.widthDots = widthDots;
        this.heightDots = heightDots;
        this.canvasWidthDots = canvasWidthDots;
        this.canvasHeightDots = canvasHeightDots;
        this.darkness = darkness;
        this.paperStyle = paperStyle;
        this.paperStyleCode = paperStyleCode;
        this.continuous = continuous;
    }

    private static void checkKeys(JsonObject raw) throws PrinterException {
        // Equal size plus every key being allowed means the object holds exactly the eight keys; a
        // null object fails here too.
        if (raw == null || raw.entrySet().size() != allowedKeys.size()) throw invalidPaper();
        for (Map.Entry<String, JsonElement> entry : raw.entrySet()) {
            if (!allowedKeys.contains(entry.getKey()) || !isFiniteNumber(entry.getValue())) {
                throw invalidPaper();
            }
        }
        if (!isIntegerNumber(raw.get("rotate"))
                || !isIntegerNumber(raw.get("dotsPerMm"))
                || !isIntegerNumber(raw.get("density"))
                || !isIntegerNumber(raw.get("paperStyle"))) throw invalidPaper();
    }

    private static boolean isIntegerNumber(JsonElement element) {
        // Accepts 90.0 but rejects 90.5.
        return isFiniteNumber(element) && Math.floor(element.getAsDouble()) == element.getAsDouble();
    }

    private static boolean isFiniteNumber(JsonElement element) {
        // Numeric strings, booleans, nulls, nested values and NaN or infinite numbers all fail.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                && Double.isFinite(element.getAsDouble());
    }

    private static PrinterException invalidPaper() {
        return new PrinterException("INVALID_PARAMS", "汉印纸张参数不支持");
    }
}
