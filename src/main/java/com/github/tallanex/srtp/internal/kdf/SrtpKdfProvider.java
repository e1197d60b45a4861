/*
 * Publishes SrtpKdfSpi as the KDF algorithm SRTPKDF, so it can be requested by that name from this
 * provider.
 */
package com.github.tallanex.srtp.internal.kdf;

import java.security.Provider;

public final class SrtpKdfProvider extends Provider {
    public static final SrtpKdfProvider INSTANCE = new SrtpKdfProvider();

    public SrtpKdfProvider() {
        super("SRTP-KDF", "1.0", "SRTP key derivation (RFC 3711)");
        putService(new Service(this, "KDF", "SRTPKDF", SrtpKdfSpi.class.getName(), null, null));
    }
}
