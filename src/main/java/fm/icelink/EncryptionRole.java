/*
 * Three constants with no fields or methods.
 */
package fm.icelink;

/**
 * The DTLS role: Default offers both (actpass), Active is the DTLS client, Passive the DTLS
 * server.
 */
public enum EncryptionRole
{
    Default, Active, Passive
}
