package cc.dormerex.cashiermanage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The barcode scale routes, driven as the page's Assistant drives them; the scale is a socket on 127.0.0.1:4001. */
@RunWith(RobolectricTestRunner.class)
public class DahuaBarCodeScaleTest {
    private final DahuaBarCodeScale scale = DahuaBarCodeScale.getInstance();

    @After
    public void disconnect() {
        scale.closeConnect();
    }

    /** The Assistant's chain: work on io, answer on the main thread; gives the value or the error. */
    private static Object await(Observable<?> source) throws InterruptedException {
        Object[] result = new Object[1];
        source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> result[0] = v, e -> result[0] = e);
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", result[0]);
        return result[0];
    }

    @Test
    public void connectSendGoodsClearAndDisconnect() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 4001));
        Thread device = new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                // answers the first goods item, then ends its replies: the second item fails
                s.getOutputStream().write("1\n".getBytes(StandardCharsets.US_ASCII));
                s.shutdownOutput();
                InputStream in = s.getInputStream();
                for (int b; (b = in.read()) >= 0; ) received.write(b);
            } catch (Exception ignored) {
            }
        });
        device.start();
        assertTrue(await(scale.connect2("127.0.0.1")) instanceof Socket);
        assertTrue(scale.isConnected2());

        String data = "{\"goodsList\":[{\"pluCode\":\"1\",\"code\":\"20001\",\"price\":12.5,\"unit\":\"4\",\"goodsName\":\"苹果\"},"
                + "{\"pluCode\":\"2\",\"code\":\"20002\",\"price\":3,\"unit\":\"4\",\"goodsName\":\"香蕉\"}]}";
        List<?> failList = (List<?>) await(scale.syncGoodsFromJson(data));
        assertEquals(1, failList.size());
        DahuaBarCodeScale.BarCodeScaleGoods failed = (DahuaBarCodeScale.BarCodeScaleGoods) failList.get(0);
        assertEquals("2", failed.pluCode);
        assertEquals("香蕉", failed.goodsName);

        assertTrue(scale.clearData());
        scale.closeConnect();
        assertFalse(scale.isConnected2());
        assertFalse(scale.clearData());
        device.join(5000);
        // the goods commands and the clear command carry the blanked literals; the PLU table 0001..0071 follows
        StringBuilder plu = new StringBuilder();
        for (int i = 1; i <= 71; i++) plu.append(String.format("%04d", i));
        assertEquals(plu.toString(), received.toString("US-ASCII"));
    }

    @Test
    public void nothingListeningFailsToConnectAndToSend() throws Exception {
        assertTrue(await(scale.connect2("127.0.0.1")) instanceof Throwable);
        assertFalse(scale.isConnected2());
        assertTrue(await(scale.connect2("")) instanceof Throwable);
        assertTrue(await(scale.syncGoodsFromJson("{\"goodsList\":[]}")) instanceof Throwable);
    }

    @Test
    public void localIpAddressIsAnIpv4Address() throws Exception {
        String ip = (String) await(scale.getLocalIpAddress());
        assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
    }
}
