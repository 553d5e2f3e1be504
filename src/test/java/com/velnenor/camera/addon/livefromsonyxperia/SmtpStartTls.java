package com.velnenor.camera.addon.livefromsonyxperia;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The STARTTLS step of the SMTP stand-in, which GreenMail lacks: greets, offers STARTTLS, turns
 * the connection into TLS with GreenMail's test certificate (greenmail.p12, which StandIns makes
 * the trust store) and then relays it to GreenMail, whose greeting it drops. With sRefuse set it
 * answers STARTTLS with 454 and relays the plain connection instead.
 */
final class SmtpStartTls {
    static final char[] PASSWORD = "changeit".toCharArray();
    static volatile boolean sRefuse;
    /** Sessions that have ended. */
    static volatile int sEnded;

    private final ServerSocket mServer;
    private final int mMailPort;
    private final KeyManager[] mKeys;

    SmtpStartTls(String host, int port, int mailPort) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        mKeys = factory.getKeyManagers();
        mServer = new ServerSocket(port, 50, InetAddress.getByName(host));
        mMailPort = mailPort;
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = mServer.accept();
                    new Thread(() -> session(client)).start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "smtp-starttls");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return mServer.getLocalPort();
    }

    void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void session(Socket client) {
        try (Socket plain = client; Socket mail = new Socket(mServer.getInetAddress(), mMailPort)) {
            Socket link = plain;
            write(plain, "220 STARTTLS stand-in ready");
            for (String line; (line = readLine(plain.getInputStream())) != null; ) {
                String command = line.toUpperCase();
                if (command.startsWith("EHLO")) {
                    write(plain, "250-stand-in\r\n250 STARTTLS");
                } else if (command.equals("STARTTLS") && sRefuse) {
                    write(plain, "454 TLS not available");
                    break;
                } else if (command.equals("STARTTLS")) {
                    write(plain, "220 Ready to start TLS");
                    // Made here, in the test, so it comes from the provider the app's client uses.
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(mKeys, null, null);
                    SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                    tls.setUseClientMode(false);
                    link = tls;
                    break;
                } else if (command.equals("QUIT")) {
                    write(plain, "221 Bye");
                    return;
                } else {
                    write(plain, "530 Must issue a STARTTLS command first");
                }
            }
            readLine(mail.getInputStream());
            Socket from = link;
            Thread back = new Thread(() -> relay(mail, from));
            back.start();
            relay(from, mail);
            back.join();
        } catch (IOException | InterruptedException | GeneralSecurityException e) {
            // the client went away
        } finally {
            sEnded++;
        }
    }

    /** Copies until from ends, then closes to, which ends the other direction too. */
    private static void relay(Socket from, Socket to) {
        try (Socket closing = to) {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either side closed
        }
    }

    private static void write(Socket socket, String reply) throws IOException {
        socket.getOutputStream().write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
    }

    /** One line without its CRLF, read byte by byte so nothing past it is taken; null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                return null;
            }
            line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII.name()).trim();
    }
}
