/*
 * Chooses among five protection modes. Encryptor turns the choice into two settings: whether
 * payloads are encrypted, and whether SRTP tags are 10 or 4 bytes.
 */
package fm.icelink;

/**
 * The SRTP protection of a stream: Default is AES_CM_128_HMAC_SHA1_80, Aes128Weak is the
 * 32-bit tag variant, NullStrong/NullWeak authenticate without encryption (80/32-bit tags),
 * Null does neither.
 */
public enum EncryptionMode
{
    Default, Aes128Weak, NullStrong, NullWeak, Null
}
