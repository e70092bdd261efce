/*
 * Selects the mask pattern that FecContext.fillMasks builds for a group of FEC packets.
 */
package fm.icelink.webrtc;

/**
 * How the FEC packet masks spread media packets over the FEC packets: Random suits scattered
 * losses (every media packet is covered twice when there are three or more FEC packets), Bursty
 * suits runs of consecutive losses (neighbouring media packets go to different FEC packets).
 */
public enum FecMaskType
{
    Random,
    Bursty
}
