/*
 * Implements NativeGoogleAuth.Wire by passing each call straight to a static NativeHttps method:
 * bootstrap goes to config, while exchange, identity, refresh and logout keep their names. Each
 * overload that takes a deadline goes to the matching ...Before method. It keeps no state of its
 * own, and any exception from NativeHttps reaches the caller unchanged.
 */
package se.pelridex.app;

import org.json.JSONObject;

final class NativeAuthWire implements NativeGoogleAuth.Wire {
  @Override
  public JSONObject bootstrap(String server) throws Exception {
    return NativeHttps.config(server);
  }

  @Override
  public JSONObject exchange(String publishableKey, String idToken, String nonce)
      throws Exception {
    return NativeHttps.exchange(publishableKey, idToken, nonce);
  }

  @Override
  public String identity(String server, String accessToken) throws Exception {
    return NativeHttps.identity(server, accessToken);
  }

  /**
   * The deadline is forwarded untouched; how it is enforced is up to NativeHttps.
   */
  @Override
  public JSONObject bootstrap(String server, long deadline) throws Exception {
    return NativeHttps.configBefore(server, deadline);
  }

  @Override
  public JSONObject exchange(String publishableKey, String idToken, String nonce, long deadline)
      throws Exception {
    return NativeHttps.exchangeBefore(publishableKey, idToken, nonce, deadline);
  }

  @Override
  public String identity(String server, String accessToken, long deadline) throws Exception {
    return NativeHttps.identityBefore(server, accessToken, deadline);
  }

  @Override
  public JSONObject refresh(String publishableKey, String refreshToken) throws Exception {
    return NativeHttps.refresh(publishableKey, refreshToken);
  }

  @Override
  public JSONObject refresh(String publishableKey, String refreshToken, long deadline)
      throws Exception {
    return NativeHttps.refreshBefore(publishableKey, refreshToken, deadline);
  }

  @Override
  public void logout(String publishableKey, String accessToken) throws Exception {
    NativeHttps.logout(publishableKey, accessToken);
  }
}
