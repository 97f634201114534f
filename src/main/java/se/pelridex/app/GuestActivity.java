/*
 * A MainActivity that reports guest mode while still requiring login.
 */
package se.pelridex.app;

public final class GuestActivity extends MainActivity {
  @Override
  protected boolean guestMode() {
    return true;
  }

  @Override
  protected boolean requiresLogin() {
    return true;
  }
}
