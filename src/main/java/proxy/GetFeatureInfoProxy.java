/*
 * Forwards GET requests to a target URL given URL-encoded as the whole query string, but only when
 * the target host fully matches one of the regex patterns that init builds from the
 * comma-separated "domains" init parameter. doGet decodes and checks the URL, passes on the client
 * headers except cookies and credentials, then copies the upstream status, headers and body back
 * to the client. A host outside the list raises NotAllowed and gets 403, any other exception is
 * logged and answered with 500, and POST is refused with 405.
 */
package proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Url im Format http://127.0.0.1:8080/GetFeatureinfoproxy/GrenzenProxy?&lt;URL-kodierte Ziel-URL&gt;
 */


public class GetFeatureInfoProxy extends HttpServlet {

 private ServletContext servletContext;

 private Logger log;

 private  String[] domains;

 @Override
 public void init(ServletConfig config) throws ServletException {
  servletContext = config.getServletContext();
  // Dots are escaped before the wildcards are replaced, so the dots added by ".*" and ".+" stay
  // regex wildcards. For example, "*.example.org" becomes ".*\.example\.org", which matches
  // "a.example.org" but not "example.org".
  domains = config.getInitParameter("domains").replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*").replaceAll("\\+", ".+").split(",");
  log = Logger.getLogger(GetFeatureInfoProxy.class.getName());
 }

 public void doPost(HttpServletRequest request, HttpServletResponse response) {
  try {
   response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Die Anfrage ist nicht erlaubt");
  } catch (IOException e) {
 
  }
 }

 public void doGet(HttpServletRequest request, HttpServletResponse response) {

  BufferedInputStream in = null;
  BufferedOutputStream os = null;

  try {
   // get The URL from Client request
   String getRequest = request.getQueryString();
   URL url = new URL(URLDecoder.decode(getRequest, "UTF-8"));

   boolean match = false;
   for (String domain : domains) {
    Pattern pattern = Pattern.compile(domain);
    Matcher matcher = pattern.matcher(url.getHost());
    // matches() needs the whole host to fit the pattern. Once match is true it stays true, so any
    // single pattern that fits admits the host.
    match = match || matcher.matches();
   }
   if (!match) {
    throw new NotAllowed();
   }
   else {
    log.info("Host " + url.getHost() + " ist in der Domain liste");
   }

   log.info("Fetching: " + url.toString());

   // Connection zusammenbastel
   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
   connection.setRequestMethod("GET");
   connection.setDoOutput(true);
   connection.setFollowRedirects(false);
   connection.setUseCaches(false);

   // Durchreichen der Header
   // ohne Cookies und Anmeldedaten für den Proxy
   Enumeration en = request.getHeaderNames();
   while (en.hasMoreElements()) {
    String headerTag = en.nextElement().toString();
    // The check is case-insensitive and covers whole names only. Cookie, Authorization and
    // Proxy-Authorization are dropped, and every other header is passed on.
    if (!headerTag.matches("(?i)cookie|(proxy-)?authorization"))
     connection.setRequestProperty(headerTag, request.getHeader(headerTag));
   }
   connection.connect();

   // die Verbindung wurde ohne exception aufgebaut
   //TODO check ob die system Resource richtig verwendet wird
   response.setStatus(connection.getResponseCode());

   // die Header kopieren
   for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
    // HttpURLConnection reports the status line under a null key, which is skipped here. Only the
    // first value of each header is copied.
    if (header.getKey() != null)
     response.setHeader(header.getKey(), header.getValue().get(0));
   }

   // den Content kopieren
   // bei 4xx und 5xx den Fehlerinhalt, falls es einen gibt
   InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
   in = new BufferedInputStream(body != null ? body : new ByteArrayInputStream(new byte[0]));
   // When a 4xx or 5xx response has no error body, the empty stream in the previous line gives the
   // client an empty body instead of a null stream.
   os = new BufferedOutputStream(response.getOutputStream());

   int nextByte;
   while ((nextByte = in.read()) != -1) {
    os.write(nextByte);
   }
   os.flush();
   os.close();
   in.close();
   connection.disconnect();

  } catch (NotAllowed e) {
   try {
    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Die Anfrage ist nicht erlaubt");
   } catch (IOException e1) {
   }
  } catch (Exception e) {
   // The exception class name becomes the log message, and the stack trace goes with it at INFO
   // level.
   log.log(Level.INFO, e.getClass().getName(), e);
   try {
    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Die Anfrage konnte nicht bearbeitet werden");
   } catch (IOException e1) {
   }
  }
  }

}
