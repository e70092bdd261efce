/*
 * Runs an accept loop on a TURN allocation whose listening socket is either a real TcpSocket or a
 * VirtualTcpSocket, and passes each accepted connection to the onAccept callback. startAccepting
 * starts the loop. accept issues an asynchronous accept whose success, failure and complete
 * callbacks lead back into this class, and acceptComplete starts the next accept while the
 * allocation is open and not expired. Whenever the real socket is set, every operation uses it in
 * place of the virtual one.
 */
package fm.icelink;

import fm.Log;
import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpConnectArgs;
import fm.TcpSocket;

class TURNTcpAllocation extends TURNAllocation
{
    /**
     * Set to true once, under _acceptingLock, and never reset, so the loop starts at most once per
     * allocation.
     */
    private boolean _accepting;
    private Object _acceptingLock;
    private SingleAction _onAccept;
    private SingleAction _acceptSuccessEvent;
    private SingleAction _acceptFailureEvent;
    private SingleAction _acceptCompleteEvent;
    /**
     * Created on the first accept and reused for every later acceptAsync call, so the three
     * callbacks are attached only once.
     */
    private TcpAcceptArgs _acceptArgs;

    private void accept()
    {
        try
        {
            if (_acceptArgs == null)
            {
                TcpAcceptArgs args = new TcpAcceptArgs(null);
                        
                args.setOnSuccess(_acceptSuccessEvent);
                args.setOnFailure(_acceptFailureEvent);
                args.setOnComplete(_acceptCompleteEvent);

                _acceptArgs = args;
            }

            // The virtual socket is used only when the real one is null; the constructor makes
            // sure it is non-null in that case.
            if (getSocket() != null)
            {
                getSocket().acceptAsync(_acceptArgs);
            }
            else
            {
                getVirtualSocket().acceptAsync(_acceptArgs);
            }
        }
        catch (Exception ex)
        {
            if (Log.getIsDebugEnabled())
                Log.debug(fm.StringExtensions.format("Could not accept on allocation socket. {0}", ex.getMessage()));

            // Any exception while starting an accept closes whichever listening socket is in use;
            // there is no retry.
            if (getSocket() != null)
                getSocket().close();
            else
                getVirtualSocket().close();
        }
    }

    final void acceptComplete(TcpAcceptCompleteArgs args)
    {
        // This is what keeps the loop going: each completed accept starts the next one, unless the
        // socket is closed or the allocation has expired.
        if (!getIsClosed() && !super.getIsExpired())
        {
            doAccept();
        }
    }

    final void acceptFailure(TcpAcceptFailureArgs args)
    {
        
    }

    final void acceptSuccess(TcpAcceptSuccessArgs args)
    {
        try
        {
            // Passes both the real accepted socket and the virtual one taken from the extension.
            // Any exception from building the args or from the callback is caught and discarded
            // here.
            _onAccept.invoke(new TURNSocketAcceptedArgs(this, args.getAcceptSocket(),TcpAcceptSuccessArgsExtensions.getVirtualAcceptSocket(args)));
        }
        catch (Exception ex)
        {
            
        }
    }

    @Override
    public void close()
    {
        try
        {
            if (getSocket() != null)
                getSocket().close();
            else
                getVirtualSocket().close();
        }
        catch (Exception ex)
        {
            // Do nothing.
        }
    }

    /**
     * Precondition: the allocation was built with a real TcpSocket, because only getSocket() is
     * used here.
     */
    public void connect(TcpConnectArgs args)
    { 
        getSocket().connectAsync(args);
    }

    private void doAccept()
    {
        if (!getIsClosed())
        {
            accept();
        }
    }

    public boolean getIsClosed()
    {
        // If both sockets were set, one of them being closed is enough to return true.
        return (getSocket() != null && getSocket().getIsClosed()) || (getVirtualSocket() != null && getVirtualSocket().getIsClosed());
    }

	@Override
    public String getLocalIPAddress()
    {
	return getSocket() != null ? getSocket().getLocalIPAddress() : getVirtualSocket().getLocalIPAddress();
    }

	@Override
    public int getLocalPort()
    {
	return getSocket() != null ? getSocket().getLocalPort() : getVirtualSocket().getLocalPort();
    }

    private TURNTcpConnection _connection;
    public TURNTcpConnection getConnection()
    {
        return _connection;
    }
    public void setConnection(TURNTcpConnection connection)
    {
        _connection = connection;
    }

    private TcpSocket _socket;
    public TcpSocket getSocket()
    {
        return _socket;
    }
    
    private VirtualTcpSocket _virtualSocket;
    public VirtualTcpSocket getVirtualSocket()
    {
        return _virtualSocket;
    }

    private void setSocket(TcpSocket socket)
    {
        _socket = socket;
    }
    private void setVirtualSocket(VirtualTcpSocket socket)
    {
        _virtualSocket = socket;
    }

    public void startAccepting()
    {
        // The check and the set happen together under the lock, so two concurrent callers cannot
        // both start loops. The first accept then runs outside the lock.
        synchronized (_acceptingLock)
        {
            if (_accepting)
            {
                return;
            }
            else
            {
                _accepting = true;
            }
        }

        doAccept();
    }

    public TURNTcpAllocation(byte[] allocationKey, TcpSocket socket, VirtualTcpSocket virtualSocket, TransportAddress relayAddress, String username, String password, int lifeSeconds, SingleAction onAccept, SingleAction onClose)
    {
        super(allocationKey, null, relayAddress, username, password, lifeSeconds, onClose);

        _accepting = false;
        _acceptingLock = new Object();
        _acceptArgs = null;

        // Either socket may be null, but not both.
        if (socket == null && virtualSocket == null)
        {
            throw sneakyThrow(new Exception("socket cannot be null"));
        }
        if (onAccept == null)
        {
            throw sneakyThrow(new Exception("onAccept cannot be null"));
        }

        setSocket(socket);
        setVirtualSocket(virtualSocket);

        _onAccept = onAccept;
		
        // Each callback casts its argument to the matching TcpAccept args type and forwards it to
        // the handler of the same purpose.
        _acceptSuccessEvent = new SingleAction()
        {
            public void invoke(Object p)
            {
                acceptSuccess((TcpAcceptSuccessArgs) p);
            }
        };
        _acceptFailureEvent = new SingleAction()
        {
            public void invoke(Object p)
            {
                acceptFailure((TcpAcceptFailureArgs) p);
            }
        };
        _acceptCompleteEvent = new SingleAction()
        {
            public void invoke(Object p)
            {
                acceptComplete((TcpAcceptCompleteArgs) p);
            }
        };
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
