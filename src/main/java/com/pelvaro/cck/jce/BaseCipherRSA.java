/*
 * Implements an RSA cipher service whose init step decides the mode and key, and whose doFinal
 * turns the bytes gathered by update into one RSA block. initInternal sets the direction and which
 * key field is non-null, and records the key's byte size from NativeCrypto.RSASize. Update calls
 * append into a shared buffer until it would overflow. doFinal then dispatches by direction, key
 * kind and padding to a native routine or to plain modular exponentiation. Wrap and unwrap reuse
 * doFinal on key encodings, so the same buffering rules apply to them.
 */
package com.pelvaro.cck.jce;

import com.pelvaro.cck.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class BaseCipherRSA extends CipherSpi {
	/**
	 * Per-object number used only to tag debug log lines; the shared counter increment is guarded
	 * by a lock on CommonCipher's class object.
	 */
	protected int instanceId;
	private static int instanceCounter = 0;

	// 1 = PKCS#1 padding, 0 = no padding
	protected int padding = 0;
	/**
	 * Key size in bytes as reported by NativeCrypto.RSASize, returned for every output-size query;
	 * 0 when a private key has no encoding.
	 */
	protected int outputSize;
	/**
	 * Accumulates update input; its length is the most input one operation accepts, and
	 * bufferLength counts the bytes held so far.
	 */
	protected byte[] buffer;
	protected int bufferLength;
	protected boolean encrypting;
	/**
	 * Set when an update would exceed the buffer; doFinal then throws instead of running.
	 */
	protected boolean overflow;
	private RSAPublicKey publicKey;
	private PrivateKey privateKey;

	protected BaseCipherRSA(boolean pad) {
		synchronized (CommonCipher.class) {
			instanceId = ++instanceCounter;
		}
		Debug.youCalled(instanceId, "CipherRSA.Constructor pad=%d", pad);
		this.padding = pad ? 1 : 0;
	}

	// BigInteger.bitLength() rounded up to whole bytes
	private static int modulusByteLength(BigInteger modulus) {
		int i = modulus.bitLength() + 7;
		i >>= 3;
		return i;
	}


	/**
	 * Reads the bytes as an unsigned big-endian number and rejects any value not below the
	 * modulus, since modPow would reduce it and lose data; an empty array gives zero.
	 */
	private static BigInteger toMessageInteger(byte[] message,
			BigInteger modulus) throws BadPaddingException {
		BigInteger m = new BigInteger(1, message);
		if (m.compareTo(modulus) >= 0) {
			throw new BadPaddingException("Message is larger than modulus");
		}
		return m;
	}

	/**
	 * Normalises BigInteger.toByteArray output to exactly modulusBytes bytes so every result has
	 * the key's length. With a 256-byte modulus, a value with its top bit set yields 257 bytes
	 * with a leading zero sign byte, which is dropped; a 250-byte value is right-aligned after 6
	 * zero bytes.
	 */
	private static byte[] toFixedBytes(BigInteger result, int modulusBytes) {
		byte[] blockBytes;
		byte[] resultBytes = result.toByteArray();
		if (resultBytes.length == modulusBytes) {
			blockBytes = resultBytes;
		} else if (resultBytes.length == modulusBytes + 1
				&& resultBytes[0] == 0) {
			blockBytes = new byte[modulusBytes];
			System.arraycopy(resultBytes, 1, blockBytes, 0, modulusBytes);
		} else {
			// output smaller than modulus; create and then pad
			assert (resultBytes.length < modulusBytes);
			blockBytes = new byte[modulusBytes];
			System.arraycopy(resultBytes, 0, blockBytes, modulusBytes
					- resultBytes.length, resultBytes.length);
		}
		return blockBytes;
	}

	/**
	 * Raw RSA with no padding: the input must already be a full number below the modulus, and the
	 * result is zero-padded to the modulus length.
	 */
	private static byte[] modPowBytes(byte[] input, BigInteger modulus,
			BigInteger exponent) throws BadPaddingException {
		BigInteger c = toMessageInteger(input, modulus);
		BigInteger m = c.modPow(exponent, modulus);
		return toFixedBytes(m, modulusByteLength(modulus));
	}

	/**
	 * Wrap is treated as encrypting and unwrap as decrypting, so wrap and unwrap can go through
	 * doFinal unchanged.
	 */
	protected void initInternal(int opmode, Key key) throws InvalidKeyException {
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			encrypting = true;
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			encrypting = false;
			break;
		default:
			Debug.logw("CipherRSA.engineInitInternal throw 6> " + opmode);
			throw new InvalidParameterException("Unsupported opmode=" + opmode);
		}

		// Both keys are cleared first so a key from an earlier init cannot be picked up by
		// doFinal's null checks.
		publicKey = null;
		privateKey = null;

		if (key instanceof PrivateKey) {
			privateKey = (PrivateKey) key;
			// need to grab encoded versions to get key size for output buffer
			byte[] blob = privateKey.getEncoded();
			// A private key without an encoding leaves outputSize at 0, which CipherRSA treats as
			// the signal to delegate.
			outputSize = blob != null ? NativeCrypto.RSASize(blob, true) : 0;
		} else if (key instanceof RSAPublicKey) {
			publicKey = (RSAPublicKey) key;
			outputSize = NativeCrypto.RSASize(publicKey.getEncoded(), false);
		} else {
			Debug.logw("CipherRSA throw 7>" + key.getClass().getName());
			throw new InvalidKeyException("Need RSA private or public key");
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws BadPaddingException,
			IllegalBlockSizeException, ShortBufferException {
		Debug.youCalled(instanceId, "CipherRSA.engineDoFinal 2");
		// Computes the whole result first; if the output array is too short the exception comes
		// after the buffered input was consumed and bufferLength reset, and nothing is copied.
		byte[] finedBlock = engineDoFinal(input, inputOffset, inputLen);
		int length = finedBlock.length;

		if ((length + outputOffset) > output.length) {
			Debug.logw("CipherRSA throw 9>");
			throw new ShortBufferException("output buffer is too small "
					+ output.length + " < " + (length + outputOffset));
		}

		System.arraycopy(finedBlock, 0, output, outputOffset, length);

		return length;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (input != null) {
			Debug.youCalled(instanceId,
					"CipherRSA.engineDoFinal1 buf is at " + bufferLength
							+ " input[" + input.length + "], ofs="
							+ inputOffset + ", inLen=" + inputLen);
			// Final input goes through engineUpdate so it is appended after any earlier update
			// data and counted against the same limit.
			engineUpdate(input, inputOffset, inputLen);
		} else {
			Debug.youCalled(instanceId,
					"CipherRSA.engineDoFinal1 with null input, which is fine...");
		}
		if (overflow) {
			Debug.logw("CipherRSA throw 8>");
			// Example: with a 256-byte buffer, updates of 200 and then 100 bytes give 300 > 256,
			// the second chunk is never copied, and this exception is thrown.
			throw new IllegalBlockSizeException("input must be under "
					+ buffer.length + " bytes");
		}

		// The buffer is trimmed to the bytes actually held, so the RSA routines see the true
		// message length rather than trailing zeros.
		byte[] finefBlock = buffer;
		if (bufferLength != finefBlock.length) {
			finefBlock = Arrays.copyOf(finefBlock, bufferLength);
		}

		byte[] output;
		if (encrypting) {
			// Any private key goes to native code with the chosen padding; a public key goes
			// native only with PKCS#1 padding.
			if (privateKey != null) {
				byte[] key = privateKey.getEncoded();
				output = NativeCrypto.RSAPrivateEncrypt(finefBlock, key,
						padding);
			} else if (padding == 1) {
				output = NativeCrypto.RSAPublicEncrypt(finefBlock,
						publicKey.getEncoded(), padding);
			} else {
				Debug.logd("CipherRSA using simple modPow");
				// With no padding and a public key, both directions reduce to m^e mod n, so the
				// same modPow call serves encrypt and decrypt.
				output = modPowBytes(finefBlock, publicKey.getModulus(),
						publicKey.getPublicExponent());
			}
		} else {
			if (privateKey != null) {
				byte[] key = privateKey.getEncoded();
				output = NativeCrypto.RSAPrivateDecrypt(finefBlock, key,
						padding);
			} else if (padding == 1) {
				output = NativeCrypto.RSAPublicDecrypt(finefBlock,
						publicKey.getEncoded(), padding);
			} else {
				Debug.logd("CipherRSA using simple modPow");
				output = modPowBytes(finefBlock, publicKey.getModulus(),
						publicKey.getPublicExponent());
			}
		}
		// A null result from the native routines is logged and returned to the caller as is.
		if (output != null) {
			Debug.logd("returned from " + instanceId
					+ ".CipherRSA.engineDoFinal with output of "
					+ output.length + " bytes");
		} else {
			Debug.logw("native operation in " + instanceId
					+ ".CipherRSA failed! See reason above");
		}
		// Resets only the fill count so the next operation starts empty; the buffer array itself
		// is reused.
		bufferLength = 0;
		return output;
	}

	@Override
	protected int engineGetBlockSize() {
		Debug.youCalled(instanceId, "CipherRSA.engineGetBlockSize returning 0");
		// Zero block size and a null IV tell callers this cipher has no block chaining or IV.
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		Debug.youCalled(instanceId, "CipherRSA.engineGetIV returns null");
		return null;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		Debug.youCalled(instanceId, "CipherRSA.engineGetOutputSize returns "
				+ outputSize);
		// The answer ignores inputLen, since an RSA result is one key-sized block.
		return outputSize;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		Debug.logd("CipherRSA engineGetParameters unsupported");
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException {
		Debug.youCalled(instanceId,
				"CipherRSA.engineInit3 op=" + opmode + " key="
						+ key.getClass().getName());
		initInternal(opmode, key);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		Debug.youCalled(instanceId,
				"CipherRSA.engineInit1 op=" + opmode + " key="
						+ key.getClass().getName());
		initInternal(opmode, key);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException {
		Debug.youCalled(instanceId,
				"CipherRSA.engineInit2 op=" + opmode + " key="
						+ key.getClass().getName());
		initInternal(opmode, key);
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		Debug.youCalled(instanceId, "CipherRSA.engineSetMode with %s", mode);
		// Only ECB and NONE are accepted, compared case-insensitively, because RSA here handles a
		// single block with no chaining.
		if (mode.toUpperCase().equals("ECB")
				|| mode.toUpperCase().equals("NONE"))
			return;

		Debug.logw("CipherRSA throw 1>");
		throw new NoSuchAlgorithmException("Unsupported mode: " + mode);
	}

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		Debug.youCalled(instanceId, "CipherRSA.engineSetPadding with %s",
				padding);
		// Padding names are matched case-insensitively: NOPADDING maps to 0, PKCS1PADDING to 1,
		// anything else throws; the result replaces the padding chosen in the constructor.
		int newPadding = 1;
		if (padding.toUpperCase().equals("NOPADDING")) {
			newPadding = 0;
		} else if (!padding.toUpperCase().equals("PKCS1PADDING")) {
			Debug.logw(instanceId,
					"CipherRSA.engineSetPadding with unsupported padding: "
							+ padding, new Object[0]);
			throw new NoSuchPaddingException("Unsupported padding: " + padding);

		}
		if (newPadding != this.padding) {
			Debug.logw(instanceId,
					"CipherRSA.engineSetPadding has changed padding!!", new Object[0]);
			this.padding = newPadding;
		}
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Debug.youCalled(instanceId, "CipherRSA.engineUnwrap -> "
				+ wrappedKeyAlgorithm + " " + wrappedKeyType);
		String algo = wrappedKeyAlgorithm;
		// The dotted identifier is replaced with the name DES so KeyFactory and SecretKeySpec
		// receive an algorithm name.
		if (algo != null && algo.equals("1.3.14.3.2.7"))
			algo = "DES";

		try {
			byte[] encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);

			// The decrypted bytes are parsed by key type: X.509 encoding for public keys, PKCS#8
			// for private keys, raw bytes for secret keys.
			if (wrappedKeyType == Cipher.PUBLIC_KEY) {
				KeyFactory keyFactory = KeyFactory.getInstance(algo);
				return keyFactory
						.generatePublic(new X509EncodedKeySpec(encoded));
			} else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
				KeyFactory keyFactory = KeyFactory.getInstance(algo);
				return keyFactory
						.generatePrivate(new PKCS8EncodedKeySpec(encoded));
			} else if (wrappedKeyType == Cipher.SECRET_KEY) {

				return new SecretKeySpec(encoded, algo);
			} else {
				Debug.logw("CipherRSA throw 10> " + wrappedKeyType);
				throw new NoSuchAlgorithmException("wrappedKeyType == "
						+ wrappedKeyType);
			}
		} catch (IllegalBlockSizeException e) {
			Debug.logw("CipherRSA throw 11>");
			throw new InvalidKeyException(e);
		} catch (BadPaddingException e) {
			Debug.logw("CipherRSA throw 12>");
			throw new InvalidKeyException(e);
		} catch (InvalidKeySpecException e) {
			Debug.logw("CipherRSA throw 13>");
			throw new InvalidKeyException(e);
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) {
		engineUpdate(input, inputOffset, inputLen);
		// Input is only buffered, so nothing is written to output and 0 is reported.
		return 0; // no cipher can output anything until doFinal
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		Debug.youCalled(instanceId, "CipherRSA.engineUpdate1" + " buf at "
				+ bufferLength + ", inOfs=" + inputOffset + ", inLen="
				+ inputLen);

		// Input that would overflow is dropped entirely rather than partly copied; the flag makes
		// the next doFinal fail.
		if ((bufferLength + inputLen) > buffer.length) {
			overflow = true;
		} else {
			System.arraycopy(input, inputOffset, buffer, bufferLength, inputLen);
			bufferLength += inputLen;
		}

		return EmptyArray.BYTE;
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		Debug.youCalled(instanceId,
				"CipherRSA.engineWrap -> " + key.getClass().getName());

		try {
			// The key's encoding becomes the message, so it must fit the buffer and, without
			// padding, be numerically below the modulus.
			byte[] encoded = key.getEncoded();
			return engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
			// BadPaddingException is converted because wrap cannot declare it; the original stays
			// reachable as the cause.
			IllegalBlockSizeException e1 = new IllegalBlockSizeException();
			e1.initCause(e);
			throw e1;
		}
	}

}
