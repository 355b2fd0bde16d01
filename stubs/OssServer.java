/*
 * Stand-in for the Aliyun OSS service, which can't be had here: an HTTP server on 127.0.0.1 that
 * serves the files of a folder as the OSS SDK asks for objects through an IP endpoint, path-style
 * (GET /BUCKET/KEY is the file BUCKET/KEY under the folder). "Range: bytes=N-" answers 206 with
 * Content-Range; a missing key answers 404 with OSS's XML error (Code NoSuchKey). It checks no
 * signature. It sends in small paced chunks, as a network would, so that a download takes a moment.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OssServer {
    private final HttpServer server;
    /** Each request as "PATH RANGE", RANGE being the Range header or null. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public OssServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(new File(root, exchange.getRequestURI().getPath()), exchange);
            }
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(File file, HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestURI().getPath() + " " + range);
        if (!file.isFile()) {
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>0</RequestId>"
                    + "<HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.getResponseHeaders().set("x-oss-request-id", "0");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            return;
        }
        long length = file.length();
        // Only the start of the range is read, so bytes=0-99 still gets the rest of the file,
        // unlike OSS, which serves just that span.
        long start = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("x-oss-request-id", "0");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
