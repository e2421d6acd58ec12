package app.label.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbebex.www.jcprintersdk.JCPrintApi;

import cpcl.PrinterHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The page's label printer calls, made as WebAppInterface.jsBridgeInvokeMethod makes them, with a
 * bonded printer "P1" on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrinterModuleTest {
    private static final String[] TYPES = {"JC", "HPRT_ESC"};
    private static final String LABEL = "{\"goodsName\":\"%s\",\"count\":1,\"commands\":["
            + "{\"type\":\"TEXT\",\"xMm\":1,\"yMm\":1,\"widthMm\":40,\"heightMm\":5,\"text\":\"%<s\",\"fontSizeMm\":3},"
            + "{\"type\":\"BARCODE\",\"xMm\":1,\"yMm\":8,\"widthMm\":36,\"heightMm\":10,\"value\":\"6901234567892\"},"
            + "{\"type\":\"QRCODE\",\"xMm\":40,\"yMm\":8,\"widthMm\":9,\"heightMm\":9,\"value\":\"https://shop/%<s\"}]}";

    private LabelPrinterModule module;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("P1");
        shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        module = new LabelPrinterModule(Robolectric.buildActivity(AppCompatActivity.class).create().get());
    }

    @After
    public void tearDown() {
        PrinterHelper.openGate = JCPrintApi.connectGate = null;
        module.release();
    }

    @Test
    public void bindConnectAndRemoveForBothPrinterTypes() throws Exception {
        assertEquals("[\"JC\",\"HPRT_ESC\"]",
                data(call("getLabelPrinterCapabilities", "{}")).get("supportedPrinterTypes").toString());
        for (String type : TYPES) {
            String printer = "\"printerType\":\"" + type + "\"";
            assertState("UNCONFIGURED", null, call("getLabelPrinterState", "{" + printer + "}"));
            assertState("DISCONNECTED", "P1", call("bindLabelPrinter", "{" + printer + ",\"deviceName\":\" P1 \"}"));
            assertState("DISCONNECTED", "P1", call("getLabelPrinterState", "{" + printer + "}"));
            assertEquals("DEVICE_MISMATCH", code(call("connectLabelPrinter", "{" + printer + ",\"deviceName\":\"P2\"}")));
            assertState("CONNECTED", "P1", call("connectLabelPrinter", "{" + printer + ",\"deviceName\":\"P1\"}"));
            // the printer's own report of the connect arrives, and keeps it
            shadowOf(Looper.getMainLooper()).idle();
            assertState("CONNECTED", "P1", call("getLabelPrinterState", "{" + printer + "}"));
            assertState("DISCONNECTED", "P1", call("disconnectLabelPrinter", "{" + printer + "}"));
            // the cached address reconnects without a scan
            assertState("CONNECTED", "P1", call("connectLabelPrinter", "{" + printer + ",\"deviceName\":\"P1\"}"));
            assertState("UNCONFIGURED", null, call("removeLabelPrinter", "{" + printer + "}"));
        }
    }

    @Test
    public void jcPrintsTwoLabelsToCompletion() throws Exception {
        connect("JC");
        String taskId = data(call("startLabelPrint", "{\"jobs\":[" + String.format(LABEL, "Apple") + ","
                + String.format(LABEL, "Pear") + "],\"paper\":" + paper(3, 1) + "}")).get("taskId").getAsString();
        JsonObject task = awaitTask("JC", taskId, "COMPLETED");
        assertEquals(2, task.get("total").getAsInt());
        assertEquals(2, task.get("successCount").getAsInt());
        assertEquals(0, task.get("remainingCount").getAsInt());
        assertTrue(task.get("currentGoodsName").isJsonNull());
        assertEquals("TASK_NOT_FOUND", code(call("getLabelPrintTask", "{\"taskId\":\"nope\"}")));
    }

    @Test
    public void cancelEndsARunningJcTask() throws Exception {
        connect("JC");
        String taskId = data(call("startLabelPrint", "{\"jobs\":[" + String.format(LABEL, "Apple") + "],\"paper\":"
                + paper(3, 1) + "}")).get("taskId").getAsString();
        // a second print waits for the running one
        assertEquals("TASK_BUSY", code(call("startLabelPrint", "{\"jobs\":[" + String.format(LABEL, "Pear")
                + "],\"paper\":" + paper(3, 1) + "}")));
        assertEquals("CANCELLING", data(call("cancelLabelPrint", "{\"taskId\":\"" + taskId + "\"}")).get("status").getAsString());
        JsonObject task = awaitTask("JC", taskId, "CANCELLED");
        assertEquals(0, task.get("successCount").getAsInt());
        assertEquals(1, task.get("remainingCount").getAsInt());
    }

    @Test
    public void hprtPrintsAPngOfThePaperSizeAndFailsAnyOther() throws Exception {
        connect("HPRT_ESC");
        String taskId = hprtPrint(400, 240);
        JsonObject task = awaitTask("HPRT_ESC", taskId, "COMPLETED");
        assertEquals(1, task.get("successCount").getAsInt());

        task = awaitTask("HPRT_ESC", hprtPrint(240, 400), "FAILED");
        assertEquals("INVALID_PRINT_IMAGE", task.get("errorCode").getAsString());
        assertEquals("Apple", task.get("failedGoodsName").getAsString());
    }

    @Test
    public void paperWithAMissingKeyOrSevenDotsPerMmIsRejected() throws Exception {
        for (String type : TYPES) {
            connect(type);
            String job = type.equals("JC") ? String.format(LABEL, "Apple")
                    : "{\"goodsName\":\"Apple\",\"count\":1,\"imageBase64\":\"" + png(400, 240) + "\"}";
            JsonObject missing = JsonParser.parseString(paper(3, 2)).getAsJsonObject();
            missing.remove("density");
            JsonObject sevenDots = JsonParser.parseString(paper(3, 2)).getAsJsonObject();
            sevenDots.addProperty("dotsPerMm", 7);
            for (JsonObject paper : new JsonObject[]{missing, sevenDots}) {
                assertEquals("INVALID_PARAMS", code(call("startLabelPrint", "{\"printerType\":\"" + type
                        + "\",\"jobs\":[" + job + "],\"paper\":" + paper + "}")));
            }
        }
    }

    @Test
    public void aScanWaitsOutTheDiscoveryItCancelled() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice p2 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(p2).setName("P2");
        shadowOf(p2).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        data(call("bindLabelPrinter", "{\"deviceName\":\"P2\"}"));
        adapter.startDiscovery();
        BlockingQueue<JsonElement> answer = new LinkedBlockingQueue<>();
        module.invoke("connectLabelPrinter", JsonParser.parseString("{\"deviceName\":\"P2\"}").getAsJsonObject(), answer::add);
        // the system ends the discovery the scan cancelled, then starts the scan's own
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, p2));
        shadowOf(Looper.getMainLooper()).idle();
        assertState("CONNECTED", "P2", answer.poll(5, TimeUnit.SECONDS).getAsJsonObject());
    }

    @Test
    public void aConnectEndingAfterItsTimeoutIsClosed() throws Exception {
        // both printers answer only after the 8 s connect timeout
        CountDownLatch late = new CountDownLatch(1);
        PrinterHelper.openGate = JCPrintApi.connectGate = late;
        BlockingQueue<JsonElement> answers = new LinkedBlockingQueue<>();
        for (String type : TYPES) {
            String printer = "{\"printerType\":\"" + type + "\",\"deviceName\":\"P1\"}";
            data(call("bindLabelPrinter", printer));
            module.invoke("connectLabelPrinter", JsonParser.parseString(printer).getAsJsonObject(), answers::add);
        }
        for (String type : TYPES) {
            assertEquals("CONNECT_TIMEOUT", code(answers.poll(12, TimeUnit.SECONDS).getAsJsonObject()));
        }
        late.countDown();
        Thread.sleep(1000);
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(CpclPrinterSdk.getInstance(app).isOpened());
        assertEquals(-1, JcLabelPrinter.getInstance(app).getState());
    }

    @Test
    public void callsAfterReleaseFailWithSdkInitFailed() throws Exception {
        module.release();
        assertEquals("SDK_INIT_FAILED", code(call("getLabelPrinterCapabilities", "{}")));
        assertEquals("SDK_INIT_FAILED", code(call("getLabelPrinterState", "{\"printerType\":\"HPRT_ESC\"}")));
        assertEquals("SDK_INIT_FAILED", code(call("bindLabelPrinter", "{\"deviceName\":\"P1\"}")));
    }

    /** Makes one call as WebAppInterface.jsBridgeInvokeMethod does, and reads what window.callback1 gets. */
    private JsonObject call(String method, String params) throws Exception {
        String param = "{\"webPlatformCallbackName\":\"callback1\",\"params\":" + params + "}";
        JSONObject commonParam = new JSONObject(param).getJSONObject("params");
        BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
        assertTrue(module.isSupported(method));
        module.invoke(method, JsonParser.parseString(commonParam.toString()).getAsJsonObject(),
                ret -> scripts.add(LabelPrinterModule.buildCallbackScript("callback1", ret)));
        String script = scripts.poll();
        for (int i = 0; script == null && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            script = scripts.poll(25, TimeUnit.MILLISECONDS);
        }
        assertNotNull(method + " answered", script);
        String prefix = "window[\"callback1\"](";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(");"));
        return JsonParser.parseString(script.substring(prefix.length(), script.length() - 2)).getAsJsonObject();
    }

    private static JsonObject data(JsonObject result) {
        assertTrue(result.toString(), result.get("success").getAsBoolean());
        return result.getAsJsonObject("data");
    }

    private static String code(JsonObject result) {
        assertFalse(result.toString(), result.get("success").getAsBoolean());
        return result.getAsJsonObject("error").get("code").getAsString();
    }

    private static void assertState(String status, String deviceName, JsonObject result) {
        JsonObject state = data(result);
        assertEquals(status, state.get("status").getAsString());
        assertEquals(deviceName, state.get("deviceName").isJsonNull() ? null : state.get("deviceName").getAsString());
    }

    private void connect(String type) throws Exception {
        String printer = "\"printerType\":\"" + type + "\",\"deviceName\":\"P1\"";
        data(call("bindLabelPrinter", "{" + printer + "}"));
        assertState("CONNECTED", "P1", call("connectLabelPrinter", "{" + printer + "}"));
    }

    private JsonObject awaitTask(String type, String taskId, String status) throws Exception {
        String query = "{\"printerType\":\"" + type + "\",\"taskId\":\"" + taskId + "\"}";
        JsonObject task = data(call("getLabelPrintTask", query));
        for (int i = 0; i < 200 && !status.equals(task.get("status").getAsString()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            task = data(call("getLabelPrintTask", query));
        }
        assertEquals(task.toString(), status, task.get("status").getAsString());
        return task;
    }

    private String hprtPrint(int width, int height) throws Exception {
        return data(call("startLabelPrint", "{\"printerType\":\"HPRT_ESC\",\"jobs\":[{\"goodsName\":\"Apple\",\"count\":1,"
                + "\"imageBase64\":\"" + png(width, height) + "\"}],\"paper\":" + paper(8, 2) + "}")).get("taskId").getAsString();
    }

    /** A 50 x 30 mm label at 8 dots per mm. */
    private static String paper(int density, int paperStyle) {
        return "{\"widthMm\":50,\"heightMm\":30,\"canvasWidthMm\":50,\"canvasHeightMm\":30,\"rotate\":0,"
                + "\"dotsPerMm\":8,\"density\":" + density + ",\"paperStyle\":" + paperStyle + "}";
    }

    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
