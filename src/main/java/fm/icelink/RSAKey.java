/*
 * Holds RSA key parts as raw byte arrays. Setters store, and getters return, the same array
 * without copying.
 */
package fm.icelink;

/**
 * An RSA key in its CRT form (PKCS #1), as unsigned big-endian byte arrays.
 */
public class RSAKey
{
    private byte[] _modulus;
    private byte[] _publicExponent;
    /**
     * The private exponent d. The CRT parts below let a private operation run modulo p and q
     * instead of the modulus.
     */
    private byte[] _privateExponent;
    /**
     * prime1 and prime2 are p and q, with modulus = p * q.
     */
    private byte[] _prime1;
    private byte[] _prime2;
    /**
     * d mod (p - 1), the CRT exponent for prime1.
     */
    private byte[] _exponent1;
    /**
     * d mod (q - 1), the CRT exponent for prime2.
     */
    private byte[] _exponent2;
    /**
     * The inverse of q modulo p, used to combine the two CRT halves.
     */
    private byte[] _coefficient;

    public byte[] getModulus() { return _modulus; }
    public void setModulus(byte[] value) { _modulus = value; }
    public byte[] getPublicExponent() { return _publicExponent; }
    public void setPublicExponent(byte[] value) { _publicExponent = value; }
    public byte[] getPrivateExponent() { return _privateExponent; }
    public void setPrivateExponent(byte[] value) { _privateExponent = value; }
    public byte[] getPrime1() { return _prime1; }
    public void setPrime1(byte[] value) { _prime1 = value; }
    public byte[] getPrime2() { return _prime2; }
    public void setPrime2(byte[] value) { _prime2 = value; }
    public byte[] getExponent1() { return _exponent1; }
    public void setExponent1(byte[] value) { _exponent1 = value; }
    public byte[] getExponent2() { return _exponent2; }
    public void setExponent2(byte[] value) { _exponent2 = value; }
    public byte[] getCoefficient() { return _coefficient; }
    public void setCoefficient(byte[] value) { _coefficient = value; }
}
