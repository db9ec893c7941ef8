/*
 * Tests the file store's HTTP side with java.net.http. Files are written through TSFileStore as
 * FileContents does, then fetched, deleted or posted to through the URLs getURL gives, rewritten
 * to localhost. Other tests build HTTPMessage, Tokenizer and HTTPServer directly. One runs the
 * store's cache check on its own thread to watch a file expire. All of them use the in-process
 * server started by ServerFixture.
 */
package com.ibm.tspaces.server.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.server.ServerFixture;
import com.ibm.tspaces.server.TSFileStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The HTTP file store of the in-process server, through a real HTTP client.
 */
class FileStoreHttpTest {

  /**
   * One client is reused for every request of the test instance.
   */
  private final HttpClient _client = HttpClient.newHttpClient();

  /** store the bytes as a new file of the file store, as FileContents does */
  private static File store(byte[] bytes, long retention) throws Exception {
    // Starts the shared server if needed; the port itself is not used.
    ServerFixture.port();
    TSFileStore fs = TSFileStore.getInstance();
    // The bytes go between newFile and finish, and the stream is closed before finish records the
    // retention. With a retention of 0 the file expires almost at once, which
    // expiryCheckDropsOnlyExpiredFiles relies on.
    File file = fs.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    fs.finish(file, Long.valueOf(retention));
    return file;
  }

  /** the URL the file store gives for the file, aimed at localhost */
  private static URI uri(String name, String suffix) {
    URL url = TSFileStore.getInstance().getURL(name);
    // Only the port and path of the store's URL are kept, and the host is replaced by localhost. A
    // suffix of "/delete" turns the URL into the delete request.
    return URI.create("http://localhost:" + url.getPort() + url.getPath() + suffix);
  }

  private HttpResponse<byte[]> get(URI uri) throws Exception {
    return _client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  void getSendsTheStoredBytes() throws Exception {
    // The bytes include 0, a newline and 255, so any text conversion or line handling would change
    // the body. Six bytes must give a Content-Length of 6.
    byte[] bytes = {0, 1, 2, '\n', (byte) 255, 'x'};
    File file = store(bytes, 3600);

    HttpResponse<byte[]> r = get(uri(file.getName(), ""));

    assertEquals(200, r.statusCode());
    assertEquals("application/octet-stream", r.headers().firstValue("Content-Type").get());
    assertEquals("6", r.headers().firstValue("Content-Length").get());
    assertArrayEquals(bytes, r.body());
  }

  @Test
  void getDeleteRemovesTheFile() throws Exception {
    File file = store("gone soon".getBytes(StandardCharsets.UTF_8), 3600);

    // A GET on the name plus /delete removes the file and answers 200.
    assertEquals(200, get(uri(file.getName(), "/delete")).statusCode());

    assertFalse(file.exists());
    // deleting it again must not leave an empty file behind
    get(uri(file.getName(), "/delete"));
    // After the second delete, a plain GET must still be 404, showing no file was created again.
    assertEquals(404, get(uri(file.getName(), "")).statusCode());
  }

  @Test
  void unknownFileOrMethodIsAnswered() throws Exception {
    // A name that was never stored.
    HttpResponse<byte[]> missing = get(uri("file-none.bin", ""));
    assertEquals(404, missing.statusCode());
    assertTrue(new String(missing.body(), StandardCharsets.UTF_8).startsWith("File not found"));

    File file = store("kept".getBytes(StandardCharsets.UTF_8), 3600);
    // POST is not served, so the answer is 501 and the stored file stays.
    HttpResponse<byte[]> post = _client.send(HttpRequest.newBuilder(uri(file.getName(), ""))
        .POST(HttpRequest.BodyPublishers.ofString("x")).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(501, post.statusCode());
    assertTrue(file.exists());
    // A path outside the store's prefix is also answered with 404.
    assertEquals(404, get(URI.create("http://localhost:" + uri("x", "").getPort() + "/other/x")).statusCode());
  }

  @Test
  void postBodyLengthCountsBytes() throws Exception {
    // two bytes, one character: the reply must not wait for a second character
    HttpResponse<byte[]> post = _client.send(HttpRequest.newBuilder(uri("x", ""))
        .timeout(Duration.ofSeconds(10)).POST(HttpRequest.BodyPublishers.ofString("\u00e9")).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    // Getting 501 before the 10-second timeout shows the server read exactly the two body bytes.
    assertEquals(501, post.statusCode());
  }

  @Test
  void headerValueKeepsItsColons() {
    HTTPMessage m = new HTTPMessage();
    // Tokenizer reads one header line from the stream. addHeader must split at the first colon
    // only, so the port stays in the value. trim drops any space left after that colon.
    m.addHeader(new Tokenizer(new ByteArrayInputStream("Host: localhost:8201\r\n".getBytes())).nextToken());
    assertEquals("localhost:8201", m.getHeader("Host").trim());
  }

  @Test
  void stopAndJoinEndsARunningServer() throws Exception {
    // Port 0 and a fresh factory give a server apart from the shared one.
    HTTPServer server = new HTTPServer(0, new URIReqProcessorFactory());
    server.start();
    // Waits until the server reports running, so stopAndJoin meets a started server.
    while (!server.isRunning()) {
      Thread.sleep(20);
    }
    // stopAndJoin must return within 10 seconds. assertTimeoutPreemptively runs it on another
    // thread and gives up on it at the timeout.
    assertTimeoutPreemptively(Duration.ofSeconds(10), server::stopAndJoin);
  }

  @Test
  void expiryCheckDropsOnlyExpiredFiles() throws Exception {
    // One file has a retention of 0 and the other 3600. The 20 ms sleep lets the first pass its
    // expiry.
    File expired = store("old".getBytes(StandardCharsets.UTF_8), 0);
    File kept = store("new".getBytes(StandardCharsets.UTF_8), 3600);
    Thread.sleep(20);

    // one more cache check, as the server's own thread runs at start-up
    Thread check = new Thread(TSFileStore.getInstance(), "test cache check");
    check.setDaemon(true);
    check.start();
    // Polls every 50 ms, for up to 10 seconds, until the expired file is gone; then both files and
    // their HTTP answers are checked.
    long end = System.currentTimeMillis() + 10000;
    while (expired.exists() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }

    assertFalse(expired.exists());
    assertTrue(kept.exists());
    assertEquals(404, get(uri(expired.getName(), "")).statusCode());
    assertEquals(200, get(uri(kept.getName(), "")).statusCode());
  }
}
