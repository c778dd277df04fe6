// Stand-in for the Wi-Fi door lock's own web server (on the device it answers on its access point,
// at the keys' url and the changeDoorLockPasswordUrl setting). Here it listens on loopback; the lock's
// access point is played in tests by stubs.lock.LockAccessPoint (stubs/robolectric).
package stubs.lock;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * GET /LOCK opens the door and answers "Door Unlocked". POST /CHANGE_PASSWORD with the text
 * "old_new" sets the new password when old is the current one ("password_set"), else answers
 * "invalid_password". The password is also the access point's Wi-Fi password.
 */
public final class LockServer {
    private final HttpServer http;
    private volatile String password;
    private final AtomicInteger unlocks = new AtomicInteger();

    private LockServer(HttpServer http, String password) {
        this.http = http;
        this.password = password;
    }

    /** Starts a lock on 127.0.0.1; port 0 picks a free port. */
    public static LockServer start(int port, String password) {
        try {
            LockServer lock = new LockServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), password);
            lock.http.createContext("/", lock::exchange);
            lock.http.start();
            return lock;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot bind 127.0.0.1:" + port, e);
        }
    }

    public String unlockUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/LOCK";
    }

    public String changePasswordUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/CHANGE_PASSWORD";
    }

    public String password() {
        return password;
    }

    /** How often the door was opened. */
    public int unlocks() {
        return unlocks.get();
    }

    public void stop() {
        http.stop(0);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        if (path.equals("/LOCK")) {
            unlocks.incrementAndGet();
            reply = "Door Unlocked";
        } else if (path.equals("/CHANGE_PASSWORD") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            synchronized (this) {
                if (body.startsWith(password + "_") && body.length() > password.length() + 1) {
                    password = body.substring(password.length() + 1);
                    reply = "password_set";
                } else {
                    reply = "invalid_password";
                }
            }
        } else {
            reply = "Not found";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(reply.equals("Not found") ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs a lock for manual use: LockServer [port] [password]. */
    public static void main(String[] args) throws InterruptedException {
        LockServer lock = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "12345678");
        Runtime.getRuntime().addShutdownHook(new Thread(lock::stop));
        System.out.println(lock.unlockUrl() + " " + lock.changePasswordUrl());
        new CountDownLatch(1).await();
    }
}
