// Stand-in for YouTube's RTMP ingestion server: starts Debian's nginx-rtmp (see the class comment below).
package stub.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts and stops the stand-in for YouTube's RTMP ingestion server: Debian's nginx with
 * libnginx-mod-rtmp on port 1935, run with stubs/stub/server/nginx.conf filled in for a temp dir
 * and the API stand-in, whose on_publish / on_publish_done calls mark the stream active or
 * inactive. Each publish is recorded (FLV) under recordDir().
 */
public class RtmpIngest {
    public static final int PORT = 1935;

    private final Process mProcess;
    private final Path mDir;

    private RtmpIngest(Process process, Path dir) {
        mProcess = process;
        mDir = dir;
    }

    /** Starts nginx and waits until it takes connections on port 1935. */
    public static RtmpIngest start(String apiUrl) throws IOException {
        String host = host();
        // Port 1935 is fixed: wait for another run's ingest to end rather than talk to it.
        for (int i = 0; isOpen(host); i++) {
            if (i == 600) {
                throw new IOException("port " + PORT + " is in use");
            }
            sleep(50);
        }
        Path dir = Files.createTempDirectory("rtmp-ingest");
        Files.createDirectories(dir.resolve("record"));
        String conf = new String(Files.readAllBytes(
                Paths.get(System.getProperty("stub.nginx.conf", "stubs/stub/server/nginx.conf"))),
                StandardCharsets.UTF_8)
                .replace("@DIR@", dir.toString()).replace("@HOST@", host).replace("@API@", apiUrl);
        Files.write(dir.resolve("nginx.conf"), conf.getBytes(StandardCharsets.UTF_8));
        Process process = new ProcessBuilder(System.getProperty("stub.nginx", "/usr/sbin/nginx"),
                "-p", dir.toString(), "-c", dir.resolve("nginx.conf").toString(),
                "-e", dir.resolve("error.log").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("nginx.out").toFile()).start();
        RtmpIngest ingest = new RtmpIngest(process, dir);
        // nginx must not outlive the run that started it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            if (isOpen(host)) {
                return ingest;
            }
            sleep(50);
        }
        ingest.stop();
        throw new IOException("nginx did not start: " + ingest.log());
    }

    /** The address it listens on: this machine's loopback address, or stub.rtmp.host. */
    public static String host() {
        return System.getProperty("stub.rtmp.host", InetAddress.getLoopbackAddress().getHostAddress());
    }

    private static boolean isOpen(String host) {
        try (Socket socket = new Socket(host, PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Where nginx records each publish, as [stream name]-[time].flv. */
    public Path recordDir() {
        return mDir.resolve("record");
    }

    /** The recordings of the publishes under a stream name so far. */
    public List<Path> recordings(String streamName) throws IOException {
        try (Stream<Path> files = Files.list(recordDir())) {
            return files.filter(f -> f.getFileName().toString().startsWith(streamName + "-"))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** nginx's output and error log. */
    public String log() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String name : new String[]{"nginx.out", "error.log"}) {
            Path file = mDir.resolve(name);
            if (Files.exists(file)) {
                sb.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    public void stop() {
        mProcess.destroy();
        try {
            if (!mProcess.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                mProcess.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            mProcess.destroyForcibly();
        }
    }
}
