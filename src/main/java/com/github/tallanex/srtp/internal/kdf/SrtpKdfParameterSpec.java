/*
 * Bundles the master key, master salt, label, output length and derivation index that one SRTP key
 * derivation consumes.
 */
package com.github.tallanex.srtp.internal.kdf;

import java.security.spec.AlgorithmParameterSpec;

public record SrtpKdfParameterSpec(byte[] masterKey, byte[] masterSalt, int label, int length, long derivationIndex) implements AlgorithmParameterSpec {
    public SrtpKdfParameterSpec(byte[] masterKey, byte[] masterSalt, int label, int length) {
        this(masterKey, masterSalt, label, length, 0L);
    }
}
