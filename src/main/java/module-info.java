/**
 * Exports only the public API package; opens the kdf package to java.base.
 */
module com.github.tallanex.srtp {
    exports com.github.tallanex.srtp;

    opens com.github.tallanex.srtp.internal.kdf to java.base;
}
