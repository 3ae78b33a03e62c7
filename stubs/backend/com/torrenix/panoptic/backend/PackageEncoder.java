// Backend stand-in part: zips a driver package and encrypts it for one device key (the app's EncryptionManager/DecoderInputStream format).
package com.torrenix.panoptic.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrenix.panoptic.encryption.EncryptionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PackageEncoder {

	static final String MANIFEST = "manifest.json";
	private static final BigInteger PRIME = new BigInteger(EncryptionManager.DH_PRIME, EncryptionManager.HEX_FORMAT);
	private static final BigInteger GENERATOR = BigInteger.valueOf(EncryptionManager.DH_GENERATOR);
	private static final int AES_KEY_SIZE = 16;

	/** The files of a package directory or zip, with manifest.json merged with the given fields. */
	static Map<String, byte[]> read(File source, JsonObject manifestFields) throws IOException {
		Map<String, byte[]> files = new TreeMap<>();
		if (source.isDirectory()) {
			Path root = source.toPath();
			try (Stream<Path> walk = Files.walk(root)) {
				for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
					files.put(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
				}
			}
		} else {
			try (ZipFile zip = new ZipFile(source)) {
				for (ZipEntry e : java.util.Collections.list(zip.entries())) {
					if (!e.isDirectory()) {
						files.put(e.getName(), zip.getInputStream(e).readAllBytes());
					}
				}
			}
		}
		if (!files.containsKey(MANIFEST)) {
			throw new IOException("no " + MANIFEST + " in " + source);
		}
		if (manifestFields != null) {
			JsonObject manifest = manifest(files);
			for (Map.Entry<String, JsonElement> f : manifestFields.entrySet()) {
				manifest.add(f.getKey(), f.getValue());
			}
			files.put(MANIFEST, new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8));
		}
		return files;
	}

	static JsonObject manifest(Map<String, byte[]> files) {
		return JsonParser.parseString(new String(files.get(MANIFEST), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				zos.putNextEntry(new ZipEntry(f.getKey()));
				zos.write(f.getValue());
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Encrypts for the device whose DH public value (hex) is given: the plain length as 4 bytes
	 * little-endian, this side's DH public value in the prime's length, then AES-128-CBC over the
	 * zero-padded data, keyed by the first 16 bytes of the shared secret with the next 16 as IV.
	 */
	public static byte[] encrypt(byte[] plain, String deviceKeyHex) throws GeneralSecurityException {
		KeyFactory kf = KeyFactory.getInstance(EncryptionManager.DIFFIE_HELLMAN_ALGORITHM);
		DHPublicKeySpec deviceKey = new DHPublicKeySpec(new BigInteger(deviceKeyHex, EncryptionManager.HEX_FORMAT), PRIME, GENERATOR);
		KeyPairGenerator gen = KeyPairGenerator.getInstance(EncryptionManager.DIFFIE_HELLMAN_ALGORITHM);
		gen.initialize(new DHParameterSpec(PRIME, GENERATOR));
		KeyPair own = gen.generateKeyPair();
		KeyAgreement agree = KeyAgreement.getInstance(EncryptionManager.DIFFIE_HELLMAN_ALGORITHM);
		agree.init(own.getPrivate());
		agree.doPhase(kf.generatePublic(deviceKey), true);
		byte[] secret = agree.generateSecret();

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, 0, AES_KEY_SIZE, "AES"),
				new IvParameterSpec(secret, AES_KEY_SIZE, AES_KEY_SIZE));
		byte[] body = cipher.doFinal(Arrays.copyOf(plain, (plain.length + AES_KEY_SIZE - 1) / AES_KEY_SIZE * AES_KEY_SIZE));

		int keySize = (PRIME.bitLength() + 7) / 8;
		byte[] y = ((DHPublicKey) own.getPublic()).getY().toByteArray();
		byte[] out = new byte[4 + keySize + body.length];
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (plain.length >>> (8 * i));
		}
		int n = Math.min(y.length, keySize);
		System.arraycopy(y, y.length - n, out, 4 + keySize - n, n);
		System.arraycopy(body, 0, out, 4 + keySize, body.length);
		return out;
	}
}
