// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp.client), written from its callers.
package com.meldavik.stargate.media.rtsp.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers WWW-Authenticate challenges with Basic (RFC 7617) or Digest (RFC 2617, RFC 7616)
 * credentials. After a challenge every request carries an Authorization header, Digest preferred.
 */
final class RtspAuthenticator
{
   private static final Pattern PARAMETER = Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)");

   private final String user;
   private final String password;
   private final SecureRandom random = new SecureRandom();
   private String scheme;
   private Map<String, String> challenge = Map.of();
   private int nonceCount;

   RtspAuthenticator(String user, String password)
   {
      this.user = user;
      this.password = password == null ? "" : password;
   }

   /**
    * Takes the challenges of a 401 answer.
    *
    * @return whether one of them can be answered
    */
   synchronized boolean challenge(List<String> wwwAuthenticate)
   {
      String basic = null;
      for (String header : wwwAuthenticate)
      {
         String trimmed = header.trim();
         String name = trimmed.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
         if (name.equals("digest"))
         {
            scheme = "Digest";
            challenge = parameters(trimmed.substring(name.length()));
            nonceCount = 0;
            return true;
         }
         if (name.equals("basic"))
         {
            basic = trimmed;
         }
      }
      if (basic != null)
      {
         scheme = "Basic";
         return true;
      }
      return false;
   }

   /**
    * @return the Authorization header for a request, empty before any challenge
    */
   synchronized Optional<String> authorization(String method, String uri)
   {
      if (scheme == null)
      {
         return Optional.empty();
      }
      if (scheme.equals("Basic"))
      {
         return Optional.of("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
      }
      String realm = challenge.getOrDefault("realm", "");
      String nonce = challenge.getOrDefault("nonce", "");
      String algorithm = challenge.getOrDefault("algorithm", "MD5");
      boolean session = algorithm.toLowerCase(Locale.ROOT).endsWith("-sess");
      String digestName = session ? algorithm.substring(0, algorithm.length() - 5) : algorithm;
      boolean qopAuth = challenge.containsKey("qop")
            && List.of(challenge.get("qop").toLowerCase(Locale.ROOT).split("\\s*,\\s*")).contains("auth");
      String cnonce = Long.toHexString(random.nextLong());
      String nc = String.format("%08x", ++nonceCount);

      String ha1 = hash(digestName, user + ":" + realm + ":" + password);
      if (session)
      {
         ha1 = hash(digestName, ha1 + ":" + nonce + ":" + cnonce);
      }
      String ha2 = hash(digestName, method + ":" + uri);
      String response = qopAuth
            ? hash(digestName, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
            : hash(digestName, ha1 + ":" + nonce + ":" + ha2);

      StringBuilder header = new StringBuilder("Digest ");
      header.append("username=\"").append(user).append("\", realm=\"").append(realm)
            .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
            .append("\", response=\"").append(response).append("\", algorithm=").append(algorithm);
      if (qopAuth)
      {
         header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
      }
      if (challenge.containsKey("opaque"))
      {
         header.append(", opaque=\"").append(challenge.get("opaque")).append('"');
      }
      return Optional.of(header.toString());
   }

   private static Map<String, String> parameters(String text)
   {
      Map<String, String> parameters = new HashMap<>();
      Matcher matcher = PARAMETER.matcher(text);
      while (matcher.find())
      {
         parameters.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
      }
      return parameters;
   }

   private static String hash(String algorithm, String text)
   {
      try
      {
         byte[] digest = MessageDigest.getInstance(algorithm.equalsIgnoreCase("SHA-256") ? "SHA-256" : "MD5")
                                      .digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder();
         for (byte b : digest)
         {
            hex.append(String.format("%02x", b));
         }
         return hex.toString();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
