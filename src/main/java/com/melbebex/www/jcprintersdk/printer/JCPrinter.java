/*
 * Holds the SDK's one active printer connection and sends every label job and settings command
 * through it. init builds the Bluetooth helper, and setGlobalCallback must supply a callback
 * before any connect method will succeed. A connect then replaces any earlier `printer`, either as
 * a third-party printer or through JcConnHelper over Bluetooth or Wi-Fi. startJob creates a
 * single-thread pool per job; pause and resume queue onto that pool, and endJob or cancelJob run
 * there with a timeout and then shut it down. Disconnect events from the connection or the
 * Bluetooth listener go to passiveDisconnect, which clears `printer` and `printerName` and
 * notifies `globalCallback`.
 */
package com.melbebex.www.jcprintersdk.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.CommandLock;
import com.melbebex.www.jcprintersdk.Logger;
import com.melbebex.www.jcprintersdk.ManufacturerResolver;
import com.melbebex.www.jcprintersdk.bean.BaseResult;
import com.melbebex.www.jcprintersdk.bean.BluetoothPrinter;
import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnDisconnect;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.bean.PaperInfoResult;
import com.melbebex.www.jcprintersdk.bean.RfidParameterResult;
import com.melbebex.www.jcprintersdk.bean.StartJobParameter;
import com.melbebex.www.jcprintersdk.bean.ThirdJobParam;
import com.melbebex.www.jcprintersdk.bean.WifiConfigureParameter;
import com.melbebex.www.jcprintersdk.bean.WifiPrinter;
import com.melbebex.www.jcprintersdk.callback.GetData;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.SearchCallback;
import com.melbebex.www.jcprintersdk.controller.AutoPrinter;
import com.melbebex.www.jcprintersdk.controller.Printer;
import com.melbebex.www.jcprintersdk.controller.ThirdPrinter;
import com.melbebex.www.jcprintersdk.util.BluetoothUtil;
import com.melbebex.www.jcprintersdk.util.JcConnHelper;
import com.melbebex.www.jcprintersdk.util.PrinterManufacturer;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * SDK初始化 / 搜索 / 连接 / 断开
 */
public class JCPrinter {

    /**
     * Set by init; both connect methods return false while it is null.
     */
    public Context context;
    /**
     * Replaced by a new helper on each JC Bluetooth or Wi-Fi connect, always wrapping
     * internalCallback.
     */
    public JcConnHelper connHelper;
    /**
     * The active connection, or null when none; hasPrinter tests this, and command methods either
     * check it or go through callPrinter.
     */
    public Printer printer;
    //处理工作线程
    public ExecutorService executorService;
    /**
     * Name of the connected printer, or "" after a close or disconnect; the Bluetooth listener
     * matches it against a disconnected address, and the reuse check compares it with the
     * requested name.
     */
    public volatile String printerName = "";
    public GlobalCallback globalCallback;
    public BluetoothUtil bluetoothUtil;
    public SearchCallback<BluetoothPrinter> bluetoothSearchCallback;
    /**
     * Handed to every connection, so OnDisconnect is turned into passiveDisconnect, which sends
     * its own OnDisconnect to `globalCallback`; all other events are forwarded unchanged.
     */
    public GlobalCallback internalCallback = new GlobalCallback() {
        @Override
        public void sdkCallback(OnBaseData callBack) {
            if (callBack instanceof OnDisconnect) {//蓝牙断开或蓝牙被关闭
                passiveDisconnect();
            } else {
                globalCallback.sdkCallback(callBack);
            }
        }
    };
    /**
     * Updated only by a successful JC Bluetooth connect or a reuse, and read as the start of the
     * 3000 ms reuse window.
     */
    public long lastConnectTime = 0;//毫秒
    /**
     * True while connectBluetoothPrinter runs, so the listener ignores a disconnect for the
     * current address during a reconnect.
     */
    public boolean connecting = false;//连接锁

    /**
     * Returns false on null context without touching any state; it must run before
     * searchBluetooth, cancelSearch or a connect, because they use `bluetoothUtil` created here.
     */
    public boolean init(Context context) {
        if (context == null)
            return false;
        this.context = context;
        bluetoothUtil = new BluetoothUtil(context);
        bluetoothUtil.setBluetoothOffListener(new BluetoothUtil.BluetoothOffListener() {
            @Override
            public void disconnect(String address) {
                // Only a disconnect of the printer now held counts, and not while a connect is in
                // progress.
                if (address.equals(printerName) && !connecting) {
                    passiveDisconnect();
                }
            }

            @Override
            public void off() {
                // Bluetooth switched off always drops the connection, even mid-connect.
                passiveDisconnect();
            }
        });
        return true;
    }

    /**
     * 设置SDK的标签回调
     */
    public void setGlobalCallback(GlobalCallback callback) {
        globalCallback = callback;
    }

    /**
     * 开始搜索蓝牙设备
     */
    public void searchBluetooth(int type, SearchCallback<BluetoothPrinter> callback) {
        // The callback is also kept in a field, besides being passed to the search.
        bluetoothSearchCallback = callback;
        bluetoothUtil.getBluetoothPrinter(type, callback);
    }

    /**
     * 开始搜索WIFI打印机设备
     *
     * @param deviceCallback 搜索结果回调
     */
    public void searchWifi(SearchCallback<WifiPrinter> deviceCallback) {
        UdpUtil.search(deviceCallback, 5);
    }

    /**
     * 取消搜索
     * 0 蓝牙, 1 WIFI, 其他值两者都取消
     */
    public void cancelSearch(int connType){

        if(connType == 0){

            bluetoothUtil.cancelDiscovery();

        }else if(connType == 1){

            UdpUtil.cancel();

        }else{

            bluetoothUtil.cancelDiscovery();
            UdpUtil.cancel();
        }
    }

    /**
     * 开启蓝牙打印
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean connectBluetoothPrinter(BluetoothPrinter bp){
        // Set before anything else and cleared in finally, so every return path, including the
        // early false returns, resets it.
        connecting = true;
        Logger.info("JCPrinter", "connectBluetoothPrinter", "外部调用");
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bp.macAddress);
            // An ongoing discovery scan is stopped before connecting.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            //蓝牙
            bluetoothUtil.connType = 0;
            if (device == null || context == null || globalCallback == null)
                return false;
            PrinterManufacturer manufacturer;
            //三方打印机逻辑
            if ((manufacturer = ManufacturerResolver.resolve(bp.printerName)) == PrinterManufacturer.T2
                    || manufacturer == PrinterManufacturer.DeTong || manufacturer == PrinterManufacturer.zicox) {
                closeForSwitch(manufacturer);
                ThirdPrinter thirdPrinter = new ThirdPrinter(internalCallback);
                // Assigned before conn so events during the connect find it; on failure it is
                // reset to null and the name to "".
                printer = thirdPrinter;
                boolean connected = thirdPrinter.conn(context, manufacturer, bp.macAddress);
                if (!connected) {
                    printer = null;
                    printerName = "";
                    return false;
                }
                printerName = bp.printerName;
                return true;
            }
            //获取上次连接时间
            boolean isLess = (System.currentTimeMillis() - lastConnectTime) < 3000;//小于3000毫秒
            Logger.info("JCPrinter", "openPrinterByAddress", "isLess：  " + isLess);
            //如果曾经连接过，则不用再走连接流程了
            if (printerName != null && printerName.equals(bp.printerName) && isLess) {//表示还连接着
                try {
                    Logger.info("JCPrinter", "openPrinterByAddress", "return 0  " + (printer != null));
                    if (printer != null && (printer.getDeviceAttributes() != null && printer.getDeviceAttributes().isValid())) {
                        Logger.info("JCPrinter", "openPrinterByAddress", "return 0  " + (printer != null) + "   Attributes:" + printer.getDeviceAttributes());
                        Thread.sleep(2000);
                        Logger.info("JCPrinter", "openPrinterByAddress", "return 0  " + (printer != null));
                        lastConnectTime = System.currentTimeMillis();
                        boolean reused = (printer.getDeviceAttributes() != null && printer.getDeviceAttributes().isValid()) && printer != null;
                        Logger.info("JCPrinter", "openPrinterByAddress", "重复调用连接直接返回" + reused);
                        return reused;
                    }
                } catch (Exception ignored) {
                    //检查失败时重新连接
                }
            }
            // Here `manufacturer` is whatever the resolver returned for a name outside the
            // third-party list.
            closeForSwitch(manufacturer);
            connHelper = new JcConnHelper(internalCallback);
            // A null result means the connect failed; name and time are recorded only on success,
            // and `printer` stays null because closeForSwitch cleared it.
            printer = connHelper.jcConnBluetooth(bp);
            if (printer != null) {
                printerName = bp.printerName;
                lastConnectTime = System.currentTimeMillis();
            }
            return printer != null;//为空则连接失败
        } catch (Exception e) {
            logError("connectBluetoothPrinter", e);
            return false;
        } finally {
            connecting = false;
        }
    }

    /**
     * 开启Wifi打印机
     *
     * @param printerIp 打印机Ip地址
     * @param printPort 打印机端口号
     * @return 是否连接成功
     */
    public boolean openWifiPrinter(String printerIp, int printPort) {
        try {
            // Requires a non-empty IP, a prior init and a callback.
            if (!(!TextUtils.isEmpty(printerIp) && context != null && globalCallback != null))
                return false;
            // Wi-Fi is always switched to as the JC protocol; unlike Bluetooth, this path records
            // neither printerName nor lastConnectTime.
            closeForSwitch(PrinterManufacturer.JC);
            connHelper = new JcConnHelper(internalCallback);
            bluetoothUtil.connType = 1;
            printer = connHelper.jcConnWifi(printerIp, printPort);
            return printer != null;//为空则连接失败
        } catch (Exception e) {
            logError("openWifiPrinters", e);
        }
        return false;
    }

    /**
     * 返回当前的Printer ,可进行其他高级功能的实现 ,用户自行管理逻辑
     *
     * @return 当前的Printer
     */
    public Printer getPrinter() {
        return printer;
    }

    /**
     * 检测打印机是否处于连接状态
     *
     * @return true空闲/不空闲 false断开
     */
    public boolean isConnected() {
        try {
            // False both with no printer and when the status query throws.
            if (!hasPrinter())
                return false;
            return printer.isConnection();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 取消当前打印任务
     * True 取消成功
     * false 取消失败
     */
    public boolean cancelJob() {
        try {
            // No job was ever started, so there is nothing to cancel.
            if (executorService == null) {
                return true;
            }
            // Runs on the job's single thread, so it waits behind tasks already queued there; it
            // gives up after 30000 ms and returns false on timeout or error.
            return executorService.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    printer.cancelJob();
                    return true;
                }
            }), 30000, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            return false;
        } finally {
            // The pool is shut down whatever the outcome; a later pause or resume is then
            // rejected, caught, and returns false until startJob makes a new pool.
            if(executorService != null && !executorService.isShutdown()){
                executorService.shutdownNow();
            }
        }

    }

    /**
     * 返回一个布尔类型的值
     *
     * @return true Rfid纸芯
     * false 普通纸
     */
    public boolean isSupportRfid() {
        try {
            if (!hasPrinter())
                return false;
            // The lock is marked busy during the query and released in finally on every path.
            CommandLock.getInstance().setIdle(false);
            return printer.isSupportRFID();
        } catch (Exception e) {
            return false;
        } finally {
            CommandLock.getInstance().setIdle(true);
        }
    }

    /**
     * 打印状态实时回调
     *
     * @return 打印机当前状态
     */
    public final int getPrintState() {
        return printer.getPrintState();
    }

    /**
     * 暂停打印
     */
    public boolean pausePrint() {
        // Failure is reported twice, by callback and return value; true only means the task was
        // queued, not that the printer paused.
        if (!hasPrinter() || executorService == null) {
            internalCallback.sdkCallback(new OnPrintPause(false));
            return false;
        }
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    printer.pausePrint();
                }
            });
        } catch (Exception ex) {
            logError("pausePrint", ex);
            return false;
        }
        return true;
    }

    /**
     * 恢复打印作业，缺纸状态下先检测纸张状态并通过 {@link #setPrintDensity(int)} 设置浓度
     */
    public void resumeJob() {
        if (!hasPrinter() || executorService == null) {
            internalCallback.sdkCallback(new OnPrintResume(false));
            return;
        }

        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // If the state is 4, checkPaperRemaining(3) returns 3 for usable paper or -2
                    // otherwise, and only -2 reaches setPrintDensity.
                    if (getPrintState() == 4) {
                        int code = checkPaperRemaining(3);
                        if (code == -2) {
                            setPrintDensity(code);
                        }
                    }

                    // This queues a further task on the same pool, so the printer's resume runs
                    // after this runnable ends.
                    resumePrint();
                }
            });
        } catch (Exception ex) {
            logError("resumePrint", ex);
        }
    }


    /**
     * 恢复打印
     *
     * @return true 恢复成功
     * false 恢复失败
     */
    public boolean resumePrint() {
        // As with pause, true means queued; the printer's own result is not returned.
        if (!hasPrinter() || executorService == null) {
            internalCallback.sdkCallback(new OnPrintResume(false));
            return false;
        }
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    printer.resumePrint();
                }
            });
        } catch (Exception ex) {
            logError("resumePrint", ex);
            return false;
        }
        return true;
    }


    /**
     * 标签打印机开始作业 . 如果过程中需要停止打印任务请调用 {@link #cancelJob()}
     *
     * @param startJobParameter 启动打印作业参数
     */
    public void startJob(StartJobParameter startJobParameter) {

        // No pool is created when there is no printer.
        if (!hasPrinter()) {
            internalCallback.sdkCallback(new OnPrintError(23, 2));
            return;
        }

        try {
            // Each call creates a fresh single-thread pool; all later pause, resume, end and
            // cancel calls target it.
            executorService = ThreadUtil.getSingleThreadPool("API-" + UUID.randomUUID().toString());
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    Logger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法: " + " paperType:" + startJobParameter.paperType + "  color:" + startJobParameter.colorType + "  quality:" + startJobParameter.qualityType + "  printCount:" + startJobParameter.printCount);

                    // Runs asynchronously; the job's outcome arrives only through callbacks.
                    printer.startJob(startJobParameter);
                }
            });
        } catch (Exception ex) {
            logError("startJob", ex);
        }

    }


    /**
     * 标签打印机开始作业
     * 几个步骤：
     * 1.设置纸张类型
     * 2.设置打印模式
     * 3.设置打印浓度
     * 4.打印
     *
     * @param thirdJobParam 打印作业参数
     */
    public void startPrintJob(ThirdJobParam thirdJobParam) {
        //1.设置纸张类型
        switch (setLabelType(thirdJobParam.paperType).code) {
            // Codes -3, -2 and -1 each send their own error and stop the job; any other code
            // continues. With no printer, callPrinter gives -4, which falls through every step
            // until startJob reports the missing printer.
            case -3:

                internalCallback.sdkCallback(new OnPrintError(16, 2));
                return;
            case -2:

                internalCallback.sdkCallback(new OnPrintError(9, 2));
                return;
            case -1:

                internalCallback.sdkCallback(new OnPrintError(17, 2));
                return;
        }
        //2.设置打印模式
        switch (setPrintMode(thirdJobParam.model).code) {
            // Same pattern for the print mode, with its own error numbers.
            case -3:

                internalCallback.sdkCallback(new OnPrintError(31, 2));
                return;
            case -2:

                internalCallback.sdkCallback(new OnPrintError(9, 2));
                return;
            case -1:

                internalCallback.sdkCallback(new OnPrintError(18, 2));
                return;
        }
        //3.设置打印浓度
        switch (setPrintDensity(checkPaperRemaining(thirdJobParam.density)).code) {
            // Unlike the earlier steps, -3 and -1 only report and break, so printing still starts;
            // only -2 aborts. The value sent is the density, or -2 when checkPaperRemaining
            // rejects the RFID paper.
            case -3:

                internalCallback.sdkCallback(new OnPrintError(30, 2));
                break;
            case -2:

                internalCallback.sdkCallback(new OnPrintError(9, 2));
                return;
            case -1:

                internalCallback.sdkCallback(new OnPrintError(19, 2));
                break;
        }
        //4.打印
        startJob(new StartJobParameter(thirdJobParam.colorType, thirdJobParam.paperType, thirdJobParam.qualityType, thirdJobParam.printCount));
    }

    /**
     * 结束作业
     */
    public boolean endJob() {
        try {
            // No job was started, so ending counts as success.
            if (executorService == null) {
                return true;
            }
            // printer.endJob runs on the job thread behind queued tasks and returns its result; a
            // timeout after 14 seconds or an exception leads to the false below.
            return executorService.invokeAny(Collections.singletonList(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return printer.endJob();
                }
            }), 14, TimeUnit.SECONDS);
        } catch (Exception ex) {
            ex.printStackTrace();
            logError("endJob", ex);
        } finally {
            // The pool is always shut down, so the next job must go through startJob again.
            if(executorService != null && !executorService.isShutdown()){
                executorService.shutdownNow();
            }
        }
        Logger.info("JCPrinter", "endJob", "endJob 返回false");
        return false;
    }

    /**
     * 提交打印数据
     *
     * @param commitJobParameter 打印参数
     */
    public void commitData(CommitJobParameter commitJobParameter) {
        try {
            // Runs on the caller's thread rather than the job pool; failures are only logged,
            // never reported by callback.
            printer.commitData(commitJobParameter);
        } catch (Exception ex) {
            Logger.info("JCPrinter", "commitData", "error:" + ex.getMessage());
        }
    }

    /**
     * 关闭连接 , 释放资源
     */
    public synchronized void close() {
        // Active close: state is cleared even if printer.close throws, and OnDisconnect is sent
        // even when nothing was connected.
        try {
            Logger.info("JCPrinter", "close", "调用close");
            if (hasPrinter()) {
                printer.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        printer = null;
        printerName = "";
        globalCallback.sdkCallback(new OnDisconnect());
    }

    public final boolean hasPrinter() {
        return (printer != null);
    }

    public final void logError(String method, Exception ex) {
        Logger.error("JCPrinter", method, "ex:" + ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * These private delegates are only passed to callPrinter, which handles the no-printer and
     * exception cases.
     */
    private PaperInfoResult queryPaperInfo() {
        return printer.getPaperInfo();
    }

    private RfidParameterResult queryRfidParameter() {
        return printer.getRfidParameter();
    }

    private BaseResult applyLabelType(int labelType) {
        return printer.setLabelType(labelType);
    }

    private BaseResult applyPrintMode(int printMode) {
        return printer.setPrintMode(printMode);
    }

    /**
     * Any exception, including the NullPointerException when no printer is held, yields 8.0.
     */
    public float getMultiple() {
        try {
            return printer.getMultiple();
        } catch (Exception ex) {
            logError("getMultiple", ex);
            return 8.0F; //默认返回8
        }
    }

    /**
     * 发送打印浓度参数
     *
     * @param density 打印纸张浓度
     * @return 执行结果
     */
    public BaseResult setPrintDensity(int density) {
        // The density is passed through unchanged; with no printer the result code is -4.
        return callPrinter(() -> applyPrintDensity(density), new BaseResult());
    }

    /**
     * 获取Rfid参数
     *
     * @return {@link RfidParameterResult}
     */
    public RfidParameterResult getRfidParameter() {
        // A fresh fallback is built on each call, because callPrinter writes its code into the
        // fallback.
        return callPrinter(() -> queryRfidParameter(), new RfidParameterResult());
    }

    /**
     * 获取纸张信息
     */
    public PaperInfoResult getPaperInfo() {
        return callPrinter(() -> queryPaperInfo(), new PaperInfoResult());
    }

    /**
     * 设置纸张类型
     *
     * @param labelType 纸张类型
     */
    public BaseResult setLabelType(int labelType) {
        return callPrinter(() -> applyLabelType(labelType), new BaseResult());
    }

    /**
     * 设置打印模式
     *
     * @param printMode 打印模式
     */
    public BaseResult setPrintMode(int printMode) {
        return callPrinter(() -> applyPrintMode(printMode), new BaseResult());
    }

    /**
     * 设置WIFI
     *
     * @param wifiConfigureParameter 配置参数
     * @return 成功或失败
     */
    public BaseResult setWifiConfig(WifiConfigureParameter wifiConfigureParameter) {
        return callPrinter(() -> setDeviceWifi(wifiConfigureParameter), new BaseResult());
    }

    private BaseResult applyPrintDensity(int density) {
        return printer.setPrintDensity(density);
    }

    private BaseResult setDeviceWifi(WifiConfigureParameter wifiConfigureParameter) {
        return printer.setDeviceWifi(wifiConfigureParameter);
    }

    /**
     * Returns fallback with code -4 when no printer is connected, or code -1 when the call throws.
     * Otherwise it returns the printer's result. CommandLock is marked busy only while the call
     * runs.
     */
    public final <T extends BaseResult> T callPrinter(GetData<T> data, T fallback) {
        if (!hasPrinter()) {
            fallback.code = -4;
            return fallback;
        }
        try {
            CommandLock.getInstance().setIdle(false);
            T result = data.run();
            CommandLock.getInstance().setIdle(true);
            return result;
        } catch (Exception e) {
            // The printer's exception is dropped; only the code -1 reaches the caller.
            fallback.code = -1;
            CommandLock.getInstance().setIdle(true);
            return fallback;
        }
    }

    public String getPrinterName() {
        return printerName;
    }

    /**
     * 检测纸张是否有效
     * 普通纸无需检查直接返回原浓度，Rfid纸张可用时返回原浓度，否则返回-2
     *
     * @return 浓度
     */
    public final int checkPaperRemaining(int density) {
        // needRfidCheck may itself query the printer through isSupportRfid.
        if (needRfidCheck()) {//查询Rfid剩余纸张的参数
            RfidParameterResult rfidParameterResult = getRfidParameter();
            // Any failed query, such as -4 with no printer or -1 on an exception, counts as
            // unusable paper.
            if (rfidParameterResult != null && rfidParameterResult.code == 0) {
                List<RfidParameterResult.RfidParameter> list = rfidParameterResult.data;
                // Every entry must have state 0 and used metres below total; for example 4.5 of 5
                // passes and 5 of 5 returns -2. An empty list returns the density.
                for (int i = 0; i < list.size(); i++) {
                    RfidParameterResult.RfidParameter rfidParameter = list.get(i);
                    if (rfidParameter.state != 0) {
                        return -2;
                    }
                    if (rfidParameter.usedPaperMetres >= rfidParameter.allPaperMetres) {
                        return -2;
                    }
                }
                return density;
            }
            return -2;
        }
        return density;
    }

    /**
     * 此方法判断当前是否需要Rfid检测纸张可用性.
     * 精臣B21,精臣B3S打印机及AutoPrinter除外
     *
     * @return true 需要 false 不需要
     */
    public final boolean needRfidCheck() {
        // With no printer the name is "", so neither prefix matches and isSupportRfid returns
        // false.
        boolean exempt = getPrinterName().startsWith("B21")
                || getPrinterName().startsWith("B3S")
                || getPrinter() instanceof AutoPrinter;
        if (exempt)
            return false;
        return isSupportRfid();
    }

    /**
     * 工作过程中抛出的异常
     */
    public static class PrinterException extends RuntimeException {

        /**
         * Caller-defined code carried with the exception; no message is set.
         */
        public int errorCode;

        public PrinterException(int code) {
            errorCode = code;
        }
    }

    /**
     * 此方法只供用于在断开时将Printer的引用置空的情况，不供给SDK使用。
     */
    public final synchronized void passiveDisconnect() {
        // Unlike close, this returns silently when no printer is held, so a second disconnect
        // event does not send a second OnDisconnect.
        try {
            if (!hasPrinter())
                return;
            printer.close();
            Logger.info("JCPrinter", "passiveDisconnect", "回调断开连接");
            printer = null;
            printerName = "";
            globalCallback.sdkCallback(new OnDisconnect());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 通过切换厂商将旧的连接改为新的,默认首先要关闭旧的连接
     *
     * @param newProtocol 新的协议的
     */
    public void closeForSwitch(PrinterManufacturer newProtocol) {

        try {
            // The old connection is told which protocol replaces it; `printer` is cleared even if
            // that throws, while `printerName` is left for the connect path to set.
            if (printer != null) {
                printer.switchClose(newProtocol);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        printer = null;
    }


}
