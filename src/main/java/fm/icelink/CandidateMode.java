/*
 * Two values; Early is declared first, so its ordinal is 0.
 */
package fm.icelink;

/**
 * When local candidates are signalled: as they are found, or all in the offer/answer.
 */
public enum CandidateMode
{
    Early, Late
}
