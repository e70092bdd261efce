/*
 * Three values, declared in order from private through public to relay.
 */
package fm.icelink;

/**
 * The kind of address a candidate offers: a private (host) address, a public (server
 * reflexive) one or a relayed one.
 */
public enum CandidateType
{
    Private, Public, Relay
}
