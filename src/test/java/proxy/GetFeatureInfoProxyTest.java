/*
 * Integration test for the GetFeatureInfoProxy servlet: a JDK HttpServer on loopback acts as the
 * target, and Jetty serves the proxy both as the webapp under /GetFeatureinfoproxy and as a second
 * context /Muster with its own domain patterns. Both servers are static, started once before all
 * tests and stopped afterwards. Each test passes the URL-encoded target URL as the whole query
 * string and asserts what status, headers and body come back through the proxy.
 */
package proxy;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Startet die Webapp aus src/main/webapp in Jetty und einen Zielserver auf localhost
 */
public class GetFeatureInfoProxyTest {

 private static final String PROXY = "/GetFeatureinfoproxy/GrenzenProxy";

 private static HttpServer target;

 private static Server jetty;

 @BeforeClass
 public static void start() throws Exception {
  target = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
  // The target echoes the X-Test and Cookie request headers into the body; getFirst yields null
  // for a missing header, so "null" in the body shows a header did not reach the target.
  target.createContext("/", exchange -> {
   byte[] body = ("Hallo " + exchange.getRequestHeaders().getFirst("X-Test") + " " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes("UTF-8");
   exchange.getResponseHeaders().add("X-Ziel", "ja");
   // Only the path /fehlt gets 404, which lets one server exercise both success and error
   // relaying.
   exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fehlt") ? 404 : 200, body.length);
   exchange.getResponseBody().write(body);
   exchange.close();
  });
  target.start();
  // derselbe Proxy mit Platzhaltern in der Domain liste
  ServletContextHandler patterns = new ServletContextHandler();
  patterns.setContextPath("/Muster");
  // This context reads its allowed domains from the init parameter instead of the webapp's
  // configuration.
  patterns.addServlet(GetFeatureInfoProxy.class, "/*").setInitParameter("domains", "127.0.*,localhos+");
  // Port 0 lets Jetty pick a free port, which request reads back from the connector after start.
  jetty = new Server(0);
  jetty.setHandler(new ContextHandlerCollection(new WebAppContext("src/main/webapp", "/GetFeatureinfoproxy"), patterns));
  jetty.start();
 }

 @AfterClass
 public static void stop() throws Exception {
  jetty.stop();
  target.stop(0);
 }

 private static HttpURLConnection request(String path, String targetUrl) throws IOException {
  int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
  // The target URL is sent with no parameter name; null sends no query at all.
  String query = targetUrl == null ? "" : "?" + URLEncoder.encode(targetUrl, "UTF-8");
  return (HttpURLConnection) new URL("http://localhost:" + port + path + query).openConnection();
 }

 private static int status(String path, String targetUrl) throws IOException {
  return request(path, targetUrl).getResponseCode();
 }

 private static String target(String host) {
  // Only the host varies, so the same server can be addressed under names that the domain lists
  // allow or refuse.
  return "http://" + host + ":" + target.getAddress().getPort() + "/karte";
 }

 @Test
 public void relaysStatusHeadersAndBody() throws IOException {
  HttpURLConnection connection = request(PROXY, target("localhost"));
  connection.setRequestProperty("X-Test", "42");
  connection.setRequestProperty("Cookie", "sitzung=1");
  assertEquals(200, connection.getResponseCode());
  assertEquals("ja", connection.getHeaderField("X-Ziel"));
  // The "\A" delimiter reads the whole stream; "Hallo 42 null" means X-Test was forwarded but
  // Cookie was not.
  assertEquals("Hallo 42 null", new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
 }

 @Test
 public void relaysErrorStatusAndBody() throws IOException {
  HttpURLConnection connection = request(PROXY, "http://localhost:" + target.getAddress().getPort() + "/fehlt");
  assertEquals(404, connection.getResponseCode());
  // HttpURLConnection exposes a 4xx body only through getErrorStream.
  assertEquals("Hallo null null", new Scanner(connection.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
 }

 @Test
 public void refusesHostOutsideDomains() throws IOException {
  assertEquals(403, status(PROXY, target("127.0.0.1")));
 }

 @Test
 public void refusesPost() throws IOException {
  HttpURLConnection connection = request(PROXY, target("localhost"));
  connection.setRequestMethod("POST");
  assertEquals(405, connection.getResponseCode());
 }

 @Test
 public void failsWithoutUsableTarget() throws IOException {
  assertEquals(500, status(PROXY, null));
  assertEquals(500, status(PROXY, "keine url"));
  // Nothing is expected to listen on port 1, so the proxy's connection to the target fails.
  assertEquals(500, status(PROXY, "http://localhost:1/"));
 }

 @Test
 public void matchesWildcards() throws IOException {
  assertEquals(200, status("/Muster/", target("127.0.0.1")));
  assertEquals(200, status("/Muster/", target("localhost")));
  // These cases show that "." in "127.0.*" must match literally and that "localhos+" requires a
  // character after "localhos".
  assertEquals(403, status("/Muster/", target("127.1.0.1")));
  assertEquals(403, status("/Muster/", target("127a0.0.1")));
  assertEquals(403, status("/Muster/", target("localhos")));
 }
}
