// Stand-in for a Hikvision network camera: the HTTP Digest authentication (RFC 2617, MD5, qop auth) its web server asks for.
package stubs.device.hikvision;

import com.google.common.io.BaseEncoding;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a request's Digest authorization against one user; a request without a valid one is
 * answered 401 with a challenge.
 */
final class DigestAuthenticator
{
   private static final Pattern PARAMETER = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");
   private static final SecureRandom RANDOM = new SecureRandom();

   private final String realm;
   private final String user;
   private final String password;
   /**
    * One nonce, made here, goes out in every challenge and is accepted for the object's whole
    * life, with stale always FALSE and no check of nc for repeats, whereas RFC 2617 lets a server
    * expire a nonce (answering stale=TRUE) and refuse a reused nc.
    */
   private final String nonce;

   DigestAuthenticator(String realm, String user, String password)
   {
      this.realm = realm;
      this.user = user;
      this.password = password == null ? "" : password;
      byte[] random = new byte[16];
      RANDOM.nextBytes(random);
      this.nonce = BaseEncoding.base16().lowerCase().encode(random);
   }

   /**
    * @return whether the request is authorized; if not, it has been answered 401 and closed
    */
   boolean authorized(HttpExchange exchange) throws IOException
   {
      String authorization = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Authorization")).orElse("").trim();
      if (authorization.regionMatches(true, 0, "Digest ", 0, 7) && valid(exchange, authorization.substring(7)))
      {
         return true;
      }
      exchange.getRequestBody().readAllBytes();
      exchange.getResponseHeaders().set("WWW-Authenticate",
            String.format("Digest qop=\"auth\", realm=\"%s\", nonce=\"%s\", stale=\"FALSE\"", realm, nonce));
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
      return false;
   }

   private boolean valid(HttpExchange exchange, String credentials)
   {
      Map<String, String> digest = new HashMap<>();
      Matcher matcher = PARAMETER.matcher(credentials);
      while (matcher.find())
      {
         digest.put(matcher.group(1).toLowerCase(), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
      }
      String uri = digest.getOrDefault("uri", "");
      if (!user.equals(digest.get("username")) || !nonce.equals(digest.get("nonce")) || !realm.equals(digest.get("realm"))
            || !path(uri).equals(path(exchange.getRequestURI().toString())))
      {
         return false;
      }
      String ha1 = md5(user + ":" + realm + ":" + password);
      String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
      String expected = digest.containsKey("qop")
            ? md5(ha1 + ":" + nonce + ":" + digest.get("nc") + ":" + digest.get("cnonce") + ":" + digest.get("qop") + ":" + ha2)
            : md5(ha1 + ":" + nonce + ":" + ha2);
      return expected.equals(digest.get("response"));
   }

   /**
    * The path of a request target, doubled slashes taken as one (a client may send "//a" as "/a"
    * yet digest it as it was given).
    */
   private static String path(String target)
   {
      return target.split("\\?")[0].replaceAll("/+", "/");
   }

   private static String md5(String text)
   {
      try
      {
         return BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
