/*
 * Runs RSA encryption, decryption and key wrapping in one of two ways, chosen each time the cipher
 * is initialised. After the base class sets itself up, an output size of zero sends every later
 * call to a platform Cipher from the "AndroidKeyStoreBCWorkaround" provider, held in the cipher
 * field. Otherwise the base class's own buffered path is used. Each engine method checks that
 * field and calls either the delegate or the base implementation. initInternal must run before
 * doFinal, update, wrap or unwrap, because it is what sets the field.
 */
package com.pelvaro.cck.jce;

import com.pelvaro.cck.Debug;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class CipherRSA extends BaseCipherRSA {

	/**
	 * Non-null only after an init in which outputSize came back as 0; every engine override below
	 * branches on it.
	 */
	protected Cipher cipher;

	/**
	 * Fixed variant that passes false as the pad flag, so initInternal picks "RSA/ECB/NoPadding"
	 * when delegating.
	 */
	public static final class RSA_NoPadding extends CipherRSA {
		public RSA_NoPadding() {
			super(false);
		}
	}

	public static final class RSA_PKCS1Padding extends CipherRSA {
		public RSA_PKCS1Padding() {
			super(true);
		}
	}

	protected CipherRSA(boolean pad) {
		super(pad);
	}

	@Override
	protected void initInternal(int opmode, Key key) throws InvalidKeyException {
		// The base call must come first, because it sets outputSize, padding and encrypting, which
		// the branch below reads.
		super.initInternal(opmode, key);
		// a key size of 0 means the key is not exportable; delegate to the key store provider
		if (outputSize == 0) {
			// Any nonzero padding value picks PKCS1Padding and zero picks NoPadding, so
			// RSA_PKCS1Padding and RSA_NoPadding map to the two transformations.
			String transformation = (padding != 0) ? "RSA/ECB/PKCS1Padding"
					: "RSA/ECB/NoPadding";
			Debug.logw("CipherRSA.engineInitInternal_Purebred Trying \"%s\" from provider \"%s\"",
					new Object[]{transformation, "AndroidKeyStoreBCWorkaround"});
			try {
				String opMode = encrypting ? "Encrypting" : "Decrypting";
				Debug.logw("%s using algorithm [%s] provider is '%s'",
						new Object[]{opMode, transformation, "AndroidKeyStoreBCWorkaround"});
				cipher = Cipher.getInstance(transformation, "AndroidKeyStoreBCWorkaround");
				// The delegate gets the same opmode and key, so all its later doFinal, update,
				// wrap and unwrap calls run in that mode.
				cipher.init(opmode, key);
				Debug.logw("%s using algorithm [%s] provider is '%s' cipher is %s (opmode=%d)",
						new Object[]{opMode, transformation, "AndroidKeyStoreBCWorkaround", cipher.getClass().getName(), opmode});
			} catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException e) {
				Debug.logw("CipherRSA.engineInitInternal throw 7> %s", new Object[]{key.getClass().getName()});
				String msg = String.format(Locale.US, "[%s] Cannot handle non-exportable keys due to \"%s\"", e.getClass().getSimpleName(), e.getMessage());
				Debug.logw(msg);
				throw new InvalidParameterException(msg);
			} catch (Exception e) {
				Debug.logw("CipherRSA.engineInitInternal throw 7> Unexpected condition: %s", new Object[]{e.getMessage()});
				throw e;
			}
			// The delegate keeps its own state, so the base buffer is dropped.
			buffer = null;
		} else {
			// Clearing the delegate stops an earlier non-exportable init from still routing calls
			// away from the base path.
			cipher = null;
			buffer = new byte[outputSize];
		}
		// Reset on every init in both branches, so the flag never carries over from a previous
		// use.
		overflow = false;
	}
	
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
		if (cipher != null) {
			Debug.youCalled(instanceId, "CipherRSA.engineDoFinal2_Purebred");
			return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		} else {
			return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (cipher != null) {
			// A null input is accepted and passed straight to the delegate; only the log message
			// changes.
			if (input != null) {
				Debug.youCalled(instanceId,
						"CipherRSA.engineDoFinal1_Purebred buf is at " + bufferLength
								+ " input[" + input.length + "], ofs="
								+ inputOffset + ", inLen=" + inputLen);
			} else {
				Debug.youCalled(instanceId,
						"CipherRSA.engineDoFinal1_Purebred with null input, which is fine...");
			}
			return cipher.doFinal(input, inputOffset, inputLen);
		} else {
			return super.engineDoFinal(input, inputOffset, inputLen);
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		if (cipher != null) {
			Debug.youCalled(instanceId, "CipherRSA.engineUnwrap_Purebred -> "
					+ wrappedKeyAlgorithm + " " + wrappedKeyType);
			return cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		} else {
			return super.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (cipher != null) {
			Debug.youCalled(instanceId, "CipherRSA.engineUpdate1_Purebred" + " buf at "
					+ bufferLength + ", inOfs=" + inputOffset + ", inLen="
					+ inputLen);
			return cipher.update(input, inputOffset, inputLen);
		} else {
			return super.engineUpdate(input, inputOffset, inputLen);
		}
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		if (cipher != null) {
			Debug.youCalled(instanceId,
					"CipherRSA.engineWrap_Purebred -> " + key.getClass().getName());
			return cipher.wrap(key);
		} else {
			return super.engineWrap(key);
		}
	}

}
