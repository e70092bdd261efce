/*
 * Wraps the Java security and crypto APIs in static helpers for random bytes, AES-CBC without
 * padding, AES counter keystreams, RSA key generation, signing, verification and encryption, and
 * MD5, SHA-1, SHA-256 and HMAC digests. RSA keys pass between methods as an RSAKey holding
 * unsigned big-endian byte arrays. removePositive strips the sign byte that BigInteger.toByteArray
 * adds, and addPositive restores one before each BigInteger is built. Most helpers catch every
 * exception and return a neutral value instead (0, null, false or an empty array), so callers must
 * check results. No state is shared between calls.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.Encoding;
import fm.Log;
import fm.NetworkBuffer;

/**
 * Represents a service that generates and processes encryption.
 */
public class Crypto {

    /**
     * Generates cryptographically-secure random bytes.
     *
     * @param numberOfBytes The number of bytes to generate.
     *
     * @return A cryptographically-secure byte array.
     *
     */
    public static byte[] secureRandom(int numberOfBytes) {
        // A new SecureRandom is created on every call. A count of zero returns an empty array, and
        // a negative count fails at the array allocation.
        java.security.SecureRandom secureRandom = new java.security.SecureRandom();
        byte[] bytes = new byte[numberOfBytes];

        secureRandom.nextBytes(bytes);

        return bytes;
    }

    /**
     * Encrypts a byte array with AES-128.
     *
     * @param key The key.
     * @param iv The IV.
     * @param plainText The plain text.
     * @param plainTextStart The start offset of the plain text.
     * @param cipherText The cipher text.
     * @param cipherTextStart The cipher text start.
     * @param dataLength The data length.
     *
     * @return The length of the cipher text.
     *
     */
    public static Integer encryptAes128Cbc(byte[] key, byte[] iv, byte[] plainText, int plainTextStart, byte[] cipherText, int cipherTextStart, int dataLength) {
        // No padding is added, so on success the returned length equals dataLength. A result of 0
        // means the cipher failed and the failure was logged.
        return encryptAesCbc(128, key, iv, plainText, plainTextStart, cipherText, cipherTextStart, dataLength);
    }

    /**
     * Encrypts a byte array with AES-256.
     *
     * @param key The key.
     * @param iv The IV.
     * @param plainText The plain text.
     * @param plainTextStart The start offset of the plain text.
     * @param cipherText The cipher text.
     * @param cipherTextStart The cipher text start.
     * @param dataLength The data length.
     *
     * @return The length of the cipher text.
     *
     */
    public static Integer encryptAes256Cbc(byte[] key, byte[] iv, byte[] plainText, int plainTextStart, byte[] cipherText, int cipherTextStart, int dataLength) {
        return encryptAesCbc(256, key, iv, plainText, plainTextStart, cipherText, cipherTextStart, dataLength);
    }

    /**
     * The AES variant actually used follows key.length, because keysize is only compared against
     * the allowed sizes. Cipher failures are logged and reported as length 0 rather than thrown.
     */
    private static Integer encryptAesCbc(int keysize, byte[] key, byte[] iv, byte[] plainText, int plainTextStart, byte[] cipherText, int cipherTextStart, int dataLength) {
        if (!(keysize == 128 || keysize == 192 || keysize == 256))
            throw rethrow(new Exception("Invalid key size."));

        // NoPadding mode needs whole 16-byte blocks, so 48 bytes pass while 50 bytes are rejected
        // before any cipher is built.
        if (dataLength % 16 != 0)
            throw rethrow(new Exception("Data length must be a multiple of 16."));

        Integer cipherTextLength = 0;

        try {
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, "AES");
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);
            // A fresh Cipher is created per call, so concurrent callers share no cipher state.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            // cipherText must have room for dataLength bytes starting at cipherTextStart. With no
            // padding, 32 input bytes yield exactly 32 output bytes.
            cipherTextLength = cipher.doFinal(plainText, plainTextStart, dataLength, cipherText, cipherTextStart);
        } catch (Exception ex) {
            fm.Log.error("Could not encrypt data with AES.", ex);
        }

        return cipherTextLength;
    }

    /**
     * Decrypts a byte array with AES-128.
     *
     * @param key The key.
     * @param iv The IV.
     * @param cipherText The cipher text.
     * @param cipherTextStart The start offset of the cipher text.
     * @param plainText The plain text.
     * @param plainTextStart The plain text start.
     * @param dataLength The data length.
     *
     * @return The length of the plain text.
     *
     */
    public static int decryptAes128Cbc(byte[] key, byte[] iv, byte[] cipherText, int cipherTextStart, byte[] plainText, int plainTextStart, int dataLength) {
        // Returns 0 when decryption fails, because the shared helper logs the exception and does
        // not rethrow it.
        return decryptAesCbc(128, key, iv, cipherText, cipherTextStart, plainText, plainTextStart, dataLength);
    }

    /**
     * Decrypts a byte array with AES-256.
     *
     * @param key The key.
     * @param iv The IV.
     * @param cipherText The cipher text.
     * @param cipherTextStart The start offset of the cipher text.
     * @param plainText The plain text.
     * @param plainTextStart The plain text start.
     * @param dataLength The data length.
     *
     * @return The length of the plain text.
     *
     */
    public static int decryptAes256Cbc(byte[] key, byte[] iv, byte[] cipherText, int cipherTextStart, byte[] plainText, int plainTextStart, int dataLength) {
        return decryptAesCbc(256, key, iv, cipherText, cipherTextStart, plainText, plainTextStart, dataLength);
    }

    /**
     * Mirrors encryptAesCbc in DECRYPT_MODE. The key and IV used for encryption are needed to
     * recover the plain text.
     */
    private static int decryptAesCbc(int keysize, byte[] key, byte[] iv, byte[] cipherText, int cipherTextStart, byte[] plainText, int plainTextStart, int dataLength) {
        if (!(keysize == 128 || keysize == 192 || keysize == 256))
            throw rethrow(new Exception("Invalid key size."));

        // An invalid size escapes as a checked Exception through rethrow, even though this method
        // declares none.
        if (dataLength % 16 != 0)
            throw rethrow(new Exception("Data length must be a multiple of 16."));

        int plainTextLength = 0;

        try {
            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, "AES");
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");

            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // No padding is stripped, so on success the returned length always equals dataLength.
            plainTextLength = cipher.doFinal(cipherText, cipherTextStart, dataLength, plainText, plainTextStart);
        } catch (Exception ex) {
            fm.Log.error("Could not decrypt data with AES.", ex);
        }

        return plainTextLength;
    }

    /**
     * Generates an RSA key.
     *
     * @return The generated RSA key.
     *
     */
    public static RSAKey createRsaKey() {
        RSAKey rsaKey;

        try {
            java.security.KeyPairGenerator keyGen = java.security.KeyPairGenerator.getInstance("RSA");
            // Generates a 2048-bit modulus. The Crt spec is requested below so that the primes,
            // prime exponents and coefficient are all available for RSAKey.
            keyGen.initialize(2048);
            java.security.KeyPair pair = keyGen.genKeyPair();
            java.security.PrivateKey privateKey = pair.getPrivate();
            java.security.PublicKey publicKey = pair.getPublic();
            java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
            java.security.spec.RSAPublicKeySpec pub = keyFactory.getKeySpec(publicKey, java.security.spec.RSAPublicKeySpec.class);
            java.security.spec.RSAPrivateCrtKeySpec priv = keyFactory.getKeySpec(privateKey, java.security.spec.RSAPrivateCrtKeySpec.class);

            rsaKey = new RSAKey();
            // toByteArray prepends 0x00 when the top bit is set, so a 2048-bit modulus comes out
            // as 257 bytes and removePositive trims it to 256.
            rsaKey.setModulus(removePositive(pub.getModulus().toByteArray()));
            rsaKey.setPublicExponent(removePositive(pub.getPublicExponent().toByteArray()));
            rsaKey.setPrivateExponent(removePositive(priv.getPrivateExponent().toByteArray()));
            rsaKey.setPrime1(removePositive(priv.getPrimeP().toByteArray()));
            rsaKey.setPrime2(removePositive(priv.getPrimeQ().toByteArray()));
            rsaKey.setExponent1(removePositive(priv.getPrimeExponentP().toByteArray()));
            rsaKey.setExponent2(removePositive(priv.getPrimeExponentQ().toByteArray()));
            rsaKey.setCoefficient(removePositive(priv.getCrtCoefficient().toByteArray()));
        } catch (Exception ex) {
            Log.error("Could not generate RSA key.", ex);
            // Failure is signalled by null rather than an exception, so callers must check the
            // result.
            rsaKey = null;
        }

        return rsaKey;
    }

    /**
     * Rebuilds a JCA private key from an RSAKey. addPositive makes each unsigned array read as
     * non-negative in the BigInteger constructor, which reverses the trimming done in
     * createRsaKey.
     */
    private static java.security.PrivateKey getPrivateKey(RSAKey rsaKey) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        java.security.spec.RSAPrivateCrtKeySpec priv = new java.security.spec.RSAPrivateCrtKeySpec(
           new java.math.BigInteger(addPositive(rsaKey.getModulus())),
           new java.math.BigInteger(addPositive(rsaKey.getPublicExponent())),
           new java.math.BigInteger(addPositive(rsaKey.getPrivateExponent())),
           new java.math.BigInteger(addPositive(rsaKey.getPrime1())),
           new java.math.BigInteger(addPositive(rsaKey.getPrime2())),
           new java.math.BigInteger(addPositive(rsaKey.getExponent1())),
           new java.math.BigInteger(addPositive(rsaKey.getExponent2())),
           new java.math.BigInteger(addPositive(rsaKey.getCoefficient())));

        java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(priv);
    }

    /**
     * Only the modulus and public exponent are read, so an RSAKey holding just those two parts is
     * enough for verifying and encrypting.
     */
    private static java.security.PublicKey getPublicKey(RSAKey rsaKey) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        java.security.spec.RSAPublicKeySpec pub = new java.security.spec.RSAPublicKeySpec(
          new java.math.BigInteger(addPositive(rsaKey.getModulus())),
          new java.math.BigInteger(addPositive(rsaKey.getPublicExponent())));

        java.security.KeyFactory keyFactory = java.security.KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(pub);
    }

    /**
     * Builds a PKCS#1 v1.5 type 1 block of size bytes: 00 01, a run of FF, a 00 separator, then
     * the hash right-aligned. With size 128 and a 36-byte hash, indexes 2 through 90 get FF, index
     * 91 is 00, and the hash fills 92 through 127.
     */
    private static byte[] padHash(byte[] hash, int size) {
        int numHashBytes = hash.length;
        byte[] paddedHash = new byte[size];

        int index = 0;
        NetworkBuffer.writeData8((int) 0, paddedHash, index++);
        NetworkBuffer.writeData8((int) 1, paddedHash, index++);

        // index starts at 2 and advances with i, so the FF run stops one byte before the
        // separator.
        for (int i = 2; i < paddedHash.length - numHashBytes - 1; i++)
            NetworkBuffer.writeData8((int) 255, paddedHash, index++);

        NetworkBuffer.writeData8((int) 0, paddedHash, paddedHash.length - numHashBytes - 1);

        BitAssistant.copy(hash, 0, paddedHash, paddedHash.length - numHashBytes, numHashBytes);

        return paddedHash;
    }

    /**
     * Checks only the padding layout of a block recovered by the public-key operation. The hash
     * bytes themselves are compared by the caller.
     */
    private static boolean verifyPaddedHash(byte[] paddedHash, int hashLength, int rsaNumBytes) {
        boolean result = false;
        int i = 0;

        // BigInteger.toByteArray drops the leading zero. A full-length block must still carry its
        // 00 byte, while a block one byte shorter (255 bytes for a 256-byte modulus) starts
        // directly at 01.
        if (paddedHash.length == rsaNumBytes) {
            if ((NetworkBuffer.readData8(paddedHash, i++) & 0xFF) != 0x00) return result;
        } else if (paddedHash.length != rsaNumBytes - 1) {
            return result;
        }

        // Whichever length was accepted, i now points at the 01 byte. The FF run must then reach
        // all the way to the separator just before the hash.
        if ((NetworkBuffer.readData8(paddedHash, i++) & 0xFF) != 0x01) return result;
        for (; i < paddedHash.length - hashLength - 1; i++)
            if ((NetworkBuffer.readData8(paddedHash, i) & 0xFF) != 0xFF) return result;

        if ((NetworkBuffer.readData8(paddedHash, paddedHash.length - hashLength - 1) & 0xFF) != 0x00) return result;

        result = true;

        return result;
    }

    /**
     * An empty array, or one whose first byte has the high bit set, gets a leading 0x00 so that
     * BigInteger reads it as unsigned. For example, 0x80 0x01 becomes 0x00 0x80 0x01, while 0x7F
     * 0x01 is returned unchanged.
     */
    private static byte[] addPositive(byte[] numbers) {
        if (numbers.length > 0 && (numbers[0] & 0x80) == 0) {
            // Do nothing - number is already positive.
        } else {
            byte[] newNumbers = new byte[numbers.length + 1];
            newNumbers[0] = 0x00;
            BitAssistant.copy(numbers, 0, newNumbers, 1, numbers.length);
            numbers = newNumbers;
        }
        return numbers;
    }

    /**
     * Drops one leading 0x00 only when the length is odd, matching the sign byte BigInteger adds
     * to an even-sized magnitude. A 257-byte array starting with 00 becomes 256 bytes, and an
     * even-length array is never changed.
     */
    private static byte[] removePositive(byte[] numbers) {
        if (numbers.length % 2 == 1 && numbers[0] == 0x00)
            numbers = BitAssistant.subArray(numbers, 1);
        return numbers;
    }

    /**
     * Signs a byte array with RSA using the MD5/SHA1 algorithm.
     *
     * @param hash The hash.
     * @param rsaKey The RSA key.
     *
     * @return The signed byte array.
     *
     */
    public static byte[] signRsaMd5Sha1(byte[] hash, RSAKey rsaKey) {
        // Performs the raw RSA private-key operation on the padded block, bypassing the JCA
        // Signature class, so the caller's bytes are padded as given and not digested again.
        byte[] paddedHash = padHash(hash, rsaKey.getModulus().length);

        // The padded block starts with 00 01, so addPositive leaves it unchanged and BigInteger
        // reads it as positive.
        java.math.BigInteger n = new java.math.BigInteger(addPositive(paddedHash));
        java.math.BigInteger e = new java.math.BigInteger(addPositive(rsaKey.getPrivateExponent()));
        java.math.BigInteger m = new java.math.BigInteger(addPositive(rsaKey.getModulus()));

        java.math.BigInteger x = n.modPow(e, m);

        // toByteArray emits a minimal form, so when the result has leading zero bytes the returned
        // array is shorter than the modulus.
        return removePositive(x.toByteArray());
    }

    /**
     * Verifies a byte array with RSA using the MD5/SHA1 algorithm.
     *
     * @param hash The hash.
     * @param signedBytes The signed bytes.
     * @param rsaKey The RSA key.
     *
     * @return The validity of the byte array.
     *
     */
    public static boolean verifyRsaMd5Sha1(byte[] hash, byte[] signedBytes, RSAKey rsaKey) {
        java.math.BigInteger sb = new java.math.BigInteger(addPositive(signedBytes));
        java.math.BigInteger e = new java.math.BigInteger(addPositive(rsaKey.getPublicExponent()));
        java.math.BigInteger m = new java.math.BigInteger(addPositive(rsaKey.getModulus()));

        // For a genuine signature, the recovered block is one byte shorter than the modulus
        // because its leading 00 is dropped. removePositive then keeps it as is, since its first
        // byte is 01.
        byte[] h = sb.modPow(e, m).toByteArray();
        h = removePositive(h);

        // The last hash.length bytes must match the hash before the padding layout is checked.
        boolean valid = BitAssistant.sequencesAreEqual(hash, 0, h, h.length - hash.length, hash.length);
        if (valid)
            valid = verifyPaddedHash(h, hash.length, rsaKey.getModulus().length);
        return valid;
    }

    /**
     * Signs a byte array with RSA using the SHA-1 algorithm.
     *
     * @param hash The hash.
     * @param rsaKey The RSA key.
     *
     * @return The signed byte array.
     *
     */
    public static byte[] signRsaSha1(byte[] hash, RSAKey rsaKey) {
        byte[] signedBytes;

        try {
            // SHA1withRSA digests its input, so the bytes passed in are hashed with SHA-1 inside
            // the signer and treated as the message. Any failure, including an RSAKey that cannot
            // be rebuilt, yields an empty array.
            java.security.PrivateKey privateKey = Crypto.getPrivateKey(rsaKey);
            java.security.Signature signatureObj = java.security.Signature.getInstance("SHA1withRSA");
            signatureObj.initSign(privateKey);
            signatureObj.update(hash);
            signedBytes = signatureObj.sign();
        } catch (Exception ex) {
            signedBytes = new byte[0];
        }

        return signedBytes;
    }

    /**
     * Verifies a byte array with RSA using the SHA-1 algorithm.
     *
     * @param hash The hash.
     * @param signedBytes The signed bytes.
     * @param rsaKey The RSA key.
     *
     * @return The validity of the byte array.
     *
     */
    public static boolean verifyRsaSha1(byte[] hash, byte[] signedBytes, RSAKey rsaKey) {
        boolean valid = false;

        try {
            java.security.PublicKey publicKey = Crypto.getPublicKey(rsaKey);
            java.security.Signature signatureObj = java.security.Signature.getInstance("SHA1withRSA");
            signatureObj.initVerify(publicKey);
            signatureObj.update(hash);
            // false covers both a signature mismatch and any exception, such as a key that cannot
            // be rebuilt.
            valid = signatureObj.verify(signedBytes);
        } catch (Exception ex) {
            valid = false;
        }

        return valid;
    }

    /**
     * Signs a byte array with RSA using the SHA-256 algorithm.
     *
     * @param hash The hash.
     * @param rsaKey The RSA key.
     *
     * @return The signed byte array.
     *
     */
    public static byte[] signRsaSha256(byte[] hash, RSAKey rsaKey) {
        byte[] signedBytes;

        try {
            java.security.PrivateKey privateKey = Crypto.getPrivateKey(rsaKey);
            // Works like signRsaSha1, but SHA-256 digests the supplied bytes inside the signer.
            // Failures return an empty array.
            java.security.Signature signatureObj = java.security.Signature.getInstance("SHA256withRSA");
            signatureObj.initSign(privateKey);
            signatureObj.update(hash);
            signedBytes = signatureObj.sign();
        } catch (Exception ex) {
            signedBytes = new byte[0];
        }

        return signedBytes;
    }

    /**
     * Verifies a byte array with RSA using the SHA-256 algorithm.
     *
     * @param hash The hash.
     * @param signedBytes The signed bytes.
     * @param rsaKey The RSA key.
     *
     * @return The validity of the byte array.
     *
     */
    public static boolean verifyRsaSha256(byte[] hash, byte[] signedBytes, RSAKey rsaKey) {
        boolean valid = false;

        try {
            java.security.PublicKey publicKey = Crypto.getPublicKey(rsaKey);
            // Only accepts output of signRsaSha256, because the digest named here must match the
            // one used by the signer.
            java.security.Signature signatureObj = java.security.Signature.getInstance("SHA256withRSA");
            signatureObj.initVerify(publicKey);
            signatureObj.update(hash);
            valid = signatureObj.verify(signedBytes);
        } catch (Exception ex) {
            valid = false;
        }

        return valid;
    }

    /**
     * Encrypts a byte array with RSA.
     *
     * @param hash The hash.
     * @param rsaKey The RSA key.
     *
     * @return The encrypted hash.
     *
     */
    public static byte[] encryptRsa(byte[] hash, RSAKey rsaKey) {
        byte[] encryptedBytes;

        try {
            java.security.PublicKey publicKey = Crypto.getPublicKey(rsaKey);
            // PKCS1Padding adds random padding, so encrypting the same bytes twice gives different
            // output. Input longer than the modulus length minus 11 bytes makes doFinal throw, and
            // an empty array is returned.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
            encryptedBytes = cipher.doFinal(hash);
        } catch (Exception ex) {
            encryptedBytes = new byte[0];
        }

        return encryptedBytes;
    }

    /**
     * Decrypts a byte array with RSA.
     *
     * @param hash The hash.
     * @param rsaKey The RSA key.
     *
     * @return The decrypted hash.
     *
     */
    public static byte[] decryptRsa(byte[] hash, RSAKey rsaKey) {
        byte[] decryptedBytes;

        try {
            java.security.PrivateKey privateKey = Crypto.getPrivateKey(rsaKey);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
            // The padding is removed here, so the result has the original length. A wrong key or
            // corrupted input returns an empty array.
            decryptedBytes = cipher.doFinal(hash);
        } catch (Exception ex) {
            decryptedBytes = new byte[0];
        }

        return decryptedBytes;
    }

    /**
     * Generates an MD5 hash for a text string.
     *
     * @param data The text string.
     *
     * @return The MD5 hash.
     *
     */
    public static byte[] getMd5Hash(String data) {
        // The string is encoded as UTF-8 before hashing, as in the other string overloads, so
        // non-ASCII text hashes by its UTF-8 bytes.
        return getMd5Hash(Encoding.getUTF8().getBytes(data));
    }

    /**
     * Generates an MD5 hash for a byte array.
     *
     * @param data The byte array.
     *
     * @return The MD5 hash.
     *
     */
    public static byte[] getMd5Hash(byte[] data) {
        byte[] hash;
        try {
            // MD5 output is always 16 bytes. An empty array is returned only if the algorithm
            // cannot be obtained.
            hash = java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception ex) {
            hash = new byte[0];
        }
        return hash;
    }

    /**
     * Generates an SHA-1 hash for a text string.
     *
     * @param data The text string.
     *
     * @return The SHA-1 hash.
     *
     */
    public static byte[] getSha1Hash(String data) {
        return getSha1Hash(Encoding.getUTF8().getBytes(data));
    }

    /**
     * Generates an SHA-1 hash for a byte array.
     *
     * @param data The byte array.
     *
     * @return The SHA-1 hash.
     *
     */
    public static byte[] getSha1Hash(byte[] data) {
        byte[] hash;
        try {
            // SHA-1 output is always 20 bytes, and an empty array signals that the digest could
            // not be obtained.
            hash = java.security.MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception ex) {
            hash = new byte[0];
        }
        return hash;
    }

    /**
     * Generates an MD5/SHA1 hash for a string.
     *
     * @param data The text string.
     *
     * @return The MD5/SHA1 hash.
     *
     */
    public static byte[] getMd5Sha1Hash(String data) {
        return getMd5Sha1Hash(Encoding.getUTF8().getBytes(data));
    }

    /**
     * Generates an MD5/SHA1 hash for a byte array.
     *
     * @param data The byte array.
     *
     * @return The MD5/SHA1 hash.
     *
     */
    public static byte[] getMd5Sha1Hash(byte[] data) {
        // The result is 36 bytes: the 16-byte MD5 digest followed by the 20-byte SHA-1 digest of
        // the same data.
        int md5Length = 16;
        int sha1Length = 20;

        byte[] md5Hash = getMd5Hash(data);
        byte[] sha1Hash = getSha1Hash(data);

        byte[] hash = new byte[md5Length + sha1Length];

        BitAssistant.copy(md5Hash, 0, hash, 0, md5Length);
        BitAssistant.copy(sha1Hash, 0, hash, md5Length, sha1Length);

        return hash;
    }

    /**
     * Generates an SHA-256 hash for a text string.
     *
     * @param data The text string.
     *
     * @return The SHA-256 hash.
     *
     */
    public static byte[] getSha256Hash(String data) {
        return getSha256Hash(Encoding.getUTF8().getBytes(data));
    }

    /**
     * Generates an SHA-256 hash for a byte array.
     *
     * @param data The byte array.
     *
     * @return The SHA-256 hash.
     *
     */
    public static byte[] getSha256Hash(byte[] data) {
        byte[] hash;
        try {
            // SHA-256 output is always 32 bytes, and an empty array signals failure.
            hash = java.security.MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception ex) {
            hash = new byte[0];
        }
        return hash;
    }

    /**
     * Generates an HMAC/MD5 hash for data using a key.
     *
     * @param key The key.
     * @param data The data.
     *
     * @return The HMAC/MD5 hash.
     *
     */
    public static byte[] getHmacMd5(byte[] key, byte[] data) {
        byte[] hmacMd5;

        try {
            String algorithm = "HmacMD5";
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
            // An empty key makes SecretKeySpec throw. That exception is caught and reported as an
            // empty array, as are all other failures.
            mac.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));
            hmacMd5 = mac.doFinal(data);
        } catch (Exception ex) {
            hmacMd5 = new byte[0];
        }

        return hmacMd5;
    }

    /**
     * Generates an HMAC/SHA1 hash for data using a key.
     *
     * @param key The key.
     * @param data The data.
     *
     * @return The HMAC/SHA1 hash.
     *
     */
    public static byte[] getHmacSha1(byte[] key, byte[] data) {
        byte[] hmacSha1;

        try {
            String algorithm = "HmacSHA1";
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
            // Keys of any nonzero length are accepted, because HMAC itself hashes or pads the key
            // to the block size.
            mac.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));
            hmacSha1 = mac.doFinal(data);
        } catch (Exception ex) {
            hmacSha1 = new byte[0];
        }

        return hmacSha1;
    }

    /**
     * Treats bytes 14 and 15 as a big-endian 16-bit counter and adds one in place. Bytes 0 through
     * 13 never change, so only the last two bytes of the block advance.
     */
    private static void incrementCounter(byte[] counter) {
        byte[] newValue = BitAssistant.getShortBytesFromIntegerNetwork(
          BitAssistant.toIntegerFromShortNetwork(counter, 14) + 1);
        counter[14] = newValue[0];
        counter[15] = newValue[1];
    }

    /**
     * Generates an AES key stream for the supplied parameters.
     *
     * @param key The key.
     * @param length The key stream length.
     * @param initialCounter The initial counter.
     *
     * @return The generated key stream.
     *
     */
    public static byte[] generateAESKeystream(byte[] key, Integer length, byte[] initialCounter) {
        byte[] keyStream = new byte[length];
        for (int i = 0; i < keyStream.length; i++)
            keyStream[i] = 0;

        try {
            // ECB over successive counter blocks produces a CTR keystream: each 16-byte block is
            // AES(key, counter), and the counter is bumped after each block.
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");

            javax.crypto.spec.SecretKeySpec keySpec = new javax.crypto.spec.SecretKeySpec(key, "AES");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, keySpec);

            // initialCounter is modified in place, so for length 32 it advances by two and
            // afterwards holds the next unused counter. length must be a multiple of 16, or the
            // last update has no room, the exception is caught, and an empty array is returned.
            for (int j = 0; j < length; j += 16) {
                cipher.update(initialCounter, 0, 16, keyStream, j);
                incrementCounter(initialCounter);
            }
        } catch (Exception ex) {
            keyStream = new byte[0];
        }

        return keyStream;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...) where the
        // compiler expects a throw.
        throw (T) thrown;
    }
}
