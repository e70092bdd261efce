/*
 * Lists the SDP media types a stream can be labeled with.
 */
package fm.icelink;

/**
 * The SDP media type of a stream.
 */
public enum StreamType
{
    Audio, Video, Text, Application, Message
}
