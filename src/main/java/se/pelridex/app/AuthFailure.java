/*
 * Lists the user-facing sign-in failure messages, each bound to one constant. The text is Swedish,
 * and most messages end with a code in parentheses that identifies the case. GOOGLE_CANCELLED has
 * no code because it reports a cancellation by the user.
 */
package se.pelridex.app;

public enum AuthFailure {
    GOOGLE_CANCELLED("Google-inloggningen avbröts. Du är fortfarande utloggad."),
    GOOGLE_NO_CREDENTIAL("Google kunde inte erbjuda inloggning för den här appen. (GOOGLE_NO_CREDENTIAL)"),
    GOOGLE_PROVIDER("Telefonens inloggningstjänst är inte redo. (GOOGLE_PROVIDER)"),
    GOOGLE_UNSUPPORTED("Telefonens inloggningstjänst stöder inte det här inloggningssättet. (GOOGLE_UNSUPPORTED)"),
    GOOGLE_INTERRUPTED("Google-inloggningen avbröts av ett tillfälligt fel. Försök igen. (GOOGLE_INTERRUPTED)"),
    GOOGLE_OTHER("Google-inloggningen misslyckades. (GOOGLE_OTHER)"),
    BOOTSTRAP_FAILED("Inloggningstjänsten kunde inte kontrolleras. Kontrollera serveranslutningen. (AUTH_BOOTSTRAP)"),
    GOOGLE_TOKEN_INVALID("Googles inloggningssvar kunde inte verifieras. (GOOGLE_TOKEN)"),
    EXCHANGE_FAILED("Inloggningstjänsten kunde inte godkänna Google-inloggningen. (AUTH_EXCHANGE)"),
    IDENTITY_FAILED("Servern kunde inte verifiera åtkomst till ditt konto. (AUTH_IDENTITY)"),
    TIMED_OUT("Inloggningen tog för lång tid. Tryck Logga in med Google och försök igen. (AUTH_TIMEOUT)"),
    VERIFICATION_FAILED("Inloggningen kunde inte verifieras. Kontrollera anslutningen och försök igen. (AUTH_VERIFICATION)");
    /**
     * Exact text shown for this failure. Editing it changes what the user reads, including the
     * trailing code.
     */
    final String message;
    AuthFailure(String message) { this.message = message; }
}
