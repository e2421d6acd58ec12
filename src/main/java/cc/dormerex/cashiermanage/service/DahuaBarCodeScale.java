/*
 * Talks to a network barcode scale over one TCP socket on port 4001 and pushes goods records to
 * it. connect opens the socket and caches it. syncGoodsFromJson parses a goods list; on subscribe
 * it sends each item as a text command, reads one reply line per item, then sends a PLU table and
 * emits the items that failed. clearData and closeConnect work on the same socket. The class is
 * used as a process singleton, and App supplies the context through setContext. The Observables do
 * nothing until subscribed, and they run blocking socket I/O on whatever scheduler the subscriber
 * chooses.
 */
package cc.dormerex.cashiermanage.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.NetworkUtils;

public class DahuaBarCodeScale {
    private final String logTag = "DahuaBarCodeScale";
    /**
     * Shared by every operation. It is null until connect creates it and again after a successful
     * closeConnect.
     */
    private Socket socket;
    /**
     * Null until setContext runs; isAvailable and getLocalIpAddress read it.
     */
    private Context appContext;

    @Keep
    private static class GoodsData {
        public List<BarCodeScaleGoods> goodsList = new ArrayList<>();
    }

    @Keep
    public static class BarCodeScaleGoods{
        public String pluCode = "";
        public String code;
        public double price;
        public String unit;

        public String goodsName = "";
    }

    private static byte[] concat (byte[] a, byte[] b) {
        byte[] c= new byte[a.length+b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String toHex(byte b) {
        return bytesToHex(new byte[]{b});
    }

    /**
     * Gives two uppercase hex digits per byte; for example, {0x0A, 0xFF} becomes "0AFF".
     */
    private static String bytesToHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            String hexString = Integer.toHexString(bytes[i] & 0xFF);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            result += hexString.toUpperCase();
        }
        return result;
    }

    /**
     * Turns one character into decimal digit text that depends on how many bytes its encoding
     * takes. A two-byte encoding gives each byte's value minus 160 as two digits; a one-byte
     * encoding gives the byte's value plus 268 as four digits. Any other length gives an empty
     * string, which drops the character from the name.
     */
    private String encodeChar(char c) {
        byte[] bytes = new byte[0];
        String str = String.valueOf(c);
        try {
            bytes = str.getBytes("");
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
            e.printStackTrace();
        }

        if(bytes.length == 2) {
            String hex = "";
            for (int i = 0; i < bytes.length; i++) {
                // The toHex and parseInt round trip gives the byte's unsigned value from 0 to 255.
                // For byte 0xB0: 176 - 160 = 16, giving "16"; a result of 5 is padded to "05".
                String item = (Integer.parseInt(toHex(bytes[i]), 16) - 160) + "";
                if (item.length() == 1) {
                    item = '0' + item;
                }
                hex += item;
            }
            return hex;
        }
        else if(bytes.length == 1) {
            // For byte 0x41: 65 + 268 = 333, padded to "0333".
            String hex =  (Integer.parseInt(toHex(bytes[0]), 16) + 268 ) + "";
            while (hex.length() < 4)
                hex = '0' + hex;
            return hex;
        }
        return "";
    }

    /**
     * 获取 DahuaBarCodeScale 类的单例实例
     * @return DahuaBarCodeScale 类的实例
     */
    public static DahuaBarCodeScale getInstance() {
        // The holder class is initialised on the first call, which creates the single shared
        // instance lazily under the JVM's class-initialisation locking.
        return SingletonHolder.instance;
    }

    public DahuaBarCodeScale() {
    }

    private enum ResultCode {
        SUCCESS,   // 成功
        NOT_CONNECT, // 未连接
        FAIL // 发送失败
    }

    /**
     * Returns NOT_CONNECT without writing when there is no connected socket, and FAIL, reported to
     * Sentry, when the write throws. Only SUCCESS tells sendGoodsItem to read a reply.
     */
    private ResultCode writeBytes(byte[] commandBytes) {
        byte[] commandEndBytes = new byte[]{};
        try {
            if (this.socket != null &&  this.socket.isConnected() && this.socket.getOutputStream() != null) {
                byte[] commandWrapBytes = concat(commandBytes, commandEndBytes);
                this.socket.getOutputStream().write(commandWrapBytes);
                return ResultCode.SUCCESS;
            } else {
                return ResultCode.NOT_CONNECT;
            }
        } catch (IOException e) {

            Sentry.captureException(e);
            e.printStackTrace();
            return ResultCode.FAIL;
        }
    }

    private boolean sendGoodsItem(BarCodeScaleGoods barCodeScaleGoods) {
        String pluCode = barCodeScaleGoods.pluCode;
        String code = barCodeScaleGoods.code;
        // Going through Double.toString keeps the decimal text, so 12.5 becomes exactly 1250.
        // intValue then drops any fraction, so 0.015 becomes 1.
        BigDecimal priceMul100 = new BigDecimal(Double.toString(barCodeScaleGoods.price)).multiply(new BigDecimal(100));
        String price = String.valueOf(priceMul100.intValue());
        String unit = barCodeScaleGoods.unit;
        String goodsName = encodeName(barCodeScaleGoods.goodsName);

        // 前面补0
        while(pluCode.length() < 4)
            pluCode = '0' + pluCode;
        // Left-pads pluCode to four digits and price to six: "7" becomes "0007" and 1250 becomes
        // "001250". Longer values are left as they are.
        while(price.length() < 6)
            price = '0' + price;

        String commandText = String.format("", pluCode, code, price, unit, goodsName);
        byte[] commandBytes = commandText.getBytes();


        Log.i(logTag, "start send command:" + commandText);
        ResultCode result = writeBytes(commandBytes);
        Log.i(logTag, "end send command:" + result);
        // The reply is read only after a successful write. readLine blocks for at most the 5000 ms
        // read timeout set in connect; a timeout is an IOException, so the item counts as failed.
        if(result.equals(ResultCode.SUCCESS)) {
            Log.i(logTag, "start read result");
            // 读取结果
            try {
                InputStreamReader fromServer = new InputStreamReader(socket.getInputStream());
                BufferedReader reader = new BufferedReader(fromServer);
                String text = reader.readLine();
                Log.i(logTag, "end read result: " + text);
                Boolean isSuccess = text != null && text.length() > 0 && text.startsWith("");
                return isSuccess;
            }
            catch (IOException e) {
                Log.i(logTag, "end read result: " + e.getMessage());
                Sentry.captureException(e);
                e.printStackTrace();
            }

        };

        return false;
    }

    /**
     * Appends every number from 1 to 71 as four digits ("0005", "0042"), 284 characters in all,
     * then the trailing text, and sends it. The write result is ignored and no reply is read.
     */
    private void sendPluTable() {
        String plu = "";
        for (int i = 1; i <= 71; i++){
            if(String.valueOf(i).length() == 1) {
                plu += "000" + i;
            } else  if(String.valueOf(i).length() == 2) {
                plu += "00" + i;
            }
        }
        plu+= "";
        byte[] commandBytes = plu.getBytes();
        writeBytes(commandBytes);
    }

    /**
     * Concatenates the encodeChar output of each character, so "A" becomes "0333" and a name of n
     * one-byte characters gives 4n digits.
     */
    private String encodeName(String name) {
        String hex = "";
        for (int i = 0; i < name.length(); i++) {
            hex += encodeChar(name.charAt(i));
        }
        return hex;
    }

    private Observable<List<BarCodeScaleGoods>> syncGoodsList(List<BarCodeScaleGoods> goodsList) {
        return Observable.create(new ObservableOnSubscribe<List<BarCodeScaleGoods>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BarCodeScaleGoods>> emitter) {
                List<BarCodeScaleGoods> failList = new ArrayList<>();
                if (socket == null || !socket.isConnected()) {
                    Log.i(logTag, "fail syncGoodsList: socket not connect");
                    emitter.onError(new Throwable(""));
                    emitter.onComplete();
                    return;
                }
                for(BarCodeScaleGoods goods: goodsList) {
                    boolean result = sendGoodsItem(goods);
                    if(!result)
                        failList.add(goods);
                }
                sendPluTable();
                emitter.onNext(failList);
                emitter.onComplete();
                Log.i(logTag, String.format("success syncGoodsList: total-%s, fail-%s", goodsList.size(), failList.size()));
            }
        });
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }


    /**
     * Checks network availability through the stored context, so it depends on setContext having
     * run.
     */
    public boolean isAvailable() {
        return NetworkUtils.isNetworkAvailable(appContext);
    }

    /**
     * Returns true as soon as both writes and the flush complete without throwing; no reply from
     * the scale is read.
     */
    public boolean clearData() {
        Log.i(logTag, "start clearData");
        if (socket == null || !socket.isConnected()) {
            Log.i(logTag, "fail clearData: socket not connect");
            return false;
        }

        try {
            socket.getOutputStream().write(new byte[]{});
            socket.getOutputStream().write(new byte[]{});
            socket.getOutputStream().flush();
            Log.i(logTag, "success clearData");
            return true;
        } catch (IOException e) {
            Log.i(logTag, "fail clearData: " + e.getMessage());
            e.printStackTrace();
            Sentry.captureException(e);
        }
        return false;
    }

    /**
     * The field is cleared only when close succeeds. If close throws, the closed socket stays in
     * the field.
     */
    public void closeConnect() {
        Log.i(logTag, "start closeConnect");
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                Sentry.captureException(e);
                e.printStackTrace();
                Log.i(logTag, "fail closeConnect: " + e.getMessage());
            }
        }
        Log.i(logTag, "success closeConnect");
    }

    /**
     * Reuses a socket that is already connected without checking ip. An empty ip ends in onError.
     * Otherwise a new connection is attempted each time the Observable is subscribed.
     */
    public Observable<Socket> connect(String ip) {
        Log.i(logTag, "start connectToBarcodeScale");
        return Observable.create(new ObservableOnSubscribe<Socket>() {
            @Override
            public void subscribe(ObservableEmitter<Socket> emitter) {
                if (socket != null && socket.isConnected()) {
                    Log.i(logTag, "success connectToBarcodeScale: isConnected");
                    emitter.onNext(socket);
                    emitter.onComplete();
                    return;
                }

                if(Objects.equals(ip, "")) {
                    emitter.onError(new Throwable(""));
                    emitter.onComplete();
                    Log.i(logTag, "fail connectToBarcodeScale: ip not valid");
                    return;
                }

                try {
                    // The field is assigned before connect, so if connecting throws it holds an
                    // unconnected socket; isConnected then reports false and the next connect
                    // tries again.
                    socket = new Socket();
                    InetSocketAddress socketAddress = new InetSocketAddress(ip, 4001);
                    // Waits up to 10 seconds to connect. The 5-second read timeout set next bounds
                    // each reply read in sendGoodsItem.
                    socket.connect(socketAddress, 10000);
                    socket.setSoTimeout(5000);
                    if(socket != null && socket.isConnected()) {
                        emitter.onNext(socket);
                        emitter.onComplete();
                        Log.i(logTag, "success connectToBarcodeScale");
                    }
                    else {
                        emitter.onError(new Throwable(""));
                        emitter.onComplete();
                        Log.i(logTag, "fail connectToBarcodeScale: connect_fail");
                    }
                } catch (IOException e) {
                    Sentry.captureException(e);
                    e.printStackTrace();
                    emitter.onError(new Throwable("" + e.getMessage()));
                    emitter.onComplete();
                    Log.i(logTag, "fail connectToBarcodeScale: " + e.getMessage());
                }
            }
        });
    }

    public Observable<String> getLocalIpAddress() {
        Log.i(logTag, "start getLocalIpAddress");

        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    // Uses the context from setContext; any exception from the lookup is passed to
                    // onError.
                    String ip = NetworkUtils.getLocalIpAddress(appContext);
                    Log.i(logTag, "success getLocalIpAddress" + " " + ip);
                    emitter.onNext(ip);
                } catch (Exception e) {
                    Log.i(logTag, "error getLocalIpAddress: " + e.getMessage());
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        });
    }

    public void setContext(Context ctx) {
        appContext = ctx;
    }


    public Observable<List<BarCodeScaleGoods>> syncGoodsFromJson(String json) {
        Log.i(logTag, "start syncGoodsList： " + json);
        // Parsing happens when this method is called, not on subscribe, so a JSON error is thrown
        // to the caller instead of arriving through the Observable.
        final List<BarCodeScaleGoods> goodsList = new Gson().fromJson(json, GoodsData.class).goodsList;
        return syncGoodsList(goodsList);
    }

    /**
     * 私有静态内部类，用于创建 DahuaBarCodeScale 类的单例实例
     */
    private static abstract class SingletonHolder {
        public static final DahuaBarCodeScale instance = new DahuaBarCodeScale();
    }
}
