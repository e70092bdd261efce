package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.Dynamic;
import fm.SingleAction;

/**
 * Represents a stream. A stream has a type and is associated with either an RTP or SCTP protocol.
 */
// CLOVER:OFF
abstract public class BaseStream extends Dynamic
{
    /**
     * Adds an event listener to the stream down event.
     * @param value An action callback for the stream down event.
     */
    public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value)
    {
        // Delegate.combine keeps any listeners already registered and returns the combined
        // delegate, so adding the same callback twice makes it run twice per event.
        _onLinkDown = (SingleAction<StreamLinkDownArgs>)Delegate.combine(_onLinkDown, value);
    }
    
    /**
     * Adds an event listener to the stream init event.
     * @param value An action callback for the stream init event.
     */
    public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value)
    {
        _onLinkInit = (SingleAction<StreamLinkInitArgs>)Delegate.combine(_onLinkInit, value);
    }
    
    /**
     * Adds an event listener to the stream receive RTCP event. This can be used to intercept RTCP packets for custom processing.
     * @param value An action callback for the stream receive RTCP event.
     */
    public void addOnLinkReceiveRTCP(SingleAction<StreamLinkReceiveRTCPArgs> value)
    {
        _onLinkReceiveRTCP = (SingleAction<StreamLinkReceiveRTCPArgs>)Delegate.combine(_onLinkReceiveRTCP, value);
    }
    
    /**
     * Adds an event listener to the stream receive RTP event. This can be used to intercept RTP packets for custom processing.
     * @param value An action callback for the stream receive RTP event.
     */
    public void addOnLinkReceiveRTP(SingleAction<StreamLinkReceiveRTPArgs> value)
    {
        _onLinkReceiveRTP = (SingleAction<StreamLinkReceiveRTPArgs>)Delegate.combine(_onLinkReceiveRTP, value);
    }
    
    /**
     * Adds an event listener to the stream receive SCTP event. This can be used to intercept SCTP packets for custom processing.
     * @param value An action callback for the stream receive SCTP event.
     */
    public void addOnLinkReceiveSCTP(SingleAction<StreamLinkReceiveSCTPArgs> value)
    {
        _onLinkReceiveSCTP = (SingleAction<StreamLinkReceiveSCTPArgs>)Delegate.combine(_onLinkReceiveSCTP, value);
    }
    
    /**
     * Adds an event listener to the stream up event.
     * @param value An action callback for the stream up event.
     */
    public void addOnLinkUp(SingleAction<StreamLinkUpArgs> value)
    {
        _onLinkUp = (SingleAction<StreamLinkUpArgs>)Delegate.combine(_onLinkUp, value);
    }
    
    /**
     * Adds an event listener to the unhandled exception event.
     * @param value An action callback for the unhandled exception event.
     */
    public void addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        // A handler that sets Handled on its args keeps an exception thrown by another stream
        // listener from being rethrown asynchronously.
        _onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.combine(_onUnhandledException, value);
    }

    /**
     * The direction that stream data should be transfered.
     */
    public Direction getDirection()
    {
        return _direction;
    }
    private Direction _direction;

    /**
     * Indicates whether RTP and RTCP will be multiplexed over a single link, or sent on separate links.
     */
    public boolean getMultiplexRtpRtcp()
    {
        return _multiplexRtpRtcp;
    }
    private boolean _multiplexRtpRtcp;

    /**
     * Indicates whether DTLS will be offered.
     */
    public boolean getOfferDtls()
    {
        return _offerDtls;
    }
    private boolean _offerDtls;

    private SingleAction<StreamLinkDownArgs> _onLinkDown;

    private SingleAction<StreamLinkInitArgs> _onLinkInit;

    private SingleAction<StreamLinkReceiveRTCPArgs> _onLinkReceiveRTCP;

    private SingleAction<StreamLinkReceiveRTPArgs> _onLinkReceiveRTP;

    private SingleAction<StreamLinkReceiveSCTPArgs> _onLinkReceiveSCTP;

    private SingleAction<StreamLinkUpArgs> _onLinkUp;

    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;

    /**
     * The protocol of the stream.
     */
    public StreamProtocol getProtocol()
    {
        return _protocol;
    }
    private StreamProtocol _protocol;

    /**
     * The type of the stream.
     */
    public StreamType getType()
    {
        return _type;
    }
    private StreamType _type;

    /**
     * Creates a stream with the given type and protocol.
     * @param type The type of the stream. Note that SCTP streams must use the type Application.
     * @param protocol The protocol of the stream.
     */
    public BaseStream(StreamType type, StreamProtocol protocol)
    {
        try
        {
            // SCTP carries only application data here, so any other type is rejected before the
            // type or protocol is assigned.
            if (protocol == StreamProtocol.Sctp) if (type != StreamType.Application) throw new Exception("SCTP streams must use type Application.");
            setType(type);
            setProtocol(protocol);
        }
        catch (Exception ex)
        {
            // rethrow lets the checked Exception leave this constructor without a throws clause,
            // so callers get the original exception object unchanged.
            throw rethrow(ex);
        }
        
    }

    /**
     * Removes an event listener from the stream down event.
     * @param value An action callback for the stream down event.
     */
    public void removeOnLinkDown(SingleAction<StreamLinkDownArgs> value)
    {
        // Removing a callback that was never added leaves the existing listeners in place.
        _onLinkDown = (SingleAction<StreamLinkDownArgs>)Delegate.remove(_onLinkDown, value);
    }

    /**
     * Removes an event listener from the stream init event.
     * @param value An action callback for the stream init event.
     */
    public void removeOnLinkInit(SingleAction<StreamLinkInitArgs> value)
    {
        _onLinkInit = (SingleAction<StreamLinkInitArgs>)Delegate.remove(_onLinkInit, value);
    }

    /**
     * Removes an event listener from the stream receive RTCP event. This can be used to intercept RTCP packets for custom processing.
     * @param value An action callback for the stream receive RTCP event.
     */
    public void removeOnLinkReceiveRTCP(SingleAction<StreamLinkReceiveRTCPArgs> value)
    {
        _onLinkReceiveRTCP = (SingleAction<StreamLinkReceiveRTCPArgs>)Delegate.remove(_onLinkReceiveRTCP, value);
    }

    /**
     * Removes an event listener from the stream receive RTP event. This can be used to intercept RTP packets for custom processing.
     * @param value An action callback for the stream receive RTP event.
     */
    public void removeOnLinkReceiveRTP(SingleAction<StreamLinkReceiveRTPArgs> value)
    {
        _onLinkReceiveRTP = (SingleAction<StreamLinkReceiveRTPArgs>)Delegate.remove(_onLinkReceiveRTP, value);
    }

    /**
     * Removes an event listener from the stream receive SCTP event. This can be used to intercept SCTP packets for custom processing.
     * @param value An action callback for the stream receive SCTP event.
     */
    public void removeOnLinkReceiveSCTP(SingleAction<StreamLinkReceiveSCTPArgs> value)
    {
        _onLinkReceiveSCTP = (SingleAction<StreamLinkReceiveSCTPArgs>)Delegate.remove(_onLinkReceiveSCTP, value);
    }

    /**
     * Removes an event listener from the stream up event.
     * @param value An action callback for the stream up event.
     */
    public void removeOnLinkUp(SingleAction<StreamLinkUpArgs> value)
    {
        _onLinkUp = (SingleAction<StreamLinkUpArgs>)Delegate.remove(_onLinkUp, value);
    }

    /**
     * Removes an event listener from the unhandled exception event.
     * @param value An action callback for the unhandled exception event.
     */
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
    {
        _onUnhandledException = (SingleAction<UnhandledExceptionArgs>)Delegate.remove(_onUnhandledException, value);
    }

    /**
     * The direction that stream data should be transfered.
     * @param value The direction that stream data should be transfered.
     */
    public void setDirection(Direction value)
    {
        _direction = value;
    }

    /**
     * Indicates whether RTP and RTCP will be multiplexed over a single link, or sent on separate links.
     * @param value If true, RTP and RTCP will be multiplexed over a single link. Otherwise, RTP and RTCP will be sent on separate links.
     */
    public void setMultiplexRtpRtcp(boolean value)
    {
        _multiplexRtpRtcp = value;
    }

    /**
     * Indicates whether DTLS will be offered.
     * @param value Whether DTLS will be offered.
     */
    public void setOfferDtls(boolean value)
    {
        _offerDtls = value;
    }

    void setProtocol(StreamProtocol value)
    {
        _protocol = value;
    }

    void setType(StreamType value)
    {
        _type = value;
    }

    /**
     * linkIndex is unused here, and the event is skipped entirely when no listener is registered.
     */
    void raiseDown(LinkDownArgs linkDownArgs, int streamIndex, int linkIndex)
    {
        // The handler is read into a local once, so a listener removed by another thread mid-raise
        // cannot cause a null dereference between the check and the invoke.
        SingleAction<StreamLinkDownArgs> handler = _onLinkDown;
        if (handler != null)
        {
            try
            {
                BaseStream _self = this;
                
                
                StreamLinkDownArgs args = new StreamLinkDownArgs();
                // The cast assumes every concrete subclass is a Stream; any other subclass would
                // make raising this event fail with a ClassCastException that goes to the
                // unhandled exception path.
                args.setStream((Stream)_self);
                args.setStreamIndex(streamIndex);
                args.setConference(linkDownArgs.getConference());
                args.setLink(linkDownArgs.getLink());
                args.setTimedOut(linkDownArgs.getTimedOut());
                args.setIsSwitchingRoles(linkDownArgs.getIsSwitchingRoles());
                args.setDeadStreamDetected(linkDownArgs.getDeadStreamDetected());
                args.setRelayFailureDetected(linkDownArgs.getRelayFailureDetected());
                args.setNewOfferReceived(linkDownArgs.getNewOfferReceived());
                // Handlers receive this stream's own dynamic properties, so properties set on the
                // stream are visible from the event args.
                args.setDynamicProperties(super.getDynamicProperties());
                args.setException(linkDownArgs.getException());
                handler.invoke(args);
            }
            catch (Exception ex)
            {
                // An exception from a listener never propagates to the link code; it goes first to
                // OnUnhandledException and is rethrown asynchronously only when no handler marks
                // it handled.
                if (!raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Stream -> OnLinkDown");
                 
            }
            
        }
        
    }

    void raiseInit(LinkInitArgs linkInitArgs, int streamIndex, int linkIndex)
    {
        SingleAction<StreamLinkInitArgs> handler = _onLinkInit;
        if (handler != null)
        {
            try
            {
                BaseStream _self = this;
                
                
                StreamLinkInitArgs args = new StreamLinkInitArgs();
                args.setStream((Stream)_self);
                args.setStreamIndex(streamIndex);
                args.setConference(linkInitArgs.getConference());
                args.setLink(linkInitArgs.getLink());
                args.setDynamicProperties(super.getDynamicProperties());
                args.setInitiator(linkInitArgs.getInitiator());
                handler.invoke(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Stream -> OnLinkInit");
                 
            }
            
        }
        
    }

    /**
     * Unlike the link events, the packet args are built by the caller and passed through as-is, so
     * listeners see and may alter the caller's object.
     */
    void raiseReceiveRTCP(StreamLinkReceiveRTCPArgs args)
    {
        SingleAction<StreamLinkReceiveRTCPArgs> handler = _onLinkReceiveRTCP;
        if (handler != null)
        {
            try
            {
                handler.invoke(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Stream -> OnLinkReceiveRTCP");
                 
            }
            
        }
        
    }

    void raiseReceiveRTP(StreamLinkReceiveRTPArgs args)
    {
        SingleAction<StreamLinkReceiveRTPArgs> handler = _onLinkReceiveRTP;
        if (handler != null)
        {
            try
            {
                handler.invoke(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Stream -> OnLinkReceiveRTP");
                 
            }
            
        }
        
    }

    void raiseReceiveSCTP(StreamLinkReceiveSCTPArgs args)
    {
        SingleAction<StreamLinkReceiveSCTPArgs> handler = _onLinkReceiveSCTP;
        if (handler != null)
        {
            try
            {
                handler.invoke(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Stream -> OnLinkReceiveSCTP");
                 
            }
            
        }
        
    }

    /**
     * Returns false when no handler is registered, which makes every caller fall back to
     * AsyncException.asyncThrow.
     */
    boolean raiseUnhandledException(Exception ex)
    {
        boolean handled = false;
        SingleAction<UnhandledExceptionArgs> handler = _onUnhandledException;
        if (handler != null)
        {
            UnhandledExceptionArgs args = new UnhandledExceptionArgs();
            args.setException(ex);
            try
            {
                handler.invoke(args);
            }
            catch (Exception ex2)
            {
                // A failure inside the unhandled exception handler itself is thrown
                // asynchronously, yet the Handled flag is still read below, so the handler may
                // have marked the original exception handled before failing.
                AsyncException.asyncThrow(ex2, "Stream -> OnUnhandledException");
            }
            
            handled = args.getHandled();
        }
        return handled;
    }

    void raiseUp(LinkUpArgs linkUpArgs, int streamIndex, int linkIndex)
    {
        SingleAction<StreamLinkUpArgs> handler = _onLinkUp;
        if (handler != null)
        {
            try
            {
                BaseStream self = this;
                
                
                
                Stream[] negotiatedStreams = linkUpArgs.getNegotiatedStreams();
                
                StreamLinkUpArgs args = new StreamLinkUpArgs();
                args.setStream((Stream)self);
                args.setStreamIndex(streamIndex);
                args.setConference(linkUpArgs.getConference());
                args.setLink(linkUpArgs.getLink());
                args.setDynamicProperties(super.getDynamicProperties());
                args.setNegotiatedStreams(negotiatedStreams);
                // NegotiatedStream is picked by linkIndex, not streamIndex; with 2 negotiated
                // streams, linkIndex 1 gives the second and linkIndex 2 gives null instead of
                // throwing.
                args.setNegotiatedStream((negotiatedStreams != null && linkIndex < ArrayExtensions.getLength(negotiatedStreams)) ? negotiatedStreams[linkIndex] : null);
                handler.invoke(args);
            }
            catch (Exception ex)
            {
                if (!raiseUnhandledException(ex)) AsyncException.asyncThrow(ex, "Stream -> OnLinkUp");
                 
            }
            
        }
        
    }

    /**
     * Rethrows the given exception unchanged without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

}
