package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reader reached through a connector (USB device, USB accessory or TCP/IP): logs in, sets the
 * result types, sends DMCC commands, delivers read strings and keeps a heartbeat. Listeners are
 * called on the main thread.
 */
public class DataManSystem {

    public interface OnConnectedListener {
        void onConnected(DataManSystem dataManSystem);
    }

    public interface OnDisconnectedListener {
        void onDisconnected(DataManSystem dataManSystem);
    }

    public interface OnReadStringArrivedListener {
        void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString);
    }

    public interface OnConnectionErrorListener {
        void onConnectionError(DataManSystem dataManSystem, Exception e);
    }

    public interface OnHeartbeatResponseMissedListener {
        void onHeartbeatResponseMissed(DataManSystem dataManSystem);
    }

    public interface OnResponseReceivedListener {
        void onResponseReceived(DataManSystem dataManSystem, DmccResponse response);
    }

    /** Milliseconds for the login and for the commands this class sends itself. */
    private static final int DEFAULT_TIMEOUT = 10000;

    private final SystemConnectorBase mConnector;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, CommandInfo> mPendingCommands = new ConcurrentHashMap<>();
    private final AtomicInteger mLastCommandId = new AtomicInteger();
    private Logger mLogger;
    private EnumSet<ResultType> mResultTypes;
    private int mHeartbeatInterval;
    private DmccParser mParser;
    private OnConnectedListener mOnConnectedListener;
    private OnDisconnectedListener mOnDisconnectedListener;
    private OnReadStringArrivedListener mOnReadStringArrivedListener;
    private OnConnectionErrorListener mOnConnectionErrorListener;
    private OnHeartbeatResponseMissedListener mOnHeartbeatResponseMissedListener;

    private DataManSystem(SystemConnectorBase connector) {
        mConnector = connector;
    }

    public static DataManSystem createDataManSystemOverUsb(Context context, UsbDevice device) {
        return new DataManSystem(new UsbConnector(context, device));
    }

    public static DataManSystem createDataManSystemOverUsbAccessory(Context context, UsbAccessory accessory) {
        return new DataManSystem(new UsbAccessoryConnector(context, accessory));
    }

    /**
     * @param address the reader's address, e.g. CogNamerDevice.getIpAddress()
     * @param port its DMCC port, e.g. CogNamerDevice.getPort()
     */
    public static DataManSystem createDataManSystemOverEthernet(InetAddress address, int port) {
        return new DataManSystem(new EthernetConnector(address, port));
    }

    Handler getHandler() {
        return mHandler;
    }

    /** Commands sent and not yet answered or timed out, by command id. */
    Map<Integer, CommandInfo> getPendingCommands() {
        return mPendingCommands;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public void setLogger(Logger logger) {
        mLogger = logger;
        mConnector.setLogger(logger);
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        mOnConnectedListener = listener;
    }

    public void setOnDisconnectedListener(OnDisconnectedListener listener) {
        mOnDisconnectedListener = listener;
    }

    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {
        mOnReadStringArrivedListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        mOnConnectionErrorListener = listener;
    }

    public void setOnHeartbeatResponseMissedListener(OnHeartbeatResponseMissedListener listener) {
        mOnHeartbeatResponseMissedListener = listener;
    }

    /** Connects with the connector's user name and password ("admin" and empty by default). */
    public boolean connect() {
        return connect(mConnector.getUserName(), mConnector.getPassword());
    }

    /**
     * Opens the link, logs in and starts reading; then sends the result types, if set, and waits
     * for the reader to take them. Returns false if the link or the login fails.
     */
    public boolean connect(String userName, String password) {
        try {
            mConnector.connect(userName, password, DEFAULT_TIMEOUT);
        } catch (Exception e) {
            log("DataManSystem.connect", "Failed to connect: " + e);
            return false;
        }
        mParser = new DmccParser(mLogger);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages();
            }
        }, "DataManSystem reader");
        reader.setDaemon(true);
        reader.start();
        if (mResultTypes != null) {
            try {
                sendResultTypes().get(DEFAULT_TIMEOUT);
            } catch (Exception e) {
                log("DataManSystem.connect", "Result types not confirmed: " + e);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnConnectedListener != null) {
                    mOnConnectedListener.onConnected(DataManSystem.this);
                }
            }
        });
        if (mHeartbeatInterval > 0) {
            mHandler.postDelayed(mHeartbeat, mHeartbeatInterval);
        }
        return true;
    }

    /** Closes the link; the reader thread ends with it. */
    public void disconnect() {
        mHandler.removeCallbacks(mHeartbeat);
        if (mConnector.disconnect()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnDisconnectedListener != null) {
                        mOnDisconnectedListener.onDisconnected(DataManSystem.this);
                    }
                }
            });
        }
    }

    /** The kinds of result the reader is to send; sent now if connected, else on connect. */
    public void setResultTypes(EnumSet<ResultType> resultTypes) {
        mResultTypes = resultTypes;
        if (mConnector.getState() == ConnectionState.Connected) {
            sendResultTypes();
        }
    }

    private AsyncResult<DmccResponse> sendResultTypes() {
        int mask = 0;
        for (ResultType type : mResultTypes) {
            mask |= 1 << type.ordinal();
        }
        return sendCommand("SET DATA.RESULT-TYPE " + mask, DEFAULT_TIMEOUT, null);
    }

    /**
     * While connected, sends a command every intervalMillis; one left unanswered for an interval
     * reaches OnHeartbeatResponseMissedListener. Zero turns the heartbeat off.
     */
    public void enableHeartbeat(int intervalMillis) {
        mHeartbeatInterval = intervalMillis;
        mHandler.removeCallbacks(mHeartbeat);
        if (intervalMillis > 0 && mConnector.getState() == ConnectionState.Connected) {
            mHandler.postDelayed(mHeartbeat, intervalMillis);
        }
    }

    private final Runnable mHeartbeat = new Runnable() {
        @Override
        public void run() {
            if (mConnector.getState() != ConnectionState.Connected) {
                return;
            }
            sendCommand("GET DATA.RESULT-TYPE", mHeartbeatInterval, new OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem dataManSystem, DmccResponse response) {
                    if (response.getError() != null && mOnHeartbeatResponseMissedListener != null) {
                        mOnHeartbeatResponseMissedListener.onHeartbeatResponseMissed(DataManSystem.this);
                    }
                }
            });
            mHandler.postDelayed(this, mHeartbeatInterval);
        }
    };

    /**
     * Sends a DMCC command ("||:id;1>COMMAND"). Its response, or a TimeoutException after
     * timeoutMillis, completes the returned result and reaches the listener, if any.
     */
    public AsyncResult<DmccResponse> sendCommand(String command, int timeoutMillis, OnResponseReceivedListener listener) {
        CommandInfo info = new CommandInfo(this, mLastCommandId.incrementAndGet(), command, null, timeoutMillis, false, listener);
        mPendingCommands.put(info.getId(), info);
        mHandler.postDelayed(info, timeoutMillis);
        byte[] bytes = String.format("||:%d;1>%s\r\n", info.getId(), command).getBytes(StandardCharsets.US_ASCII);
        if (!mConnector.write(bytes, 0, bytes.length) && mPendingCommands.remove(info.getId()) != null) {
            info.setError(new IOException("Failed to send the command"));
        }
        return info;
    }

    private void readMessages() {
        byte[] buffer = new byte[1024];
        while (mConnector.getState() == ConnectionState.Connected) {
            int count = mConnector.read(buffer, 0, buffer.length);
            if (count < 0) {
                if (mConnector.getState() == ConnectionState.Connected) {
                    final Exception e = new IOException("Failed to read from the reader");
                    mHandler.removeCallbacks(mHeartbeat);
                    mConnector.disconnect();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnConnectionErrorListener != null) {
                                mOnConnectionErrorListener.onConnectionError(DataManSystem.this, e);
                            }
                        }
                    });
                }
                return;
            }
            for (int i = 0; i < count; i++) {
                if (mParser.parseByte(buffer[i]) == DmccParser.DmccParserState.FOOTER_LF) {
                    // None of the commands sent here asks for binary data, so the message ends here.
                    mParser.setExpectedBinaryDataSize(0);
                }
                if (mParser.getState() == DmccParser.DmccParserState.AT_MESSAGE_END) {
                    dispatch(mParser.getLastDmccMessage());
                }
            }
        }
    }

    /** A response to a pending command completes it; any other response with an id is a read result. */
    private void dispatch(final DmccMessage message) {
        if (message.getType() != DmccMessageType.Response || message.getResponseId() < 0) {
            return;
        }
        CommandInfo info = mPendingCommands.remove(message.getResponseId());
        if (info != null) {
            info.setComplete(new DmccResponse(message));
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnReadStringArrivedListener != null) {
                        mOnReadStringArrivedListener.onReadStringArrived(DataManSystem.this,
                                message.getResponseId(), message.getPayLoad());
                    }
                }
            });
        }
    }

    private void log(String tag, String msg) {
        if (mLogger != null && mLogger.isEnabled()) {
            mLogger.log(tag, msg);
        }
    }
}
