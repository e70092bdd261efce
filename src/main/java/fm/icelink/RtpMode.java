/*
 * Two profile choices; Basic lacks the RTCP feedback of Extended.
 */
package fm.icelink;

/**
 * The RTP profile: Basic is AVP/SAVP, Extended is AVPF/SAVPF with feedback.
 */
public enum RtpMode
{
    Basic, Extended
}
