/*
 * Accepts a string only when it parses as a bare https origin (a host, an optional port and an
 * empty or "/" path) and returns its ASCII form; anything else, including null or unparsable
 * input, yields null.
 */
package se.pelridex.app;

import java.net.URI;
import java.net.URISyntaxException;

final class ExternalBrowserPolicy {
  private ExternalBrowserPolicy() {}

  static String safeRoot(String raw) {
    if (raw == null) return null;
    try {
      URI uri = new URI(raw);
      String path = uri.getRawPath();
      // getPort is -1 when no port is written, so that case passes; an explicit 0 or a value above
      // 65535 is rejected.
      boolean invalid =
          !"https".equalsIgnoreCase(uri.getScheme())
              || uri.getHost() == null
              || uri.getRawUserInfo() != null
              || uri.getRawQuery() != null
              || uri.getRawFragment() != null
              || (path != null && !path.isEmpty() && !"/".equals(path))
              || uri.getPort() == 0
              || uri.getPort() > 65_535;
      return invalid ? null : uri.toASCIIString();
    } catch (URISyntaxException ignored) {
      return null;
    }
  }
}
