/*
 * Encrypts bytes with PackageEncoder for a freshly generated Diffie-Hellman key pair and reads
 * them back through DecoderInputStream. The key pair uses the prime, generator and hex radix from
 * EncryptionManager. The public value is passed to the encoder as a hex string in that radix, so
 * both sides work in the same group.
 */
package com.torrenix.panoptic.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrenix.panoptic.backend.PackageEncoder;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DecoderInputStreamTest {

	private static KeyPair deviceKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance(EncryptionManager.DIFFIE_HELLMAN_ALGORITHM);
		gen.initialize(new DHParameterSpec(new BigInteger(EncryptionManager.DH_PRIME, EncryptionManager.HEX_FORMAT),
				BigInteger.valueOf(EncryptionManager.DH_GENERATOR)));
		return gen.generateKeyPair();
	}

	/** The header's length ends the stream inside the zero-padded last block; closing closes the source; a header whose DH value is not in the group fails to read. */
	@Test
	public void readsTheHeaderLengthAndRejectsABadKey() throws Exception {
		KeyPair keys = deviceKeys();
		// 100 bytes of the pattern i*7 cut to a byte, so a wrong offset or a stray padding byte
		// fails the compare.
		byte[] plain = new byte[100];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (i * 7);
		}
		byte[] encrypted = PackageEncoder.encrypt(plain, ((DHPublicKey) keys.getPublic()).getY().toString(EncryptionManager.HEX_FORMAT));
		InputStream in = new DecoderInputStream(keys.getPrivate(), new ByteArrayInputStream(encrypted));
		// readAllBytes must return exactly the 100 plain bytes and no padding.
		assertArrayEquals(plain, in.readAllBytes());
		// closing it closes the file stream it reads
		boolean[] closed = {false};
		new DecoderInputStream(keys.getPrivate(), new ByteArrayInputStream(encrypted) {
			@Override
			public void close() {
				closed[0] = true;
			}
		}).close();
		assertTrue(closed[0]);

		byte[] bad = Arrays.copyOf(encrypted, encrypted.length);
		// Zeroes the 128 bytes that start at offset 4; constructing the stream and reading its
		// first byte must then throw IOException.
		Arrays.fill(bad, 4, 4 + 128, (byte) 0);
		assertThrows(IOException.class, () -> new DecoderInputStream(keys.getPrivate(), new ByteArrayInputStream(bad)).read());
	}
}
