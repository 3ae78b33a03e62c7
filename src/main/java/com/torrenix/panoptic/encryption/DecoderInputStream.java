/*
 * Decrypts a stream laid out as a 4-byte little-endian plaintext length, a 128-byte Diffie-Hellman
 * public value, then AES-CBC ciphertext without padding. The first read consumes the header and
 * derives the AES key and IV from the shared secret with the local private key. After that,
 * ciphertext is decrypted 16 bytes at a time and returned one byte per read until the stated
 * length, then -1. Only single-byte read is overridden, so bulk reads go through InputStream's
 * default loop over it.
 */
package com.torrenix.panoptic.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DecoderInputStream extends InputStream {

	private static final int DH_PUBLIC_KEY_SIZE = 128;
	private static final int AES_KEY_SIZE = 16;
	private static final String AES_ALGORITHM = "AES";
	private static final int INT_LENGTH_IN_BYTES = 4;
	/**
	 * One AES block; with no padding, each 16-byte ciphertext block decrypts to exactly 16 bytes.
	 */
	private static final int BUFFER_SIZE = 16;

	private static final String tag = "DecoderInputStream";

	private InputStream mCoreInputStream;
	private PrivateKey mPrivateKey;
	private Cipher mCipher = null;
	private SecretKey mSecretKey;
	private byte[] mIV;
	private byte[] mBlockBuffer = new byte[BUFFER_SIZE];
	private byte[] mCurrentBuffer;
	private int mPosition = 0;
	/**
	 * mFileSize is the plaintext length from the header; mPosition counts the bytes already
	 * returned.
	 */
	private int mFileSize = 0;

	public DecoderInputStream(PrivateKey privateKey, InputStream stream) {
		mPrivateKey = privateKey;
		mCoreInputStream = stream;
	}
	
	/**
	 * Returns a copy of up to 16 bytes, or null at the end of the underlying stream.
	 */
	private byte[] readNextBlock() throws IOException {
		byte[] buffer = null;
		int length = mCoreInputStream.read(mBlockBuffer);
		if (length != -1) {
			buffer = new byte[length];
			System.arraycopy(mBlockBuffer, 0, buffer, 0, length);
		}
		return buffer;
	}
	
	private void next() throws IOException {
		mCurrentBuffer = readNextBlock();
	}

	@Override
	public int read() throws IOException {
		try {
			if (mSecretKey == null) {
				byte[] sizeSource = new byte[INT_LENGTH_IN_BYTES];
				if(mCoreInputStream.read(sizeSource) != -1) {
					// Little-endian assembly, so {0x10, 0, 0, 0} gives 16 and {0, 1, 0, 0} gives
					// 256.
					mFileSize = (sizeSource[0] & 0x000000ff) +          
							((sizeSource[1] & 0x000000ff) << 8) +   
							((sizeSource[2] & 0x000000ff) << 16) +  
							((sizeSource[3] & 0x000000ff) << 24);
				}

				byte[] dhKey = new byte[DH_PUBLIC_KEY_SIZE];
				if(mCoreInputStream.read(dhKey) != -1) {
					decodeSecretKey(dhKey);
					if (mSecretKey == null || mIV == null) {
						throw new IOException("failed to get secret key");

					}
				}
			}
			int result = -1;
			// With a size of 20, positions 0 to 15 come from the first block and position 16 loads
			// the second. Positions 16 to 19 then come from it, and position 20 returns -1 even
			// though that block holds 12 more bytes.
			if (mPosition != mFileSize) {
				if (mCurrentBuffer == null || mPosition % BUFFER_SIZE == 0) {
					next();
					// Cipher.update carries the CBC chain from block to block, so blocks must be
					// decrypted in stream order, which sequential reads ensure.
					mCurrentBuffer = decode(mCurrentBuffer);
				}
				result = mCurrentBuffer[mPosition++ % BUFFER_SIZE] & 0xFF;
			}
			return result;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
		mCoreInputStream.close();
	}

	/**
	 * Two hex digits per byte; adding 0x100 forces a leading digit that substring drops, so 0x0A
	 * becomes "10a" and then "0a".
	 */
	private String getHexString(byte[] bytes){
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			builder.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
		}
		return builder.toString();
	}
	

	/**
	 * Rebuilds the sender's public key from the raw value, read as an unsigned number, over the
	 * same prime and generator EncryptionManager uses; both sides must share that group for the
	 * secrets to agree.
	 */
	private void decodeSecretKey(byte[] dhKey) throws GeneralSecurityException {

		KeyAgreement agree = KeyAgreement.getInstance(EncryptionManager.DIFFIE_HELLMAN_ALGORITHM);
		agree.init(mPrivateKey);

		BigInteger prime = new BigInteger(EncryptionManager.DH_PRIME, EncryptionManager.HEX_FORMAT); 
		BigInteger generator = BigInteger.valueOf(EncryptionManager.DH_GENERATOR);
		KeyFactory kf = KeyFactory.getInstance(EncryptionManager.DIFFIE_HELLMAN_ALGORITHM);
		PublicKey publicKey = kf.generatePublic(new DHPublicKeySpec(new BigInteger(1, dhKey), prime, generator));
		agree.doPhase(publicKey, true);
		byte[] masterKey = agree.generateSecret();
		// First 16 bytes of the shared secret form the AES key, the next 16 the IV
		mSecretKey = new SecretKeySpec(Arrays.copyOfRange(masterKey, 0, AES_KEY_SIZE), 0, AES_KEY_SIZE, AES_ALGORITHM);
		mIV = Arrays.copyOfRange(masterKey, AES_KEY_SIZE, AES_KEY_SIZE * 2);

	}

	private byte[] decode(byte[] input) throws GeneralSecurityException {

		// Created on the first block, once the key and IV exist, and reused so the CBC state
		// continues.
		if (mCipher == null) {
			mCipher = Cipher.getInstance("AES/CBC/NoPadding");
			mCipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mIV));
		}
		return mCipher.update(input);
	}

}
