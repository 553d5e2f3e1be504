/*
 * Publishes a live stream over RTMP on port 1935 in "live" mode, to the host, app and stream name
 * read from the saved YTLiveStream at construction. connect() starts a chain driven by the
 * client's callbacks: the connect result triggers createStream, its result triggers publish, and
 * the NetStream.Publish.Start status marks the client PUBLISHED and posts RTMPReadyEvent. mState
 * records progress through that chain and gates pushMessage and disconnect, and the methods that
 * change it are synchronized. A non-integer stream id, or a connection found not connected in
 * pushMessage, posts RTMPForceStopEvent.
 */
package com.velnenor.camera.addon.livefromsonyxperia.controller.stream;

import com.velnenor.camera.addon.livefromsonyxperia.model.YTLiveStream;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Map;

import org.red5.io.utils.ObjectMap;
import org.red5.server.api.service.IPendingServiceCall;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.messaging.IMessage;
import org.red5.client.net.rtmp.INetStreamEventHandler;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.Notify;

public class PublishClient implements INetStreamEventHandler, IPendingServiceCallback {

    public static final class RTMPReadyEvent {
    }

    public static final class RTMPForceStopEvent {
    }
    

    /**
     * The values are ordered by progress and compared with >=, so any new state must keep that
     * order; STOPPED is 0, which is also the initial value of mState.
     */
    public static final int CONNECTING = 1;
    public static final int STREAM_CREATING = 2;
    public static final int PUBLISHING = 3;
    public static final int PUBLISHED = 4;
    public static final int STOPPED = 0;

    private final int mPort;
    private final String mHost;
    private final String mApp;
    private final String mPublishMode;
    private final String mPublishName;

    private RTMPClient mRtmpClient;
    
    private int mState;
    private int mStreamId;

    public PublishClient() {
        mPort = 1935;
        mPublishMode = "live";

        YTLiveStream ytLiveStream = YTLiveStream.load();
        mHost = ytLiveStream.getURL();
        mApp = ytLiveStream.getAppName();
        mPublishName = ytLiveStream.getName(); 
    }

    public int getState() {
        return mState;
    }

    public synchronized void connect() {
        Log.get().method();
        mState = CONNECTING;

        mRtmpClient = new RTMPClient();
        Map<String, Object> defParams = mRtmpClient.makeDefaultConnectionParams(mHost, mPort, mApp);
        mRtmpClient.connect(mHost, mPort, defParams, this, null);
    }

    public synchronized void disconnect() throws Exception {
        Log.get().method();
        // No connection yet while the socket is still connecting
        if (mState >= CONNECTING && (mRtmpClient.getConnection() == null
                || mRtmpClient.getConnection().getState().getState() != RTMP.STATE_DISCONNECTED)) {
            mRtmpClient.disconnect();
        }
        mState = STOPPED;
    }

    public synchronized void pushMessage(IMessage message) throws IOException, NullPointerException {
        // Messages are dropped without error until the publish start status arrives; once the
        // connection is found not connected the state drops to STOPPED, so later calls are dropped
        // too.
        if (mState >= PUBLISHED) {
            if (mRtmpClient.getConnection().getState().getState() == RTMP.STATE_CONNECTED) { 
                mRtmpClient.publishStreamData(mStreamId, message);
            } else {
                mState = STOPPED;
                EventBus.getDefault().post(new RTMPForceStopEvent());
            }
        }
    }

    @Override
    public synchronized void onStreamEvent(Notify notify) {
        Log.get().d("PublishClient:onStreamEvent: " + notify);
        Object[] array = notify.getCall().getArguments();
        // The first call argument is expected to be a status map; only the Publish.Start code
        // changes state, and other codes are only logged.
        ObjectMap map = (ObjectMap) array[0]; 
        String code = (String) map.get("code");
        Log.get().d(">>>>>>>>>>> code: " + code);
        if ("NetStream.Publish.Start".equals(code)) {
            mState = PUBLISHED;
            EventBus.getDefault().post(new RTMPReadyEvent());
        }
    }

    @Override
    public synchronized void resultReceived(IPendingServiceCall call) {
        Log.get().d("PublishClient:resultReceived: " + call.getServiceMethodName());
        if ("connect".equals(call.getServiceMethodName())) {
            mState = STREAM_CREATING; 
            mRtmpClient.createStream(this);
        } else if ("createStream".equals(call.getServiceMethodName())) {
            mState = PUBLISHING;
            Object result = call.getResult();
            // createStream returns the new stream id; any other result ends the session.
            if (result instanceof Integer) {
                mStreamId = (Integer) result;
                mRtmpClient.publish(mStreamId, mPublishName, mPublishMode, this); 
            } else {
                mRtmpClient.disconnect();
                mState = STOPPED;
                EventBus.getDefault().post(new RTMPForceStopEvent());
            }
        }
    }
}
