/*
 * Describes a data channel by label, canonical name and synchronization source, and carries its
 * receive handler and unhandled-exception handlers. The package-level constructor gives each
 * instance a random synchronization source and a random 16-character canonical name; the public
 * one also sets the label. Incoming data reaches the receive handler through raiseOnReceive, and
 * any exception it throws goes to the unhandled-exception handlers first. JSON conversion is
 * delegated to Serializer.
 */
package fm.icelink.webrtc;

import fm.AsyncException;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.ParseAssistant;
import fm.SingleAction;
import fm.icelink.Link;
import fm.icelink.UnhandledExceptionArgs;

public class DataChannelInfo
{
    private String _cname;
    public String getCname()
    {
        return _cname;
    }
    public void setCname(String value)
    {
        _cname = value;
    }

    private String _label;
    public String getLabel()
    {
        return _label;
    }
    public void setLabel(String value)
    {
        _label = value;
    }

    private SingleAction _onReceive;
    public SingleAction getOnReceive()
    {
        return _onReceive;
    }
    public void setOnReceive(SingleAction value)
    {
        _onReceive = value;
    }

    private long _synchronizationSource;
    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }
    public void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    private SingleAction _onUnhandledException;
    public void addOnUnhandledException(SingleAction value)
    {
        // Handlers are combined, so several can be registered; removeOnUnhandledException takes
        // one back out.
        _onUnhandledException = (SingleAction)Delegate.combine(_onUnhandledException, value);
    }

    public DataChannelInfo(String label)
    {
        this();

        setLabel(label);
    }

    DataChannelInfo()
    {
        // Builds a 32-bit value byte by byte: parts 1, 2, 3 and 4 give 1*16777216 + 2*65536 +
        // 3*256 + 4 = 16909060. Drawing the top byte from 128 values, assuming each call returns
        // below its bound, keeps the int sum at most 2147483647, so it stays non-negative before
        // the string round trip makes it a long.
        setSynchronizationSource(ParseAssistant.parseLongValue(IntegerExtensions.toString((LockedRandomizer.next(128) * 16777216) + (LockedRandomizer.next(256) * 65536) + (LockedRandomizer.next(256) * 256) + LockedRandomizer.next(256))));
        setCname(LockedRandomizer.randomString(16));
    }
    public static DataChannelInfo fromJson(String value)
    {
        return Serializer.deserializeDataChannelInfo(value);
    }
    public static DataChannelInfo[] fromJsonMultiple(String value)
    {
        return Serializer.deserializeDataChannelInfoArray(value);
    }

    void raiseOnReceive(Link link, String data)
    {
        // With no receive handler the data is dropped and no args are built.
        SingleAction onReceive = getOnReceive();
        if (onReceive != null)
        {
            try
            {
                DataChannelReceiveArgs args = new DataChannelReceiveArgs();
                args.setLink(link);
                args.setConference(link.getConference());
                args.setChannelInfo(this);
                args.setData(data);
                args.setDynamicProperties(link.getDynamicProperties());
                onReceive.invoke(args);
            }
            catch (Exception ex)
            {
                // Only an exception that no unhandled-exception handler marks handled goes to
                // AsyncException.asyncThrow; none propagates out of this method.
                if (!raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "DataChannelInfo -> OnReceive");
                }
            }
        }
    }

    private boolean raiseUnhandledException(Exception ex)
    {
        SingleAction onUnhandledException = _onUnhandledException;
        if (onUnhandledException != null)
        {
            UnhandledExceptionArgs args = new UnhandledExceptionArgs();
            args.setException(ex);
            try
            {
                onUnhandledException.invoke(args);
            }
            catch (Exception ex2)
            {
                AsyncException.asyncThrow(ex2, "DataChannelInfo -> OnUnhandledException");
            }
            // The handled flag is still returned after a handler throws, so a handler that set it
            // before failing counts as handled; with no handlers the result is false.
            return args.getHandled();
        }
        return false;
    }

    public void removeOnUnhandledException(SingleAction value)
    {
        _onUnhandledException = (SingleAction)Delegate.remove(_onUnhandledException, value);
    }
    public String toJson()
    {
        return DataChannelInfo.toJson(this);
    }
    public static String toJson(DataChannelInfo instance)
    {
        return Serializer.serializeDataChannelInfo(instance);
    }
    public static String toJsonMultiple(DataChannelInfo[] instances)
    {
        return Serializer.serializeDataChannelInfoArray(instances);
    }

}
