/*
 * Bundles an SCTP message with the stream and channel it goes to, plus optional success and
 * failure callbacks. raiseSuccess and raiseFailure turn the outcome into fresh callback arguments.
 * They fill in the conference and link and copy over this object's dynamic properties.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * An SCTP message to send on a channel of a stream, with callbacks for the outcome. A link sends
 * through its own copy built with the link form, which carries no stream.
 */
public class SendSCTPArgs extends fm.Dynamic
{
    private Stream _stream;
    private int _channelIndex;
    private SCTPMessage _message;
    private SingleAction _onSuccess;
    private SingleAction _onFailure;

    public SendSCTPArgs(Stream stream, int channelIndex, SCTPMessage message)
    {
        _stream = stream;
        _channelIndex = channelIndex;
        _message = message;
    }

    SendSCTPArgs(Link link, int channelIndex, SCTPMessage message)
    {
        // The link is not stored and the stream stays null; only the channel index and the message
        // are kept.
        this((Stream)null, channelIndex, message);
    }

    public Stream getStream() { return _stream; }
    public int getChannelIndex() { return _channelIndex; }
    public SCTPMessage getMessage() { return _message; }
    public SingleAction getOnSuccess() { return _onSuccess; }
    public void setOnSuccess(SingleAction value) { _onSuccess = value; }
    public SingleAction getOnFailure() { return _onFailure; }
    public void setOnFailure(SingleAction value) { _onFailure = value; }

    void raiseSuccess(Conference conference, Link link)
    {
        // With no callback set, nothing is built or invoked.
        if (_onSuccess != null)
        {
            SendSCTPSuccessArgs args = new SendSCTPSuccessArgs();
            args.setConference(conference);
            args.setLink(link);
            // Copying the dynamic properties lets state attached by the sender reach the callback.
            args.setDynamicProperties(getDynamicProperties());
            _onSuccess.invoke(args);
        }
    }

    void raiseFailure(Conference conference, Link link, Exception exception)
    {
        if (_onFailure != null)
        {
            SendSCTPFailureArgs args = new SendSCTPFailureArgs();
            args.setConference(conference);
            args.setLink(link);
            // The exception is passed along exactly as the caller reported it.
            args.setException(exception);
            args.setDynamicProperties(getDynamicProperties());
            _onFailure.invoke(args);
        }
    }
}
