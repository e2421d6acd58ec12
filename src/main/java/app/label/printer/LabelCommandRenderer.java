/*
 * Checks a JSON array of drawing commands against a canvas description, then replays them as draw
 * calls on a LabelPrinterSdk and returns the label JSON the SDK generates. renderLabel is the only
 * entry point. It validates the canvas and runs validateCommand on each command, then calls
 * drawEmpty, drawElement for each command and generateLabelJson, in that order. The validation
 * helpers throw PrinterException with code INVALID_PARAMS. drawElement and the opt/parse helpers
 * assume validation already passed and read fields without checks. Failures leave renderLabel
 * undeclared through sneakyThrow.
 */
package app.label.printer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 精臣 SDK 绘制命令转换器：将 JSON 绘制命令校验后转为 SDK 画布命令。
 */
final class LabelCommandRenderer {
    /** SDK 支持的旋转角度 */
    private static final Set ALLOWED_ROTATIONS = new HashSet<>(Arrays.asList(0, 90, 180, 270));

    private final LabelPrinterSdk printer;

    LabelCommandRenderer(LabelPrinterSdk printer) {
        this.printer = printer;
    }

    /** 从 JSON 数组构建四个布尔值的字体样式 */
    private static boolean[] parseFontStyle(JsonElement value) {
        // A missing or non-array value means all four styles are off. For an array, four elements
        // are read by index, so a shorter one would throw; validateCommand only admits arrays of
        // exactly four booleans.
        if (value == null || !value.isJsonArray()) return new boolean[] {false, false, false, false};
        JsonArray array = value.getAsJsonArray();
        boolean[] out = new boolean[4];
        for (int i = 0; i < 4; i++) out[i] = array.get(i).getAsBoolean();
        return out;
    }

    /** 绘制单个对象：根据 type 分发到对应 API */
    private void drawElement(JsonObject obj) {
        // Reads fields without checks because validateCommand has already accepted this object:
        // type is one of five names and the coordinates are finite numbers. JSON numbers are
        // narrowed to float for the SDK.
        String type = obj.get("type").getAsString().toUpperCase(Locale.ROOT);
        float x = obj.get("xMm").getAsFloat();
        float y = obj.get("yMm").getAsFloat();
        float w = obj.get("widthMm").getAsFloat();
        float h = obj.get("heightMm").getAsFloat();
        int rotate = obj.has("rotate") ? obj.get("rotate").getAsInt() : 0;
        // Parsed for every type, but only LINE and RECTANGLE use it; an absent field gives an
        // empty array.
        float[] dashWidth = parseFloatArray(obj.get("dashWidthMm"));
        if ("TEXT".equals(type)) {
            // A missing or blank fontFamily falls back to ZT001, the same font name renderLabel
            // passes to drawEmpty.
            String fontFamily = obj.has("fontFamily")
                    && !obj.get("fontFamily").getAsString().trim().isEmpty() ? obj.get("fontFamily").getAsString() : "ZT001";
            printer.drawText(x, y, w, h, obj.get("text").getAsString(), fontFamily,
                    obj.get("fontSizeMm").getAsFloat(), rotate, optInt(obj, "textAlignHorizontal", 0),
                    optInt(obj, "textAlignVertical", 0), optInt(obj, "lineMode", 0),
                    optFloat(obj, "letterSpacingMm", 0), optFloat(obj, "lineSpacingMm", 0),
                    parseFontStyle(obj.get("fontStyle")));
        } else if ("LINE".equals(type)) {
            printer.drawLine(x, y, w, h, rotate, optInt(obj, "lineType", 1), dashWidth);
        } else if ("RECTANGLE".equals(type)) {
            // These defaults match the ones validateCommand checked: corner radius 0, line width
            // 0.5 and line type 1.
            printer.drawRectangle(x, y, w, h, rotate, optFloat(obj, "cornerRadiusMm", 0),
                    optFloat(obj, "lineWidthMm", 0.5f), optInt(obj, "lineType", 1), dashWidth);
        } else if ("BARCODE".equals(type)) {
            // The defaults 3 for fontSizeMm and 5 for textHeightMm are the same values
            // validateCommand range-checked against the barcode height.
            printer.drawBarcode(x, y, w, h, obj.get("value").getAsString(),
                    optFloat(obj, "fontSizeMm", 3), rotate, optFloat(obj, "textHeightMm", 5),
                    optInt(obj, "textPosition", 0));
        } else {
            // Any type not matched above is QRCODE, because validation allows only five types;
            // codeType is fixed at 31.
            printer.drawQrCode(x, y, w, h, obj.get("value").getAsString(), 31, rotate);
        }
    }

    /**
     * Throws INVALID_PARAMS unless the element is a finite JSON number; a numeric string such as
     * "5" is rejected because it is not a number primitive.
     */
    private static double requireNumber(JsonElement value) throws PrinterException {
        if (!isFiniteNumber(value)) throw invalidParams("数值字段非法");
        return value.getAsDouble();
    }

    /**
     * Reads every element as a float; an absent or non-array value gives an empty array.
     */
    private static float[] parseFloatArray(JsonElement value) {
        if (value == null || !value.isJsonArray()) return new float[0];
        JsonArray array = value.getAsJsonArray();
        float[] out = new float[array.size()];
        for (int i = 0; i < array.size(); i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    private static float optFloat(JsonObject obj, String key, float fallback) {
        // Returns the fallback only when the key is absent; a present value is converted without a
        // type check.
        return obj.has(key) ? obj.get(key).getAsFloat() : fallback;
    }

    private static int optInt(JsonObject obj, String key, int fallback) {
        return obj.has(key) ? obj.get(key).getAsInt() : fallback;
    }

    /** 构造参数非法异常 */
    private static PrinterException invalidParams(String message) {
        return new PrinterException("INVALID_PARAMS", message);
    }

    /** 布尔值校验 */
    private static boolean isBoolean(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
    }

    /** 有限数值校验 */
    private static boolean isFiniteNumber(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        // Accepts only number primitives whose double value is finite; strings, booleans, JSON
        // null, arrays and objects fail.
        return primitive.isNumber() && Double.isFinite(primitive.getAsDouble());
    }

    /** 非空字符串校验 */
    private static boolean isNonEmptyString(JsonElement value) {
        // Whitespace-only strings count as empty, so "  " fails.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && !value.getAsString().trim().isEmpty();
    }

    /** 可选数值校验 */
    private static double optNumber(
            JsonObject object,
            String field,
            double fallback
    ) throws PrinterException {
        // An absent field yields the fallback, but a present one must be a finite number or
        // INVALID_PARAMS is thrown.
        return object.has(field) ? requireNumber(object.get(field)) : fallback;
    }

    private static double requireNumberField(
            JsonObject object,
            String field,
            String message
    ) throws PrinterException {
        if (!object.has(field) || !isFiniteNumber(object.get(field))) {
            throw invalidParams(message);
        }
        return object.get(field).getAsDouble();
    }

    private static int requireIntIn(
            JsonObject object,
            String field,
            Set allowed,
            String message
    ) throws PrinterException {
        if (!object.has(field) || !isFiniteNumber(object.get(field))) {
            throw invalidParams(message);
        }
        double value = object.get(field).getAsDouble();
        // Rejects fractional values before the int cast. 90.0 passes as 90, while 90.5 would
        // truncate to 90 and so is stopped by the floor check.
        if (Math.floor(value) != value || !allowed.contains((int) value)) {
            throw invalidParams(message);
        }
        return (int) value;
    }

    private static String requireString(
            JsonObject object,
            String field,
            String message
    ) throws PrinterException {
        // The field must be a JSON string; an empty string is accepted here and left to the caller
        // to reject.
        if (!object.has(field) || !object.get(field).isJsonPrimitive()
                || !object.getAsJsonPrimitive(field).isString()) {
            throw invalidParams(message);
        }
        return object.get(field).getAsString();
    }

    /** 构造整数集合 */
    private static Set setOf(final Integer... values) {
        // Builds a new mutable set of boxed Integers, which validateEnumField and requireIntIn
        // query with a boxed int.
        return new HashSet(Arrays.asList(values));
    }

    private void validateCommand(
            JsonObject command,
            double canvasWidthMm,
            double canvasHeightMm
    ) throws PrinterException {
        // Type matching ignores case: "text" and "Text" both become TEXT.
        String type = requireString(
                command,
                "type",
                "命令缺少 type"
        ).toUpperCase(Locale.ROOT);
        if (!Arrays.asList("TEXT", "LINE", "RECTANGLE", "BARCODE", "QRCODE")
                .contains(type)) {
            throw invalidParams("不支持的命令 type");
        }
        // Field whitelist: the common fields plus those of the command's type. Any other key
        // rejects the whole command, so a LINE carrying fontSizeMm fails.
        Set fields = new HashSet(Arrays.asList(
                "key",
                "type",
                "xMm",
                "yMm",
                "widthMm",
                "heightMm",
                "rotate"
        ));
        if ("TEXT".equals(type)) fields.addAll(Arrays.asList(
                "text", "fontFamily", "fontSizeMm", "textAlignHorizontal",
                "textAlignVertical", "lineMode", "letterSpacingMm",
                "lineSpacingMm", "fontStyle"
        ));
        else if ("BARCODE".equals(type)) fields.addAll(Arrays.asList(
                "value", "fontSizeMm", "textHeightMm", "textPosition"
        ));
        else if ("QRCODE".equals(type)) fields.add("value");
        else if ("LINE".equals(type)) fields.addAll(Arrays.asList(
                "lineType", "dashWidthMm"
        ));
        else fields.addAll(Arrays.asList(
                "lineWidthMm", "cornerRadiusMm", "lineType", "dashWidthMm"
        ));
        for (Map.Entry entry : command.entrySet()) {
            if (!fields.contains(entry.getKey())) {
                throw invalidParams("命令包含不支持的字段");
            }
        }
        // key is optional, but when given it must be a non-blank string.
        if (command.has("key") && !isNonEmptyString(command.get("key"))) {
            throw invalidParams("命令 key 不能为空");
        }
        double x = requireNumberField(command, "xMm", "命令缺少数值字段 xMm");
        double y = requireNumberField(command, "yMm", "命令缺少数值字段 yMm");
        double width = requireNumberField(
                command,
                "widthMm",
                "命令缺少数值字段 widthMm"
        );
        double height = requireNumberField(
                command,
                "heightMm",
                "命令缺少数值字段 heightMm"
        );
        // The box must have positive size and lie fully inside the canvas. On a 60×40 canvas, x=50
        // with width=12 ends at 62 and is rejected; x=48 with width=12 ends exactly at 60 and
        // passes.
        if (x < 0 || y < 0 || width <= 0 || height <= 0
                || x + width > canvasWidthMm || y + height > canvasHeightMm) {
            throw invalidParams(String.format(
                    Locale.ROOT,
                    "命令坐标超出 %.1f×%.1fmm 画布",
                    canvasWidthMm,
                    canvasHeightMm
            ));
        }
        // rotate is optional on every type; when present it must be 0, 90, 180 or 270.
        validateEnumField(command, "rotate", ALLOWED_ROTATIONS);
        if ("TEXT".equals(type)) {
            if (!isNonEmptyString(command.get("text"))) {
                throw invalidParams("TEXT text 不能为空");
            }
            double fontSize = requireNumberField(
                    command,
                    "fontSizeMm",
                    "命令缺少数值字段 fontSizeMm"
            );
            // fontSizeMm must be positive and no larger than the canvas height used for
            // validation.
            if (fontSize <= 0 || fontSize > canvasHeightMm) {
                throw invalidParams("TEXT fontSizeMm 必须大于 0");
            }
            validateEnumField(
                    command,
                    "textAlignHorizontal",
                    setOf(0, 1, 2)
            );
            validateEnumField(command, "textAlignVertical", setOf(0, 1, 2));
            validateEnumField(command, "lineMode", setOf(0, 1, 2, 3, 4, 5, 6));
            checkNonNegative(command, "letterSpacingMm");
            checkNonNegative(command, "lineSpacingMm");
            // fontFamily, when present, must be a string primitive; blank strings pass here and
            // are replaced by ZT001 in drawElement.
            if (command.has("fontFamily") && !command.get("fontFamily").isJsonPrimitive()
                    || command.has("fontFamily") && !command.getAsJsonPrimitive("fontFamily")
                    .isString()) {
                throw invalidParams("fontFamily 必须是字符串");
            }
            if (command.has("fontStyle")) {
                JsonElement style = command.get("fontStyle");
                if (!style.isJsonArray() || style.getAsJsonArray().size() != 4) {
                    throw invalidParams(
                            "TEXT fontStyle 必须包含四个布尔值"
                    );
                }
                for (JsonElement item : style.getAsJsonArray()) {
                    if (!isBoolean(item))
                        throw invalidParams(
                                "TEXT fontStyle 元素必须是布尔值"
                        );
                }
            }
            // Each type branch returns once it is checked, so no later type checks run for it.
            return;
        }
        if ("BARCODE".equals(type)) {
            if (!isNonEmptyString(command.get("value"))) {
                throw invalidParams("BARCODE value 不能为空");
            }
            // Defaults take part in the range check: a barcode 4mm high with no textHeightMm is
            // rejected because the default 5 exceeds 4.
            checkRange(
                    optNumber(command, "fontSizeMm", 3),
                    height,
                    "fontSizeMm"
            );
            checkRange(
                    optNumber(command, "textHeightMm", 5),
                    height,
                    "textHeightMm"
            );
            validateEnumField(command, "textPosition", setOf(0, 1, 2));
            return;
        }
        if ("QRCODE".equals(type)) {
            if (!isNonEmptyString(command.get("value"))) {
                throw invalidParams("QRCODE value 不能为空");
            }
            return;
        }
        if ("LINE".equals(type)) {
            validateLine(command);
            return;
        }
        // Only RECTANGLE reaches this point; it shares the line type and dash rules with LINE.
        validateLine(command);
        // A 10×4mm rectangle allows lineWidthMm up to 4 and cornerRadiusMm up to 2.
        checkRange(
                optNumber(command, "lineWidthMm", 0.5),
                Math.min(width, height),
                "lineWidthMm"
        );
        checkNonNegative(command, "cornerRadiusMm");
        if (optNumber(command, "cornerRadiusMm", 0) > Math.min(width, height) / 2) {
            throw invalidParams("cornerRadiusMm 超出范围");
        }
    }

    private void validateLine(JsonObject command) throws PrinterException {
        // lineType is optional; when present it must be 1 or 2.
        validateEnumField(command, "lineType", setOf(1, 2));
        if (!command.has("dashWidthMm")) return;
        // A dash array is allowed only with an explicit lineType of 2 and must hold exactly two
        // positive finite numbers: [1, 0.5] passes, while [1] or [1, 0] fails.
        if (!command.has("lineType") || requireNumber(
                command.get("lineType")
        ) != 2 || !command.get("dashWidthMm").isJsonArray()
                || command.getAsJsonArray("dashWidthMm").size() != 2) {
            throw invalidParams("dashWidthMm 仅允许虚线使用两个正数");
        }
        for (JsonElement item : command.getAsJsonArray("dashWidthMm")) {
            if (!isFiniteNumber(item) || item.getAsDouble() <= 0) {
                throw invalidParams("dashWidthMm 元素必须是正有限数值");
            }
        }
    }

    private static void validateEnumField(
            JsonObject object,
            String field,
            Set allowed
    ) throws PrinterException {
        // Absent fields pass; present ones must be finite, whole and in the allowed set.
        if (!object.has(field)) return;
        double value = requireNumber(object.get(field));
        if (Math.floor(value) != value || !allowed.contains((int) value)) {
            throw invalidParams(field + " 枚举值非法");
        }
    }

    private static void checkNonNegative(
            JsonObject object,
            String field
    ) throws PrinterException {
        // An absent field passes; a present one must be a finite number of zero or more.
        if (object.has(field) && requireNumber(object.get(field)) < 0) {
            throw invalidParams(field + " 必须是非负有限数值");
        }
    }

    private static void checkRange(
            double value,
            double maxMm,
            String field
    ) throws PrinterException {
        // The valid range excludes 0 and includes maxMm.
        if (!Double.isFinite(value) || value <= 0 || value > maxMm) {
            throw invalidParams(field + " 超出有效范围");
        }
    }

    /** 渲染整张标签：校验 → 画布参数 → 逐个绘制 → 读取 JSON 结果 */
    synchronized String renderLabel(
            JsonArray commands,
            JsonObject canvas
    ) {
        // The outer catch sends every thrown value through sneakyThrow, so PrinterException leaves
        // this method without a throws clause.
        try {
            double widthMm = requireNumberField(
                    canvas,
                    "canvasWidthMm",
                    "画板参数非法"
            );
            double heightMm = requireNumberField(
                    canvas,
                    "canvasHeightMm",
                    "画板参数非法"
            );
            // The canvas rotation is required, unlike the optional rotate on each command.
            int rotate = requireIntIn(
                    canvas,
                    "rotate",
                    ALLOWED_ROTATIONS,
                    "画板参数非法"
            );
            // Width and height are already known to be finite; this adds positivity and a
            // non-empty command list. An empty commands array with a valid canvas gives the
            // empty-commands message, while widthMm 0 with one command gives the canvas message.
            if (widthMm <= 0 || heightMm <= 0 || commands == null
                    || commands.size() == 0) {
                throw invalidParams(
                        commands == null || commands.size() == 0
                                ? "绘制命令不能为空"
                                : "画板参数非法"
                );
            }
            // 校验坐标时画布至少按 60×40mm 计算
            double commandWidth = Math.max(widthMm, 60.0);
            // A 50×30 canvas is checked as 60×40 and an 80×30 canvas as 80×40; drawEmpty still
            // receives the real widthMm and heightMm.
            double commandHeight = Math.max(heightMm, 40.0);
            // All commands are validated before any draw call, so a bad command throws before the
            // SDK canvas is touched.
            for (JsonElement command : commands) {
                if (command == null || !command.isJsonObject()) {
                    throw invalidParams("命令必须是对象");
                }
                validateCommand(
                        command.getAsJsonObject(),
                        commandWidth,
                        commandHeight
                );
            }
            try {
                // Passes ZT001 as the only font name, the same name drawElement uses as its
                // fallback.
                printer.drawEmpty(
                        (float) widthMm,
                        (float) heightMm,
                        rotate,
                        Collections.singletonList("ZT001")
                );
                for (JsonElement command : commands) {
                    drawElement(command.getAsJsonObject());
                }
                // A null or empty result is treated as a failure rather than parsed.
                byte[] bytes = printer.generateLabelJson();
                if (bytes == null || bytes.length == 0) {
                    throw new PrinterException(
                            "SDK_DRAWING_JSON_FAILED",
                            "SDK 生成标签 JSON 失败"
                    );
                }
                String json = new String(
                        bytes,
                        StandardCharsets.UTF_8
                );
                // Parse errors from malformed SDK output are RuntimeExceptions and become
                // SDK_DRAWING_INIT_FAILED below.
                JsonElement root = JsonParser.parseString(json);
                if (!root.isJsonObject() || !root.getAsJsonObject().has("elements")
                        || !root.getAsJsonObject().get("elements").isJsonArray()) {
                    throw new PrinterException(
                            "SDK_DRAWING_JSON_FAILED",
                            "SDK 生成标签 JSON 失败"
                    );
                }
                // Each command must yield exactly one element: 3 commands and 2 elements throw
                // SDK_DRAWING_JSON_FAILED naming both counts.
                int expectedCount = commands.size();
                int actualCount = root.getAsJsonObject().getAsJsonArray(
                        "elements"
                ).size();
                if (actualCount != expectedCount) {
                    throw new PrinterException(
                            "SDK_DRAWING_JSON_FAILED",
                            "SDK 标签 JSON 元素数不匹配（命令数 "
                                    + expectedCount + "，元素数 " + actualCount + "）"
                    );
                }
                // Returns the SDK's JSON text unchanged, not the parsed tree.
                return json;
            } catch (PrinterException e) {
                // Rethrown as is so the specific codes above are not replaced by the generic code
                // below.
                throw e;
            } catch (RuntimeException e) {
                // Any other runtime failure during drawing, including Gson access errors in
                // drawElement, becomes this code; the original exception is not attached.
                throw new PrinterException(
                        "SDK_DRAWING_INIT_FAILED",
                        "SDK 绘制环境初始化失败"
                );
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 不声明受检异常，原样抛出 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the throwable is rethrown unchanged while
        // the compiler treats T as unchecked at the call site. The declared RuntimeException
        // return type lets callers write throw.
        throw (T) thrown;
    }
}
