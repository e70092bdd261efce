/*
 * Sends data-channel payloads over a conference's links, either to the one link found for a peer
 * id or to every link the conference returns. Each overload leaves the actual send to
 * LinkExtensions and only combines the per-link results into an integer per peer or a single
 * success flag.
 */
package fm.icelink.webrtc;

import fm.HashMapExtensions;
import fm.IntegerMap;
import fm.icelink.Conference;
import fm.icelink.Link;

public abstract class ConferenceExtensions
{
    /**
     * Returns -1 when the conference has no link for the peer id; otherwise returns whatever
     * LinkExtensions.sendData returns for that link.
     */
    public static int sendData(Conference conference, DataChannelInfo dataChannel, String data, String peerId) 
    {
        Link link = conference.getLink(peerId);
        return (link != null ? LinkExtensions.sendData(link, dataChannel, data) : -1);
    }

    /**
     * Collects each link's sendData result under that link's peer id; an empty link array yields
     * an empty map.
     */
    public static IntegerMap sendData(Conference conference, DataChannelInfo dataChannel, String data) 
    {
        Link[] links = conference.getLinks();
        IntegerMap returnValue = new IntegerMap();
        for (Link link : links)
        {
            HashMapExtensions.getItem(returnValue).put(link.getPeerId(), LinkExtensions.sendData(link, dataChannel, data));
        }
        return returnValue;
    }

    /**
     * Returns true only if every link's send succeeds; an empty link array yields true.
     */
    public static boolean sendReliableBytes(Conference conference, ReliableDataChannel dataChannel, byte[] data) 
    {
        Link[] links = conference.getLinks();
        boolean returnValue = true;

        for (Link link : links)
        {
            // Once a send fails, the !returnValue test keeps the flag false, but there is no
            // break, so later links still get the data.
            if (!LinkExtensions.sendReliableBytes(link, dataChannel, data) || !returnValue)
            {
                returnValue = false;
            }
            else
            {
                returnValue = true;
            }
        }
        return returnValue;
    }

    public static boolean sendReliableBytes(Conference conference, ReliableDataChannel dataChannel, byte[] data, String peerId) 
    {
        // An unknown peer id yields false and nothing is sent.
        Link link = conference.getLink(peerId);
        return (link != null && LinkExtensions.sendReliableBytes(link, dataChannel, data));
    }

    public static boolean sendReliableString(Conference conference, ReliableDataChannel dataChannel, String data) 
    {
        Link[] links = conference.getLinks();
        boolean returnValue = true;
        for (Link link : links)
        {
            if (!LinkExtensions.sendReliableString(link, dataChannel, data) || !returnValue)
            {
                returnValue = false;
            }
            else
            {
                returnValue = true;
            }
        }
        return returnValue;
    }

    public static boolean sendReliableString(Conference conference, ReliableDataChannel dataChannel, String data, String peerId) 
    {
        Link link = conference.getLink(peerId);
        return (link != null && LinkExtensions.sendReliableString(link, dataChannel, data));
    }


}
