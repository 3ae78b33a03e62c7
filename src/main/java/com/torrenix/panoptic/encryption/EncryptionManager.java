/*
 * Generates, stores and reloads a Diffie-Hellman key pair in App's key directory, publishes its
 * public value as hex, and opens decrypting streams over encrypted files. init replaces any stored
 * pair with a new one, writing the public key in X.509 form and the private key in PKCS#8 form;
 * loadKeys reads them back. getPublicKey and decode load the stored pair when none is held, so
 * they work without init after a restart. resetKeys deletes the files and forgets the pair.
 * Failures in init and loadKeys are only logged; if no pair is held afterwards, getPublicKey
 * returns null and decode throws IOException.
 */
package com.torrenix.panoptic.encryption;

import com.torrenix.panoptic.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import trikita.log.Log;

public class EncryptionManager {
	
	/**
	 * Group parameters shared with DecoderInputStream; the sender must use the same prime and
	 * generator for the key agreement to match.
	 */
	public static final int DH_GENERATOR = 2;
	public static final String DH_PRIME = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
	public static final int HEX_FORMAT = 16;
	public static final String DIFFIE_HELLMAN_ALGORITHM = "DH";


	/**
	 * Names of the stored public and private key files inside App.getKeyDirPath().
	 */
	private static final String DH_PB_K_FILENAME = "app-o-data-5b1a-24e9-27cd";
	private static final String DH_PR_K_FILENAME = "app-s-data-190f-1a00-eed8";

	private static final String tag = "EncryptionManager";
	
	/**
	 * Null until init or a successful loadKeys, and again after resetKeys.
	 */
	private KeyPair mKeyPair;


	/**
	 * Always generates a fresh pair and overwrites the stored one, so content encrypted to the
	 * previous public key can no longer be decoded. Every exception is caught and only logged.
	 */
	public void init() {
		try {
			// Both files must exist to count; a single leftover file is not deleted here, but
			// saveKeys overwrites it.
			if (keysExist()) {
				Log.d(tag, "something went wrong. Keys already exists");
				removeKeys();
			}

			KeyPair keyPair = generateKeys();
			Log.d(tag, "key pair is generated");

			saveKeys(keyPair);
			Log.d(tag, "keys are saved to files");

			mKeyPair = keyPair;
			Log.d(tag, "keys are loaded");

		} catch (Exception e) {
			Log.d(tag, "keys generation failed");
		}
	}


	private boolean keysExist() {
		File filePublicKey = new File(App.getKeyDirPath() + File.separator + DH_PB_K_FILENAME);
		File filePrivateKey = new File(App.getKeyDirPath() + File.separator + DH_PR_K_FILENAME);
		return filePublicKey.exists() && filePrivateKey.exists();
	}


	private KeyPair generateKeys() throws GeneralSecurityException {
		BigInteger prime = new BigInteger(DH_PRIME, HEX_FORMAT); 
		BigInteger generator = BigInteger.valueOf(DH_GENERATOR);
		DHParameterSpec modpGroup2 = new DHParameterSpec(prime, generator);
		KeyPairGenerator gen = KeyPairGenerator.getInstance(DIFFIE_HELLMAN_ALGORITHM);
		gen.initialize(modpGroup2);
		return gen.generateKeyPair();
	}


	@SuppressWarnings("unused")
	private void dumpKeys(KeyPair keyPair) {
		PublicKey publicKey = keyPair.getPublic();
		Log.d(tag, "DH public key:\n " + getHexString(publicKey.getEncoded()));
		PrivateKey privateKey = keyPair.getPrivate();
		Log.d(tag, "DH private key:\n" + getHexString(privateKey.getEncoded()));
	}


	private String getHexString(byte[] bytes){
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			builder.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
		}
		return builder.toString();
	}


	/**
	 * The public file is written before the private one; a failure in between leaves only the
	 * public file, which keysExist then reports as no keys.
	 */
	private void saveKeys(KeyPair keyPair) throws IOException {
		String path = App.getKeyDirPath();
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();

		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
		FileOutputStream publicKeyOutput = new FileOutputStream(path + File.separator + DH_PB_K_FILENAME);
		publicKeyOutput.write(x509EncodedKeySpec.getEncoded());
		publicKeyOutput.close();

		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		FileOutputStream privateKeyOutput = new FileOutputStream(path + File.separator + DH_PR_K_FILENAME);
		privateKeyOutput.write(pkcs8EncodedKeySpec.getEncoded());
		privateKeyOutput.close();
	}


	private void removeKeys() {
		String path = App.getKeyDirPath();
		File filePublicKey = new File(path + File.separator + DH_PB_K_FILENAME);
		filePublicKey.delete();
		File filePrivateKey = new File(path + File.separator + DH_PR_K_FILENAME);
		filePrivateKey.delete();
	}


	/**
	 * Each file is read into an array sized by its length, and both keys are rebuilt through the
	 * DH KeyFactory. A missing file throws FileNotFoundException, which is caught and logged,
	 * leaving mKeyPair unchanged.
	 */
	public void loadKeys() {
		try {
			String path = App.getKeyDirPath();
			File filePublicKey = new File(path + File.separator + DH_PB_K_FILENAME);
			File filePrivateKey = new File(path + File.separator + DH_PR_K_FILENAME);

			FileInputStream publicKeyInput = new FileInputStream(filePublicKey);
			if (!filePublicKey.exists() && !filePrivateKey.exists()) {
				throw new RuntimeException("Failed to load cryptographic keys");
			}
			byte[] encodedPublicKey = new byte[(int) filePublicKey.length()];
			publicKeyInput.read(encodedPublicKey);
			publicKeyInput.close();

			FileInputStream privateKeyInput = new FileInputStream(filePrivateKey);
			byte[] encodedPrivateKey = new byte[(int) filePrivateKey.length()];
			privateKeyInput.read(encodedPrivateKey);
			privateKeyInput.close();

			KeyFactory keyFactory = KeyFactory.getInstance(DIFFIE_HELLMAN_ALGORITHM);
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
			PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

			mKeyPair = new KeyPair(publicKey, privateKey);
		} catch (IOException | GeneralSecurityException e) {
			Log.d(tag, "failed to generate keys from key storage");
		}
	}


	/**
	 * Afterwards getPublicKey and decode try loading, find no files and fail until init runs
	 * again.
	 */
	public void resetKeys() {
		removeKeys();
		mKeyPair = null;
	}


	/**
	 * Returns the public value Y as lowercase hex without leading zeros, loading the stored pair
	 * first if none is held.
	 */
	public String getPublicKey() {
		if (mKeyPair == null) {
			Log.d(tag, "no public key saved. Load from local storage");
			loadKeys();
		}

		// Without keys there is no key to send; the backend then refuses the download.
		if (mKeyPair == null) {
			return null;
		}
		DHPublicKey myPublicKey = (DHPublicKey) mKeyPair.getPublic();
		return myPublicKey.getY().toString(HEX_FORMAT);
	}


	/**
	 * The private key must belong to the pair whose public value the sender used. Closing the
	 * returned stream closes the file.
	 */
	public InputStream decode(String srcPath) throws IOException {
		if (mKeyPair == null) {
			Log.d(tag, "no public key saved. Load from local storage");
			loadKeys();
		}		
		if (mKeyPair == null) {
			throw new IOException("Failed to load cryptographic keys");
		}
		File fileEncoded = new File(srcPath);
		return new DecoderInputStream(mKeyPair.getPrivate(), new FileInputStream(fileEncoded));
	}

}
