package com.velnenor.camera.addon.livefromsonyxperia;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

import stub.server.ApiServer;
import stub.server.RtmpIngest;

/**
 * Starts the server stand-ins (stubs/stub/server: the API and the RTMP ingest; GreenMail for SMTP,
 * behind SmtpStartTls, whose certificate becomes the trust store)
 * and points the app's server settings (live.api.server, live.accounts.server, live.smtp.host,
 * live.smtp.port) at them. The clients read the settings once, when they are loaded: the build
 * sets them for the whole test run, and start() keeps ports already set. Call start() in
 * {@code @BeforeClass} and stop() in {@code @AfterClass}.
 */
public final class StandIns {
    private static ApiServer sApi;
    private static RtmpIngest sRtmp;
    private static GreenMail sMail;
    private static SmtpStartTls sTls;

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
            sMail = new GreenMail(new ServerSetup(0, host, ServerSetup.PROTOCOL_SMTP).dynamicPort());
            sMail.start();
            sTls = new SmtpStartTls(host, port("live.smtp.port"), sMail.getSmtp().getPort());
            Path trust = Files.createTempFile("greenmail", ".p12");
            trust.toFile().deleteOnExit();
            Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), trust, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", trust.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(SmtpStartTls.PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("live.smtp.host", host);
            System.setProperty("live.smtp.port", Integer.toString(sTls.port()));
            sRtmp = RtmpIngest.start(sApi.url());
        } catch (GeneralSecurityException e) {
            stop();
            throw new IOException(e);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    public static synchronized void stop() {
        if (sRtmp != null) {
            sRtmp.stop();
        }
        if (sTls != null) {
            sTls.stop();
        }
        if (sMail != null) {
            sMail.stop();
        }
        if (sApi != null) {
            sApi.stop();
        }
        sApi = null;
        sMail = null;
        sTls = null;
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

    /** Makes the SMTP stand-in refuse STARTTLS (and go on in plain text) or offer it again. */
    public static void refuseStartTls(boolean refuse) {
        SmtpStartTls.sRefuse = refuse;
    }

    /** SMTP sessions that have ended. */
    public static int smtpSessionsEnded() {
        return SmtpStartTls.sEnded;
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
