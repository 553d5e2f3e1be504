package com.velnenor.camera.addon.livefromsonyxperia;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import stub.server.ApiServer;
import stub.server.RtmpIngest;

/**
 * Starts the server stand-ins (stubs/stub/server: the API and the RTMP ingest; GreenMail for SMTP)
 * and points the app's server settings (live.api.server, live.accounts.server, live.smtp.host,
 * live.smtp.port) at them. The clients read the settings once, when they are loaded: the build
 * sets them for the whole test run, and start() keeps ports already set. Call start() in
 * {@code @BeforeClass} and stop() in {@code @AfterClass}.
 */
public final class StandIns {
    private static ApiServer sApi;
    private static RtmpIngest sRtmp;
    private static GreenMail sMail;

    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        if (sApi != null) {
            return;
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        try {
            sApi = ApiServer.start(port("live.api.server"));
            System.setProperty("live.api.server", sApi.url());
            System.setProperty("live.accounts.server", sApi.url());
            sMail = new GreenMail(new ServerSetup(port("live.smtp.port"), host, ServerSetup.PROTOCOL_SMTP));
            sMail.start();
            System.setProperty("live.smtp.host", host);
            System.setProperty("live.smtp.port", Integer.toString(sMail.getSmtp().getPort()));
            sRtmp = RtmpIngest.start(sApi.url());
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (sRtmp != null) {
            sRtmp.stop();
        }
        if (sMail != null) {
            sMail.stop();
        }
        if (sApi != null) {
            sApi.stop();
        }
        sApi = null;
        sMail = null;
        sRtmp = null;
    }

    /** The API stand-in: expire a token, set statistics, read what the app stored there. */
    public static ApiServer api() {
        return sApi;
    }

    /** The RTMP ingest: the recordings of what was published. */
    public static RtmpIngest rtmp() {
        return sRtmp;
    }

    /** The SMTP stand-in: getReceivedMessages(), waitForIncomingEmail(...). */
    public static GreenMail mail() {
        return sMail;
    }

    /** Lets this account send mail with AUTH XOAUTH2 and this bearer token. */
    public static void acceptMail(String account, String token) {
        sMail.setUser(account, token);
    }

    /** The port a setting already names, or a free one. */
    private static int port(String property) throws IOException {
        String value = System.getProperty(property);
        if (value != null) {
            return value.contains(":") ? URI.create(value).getPort() : Integer.parseInt(value);
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
