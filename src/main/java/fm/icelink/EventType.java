/*
 * Names the before and after points of binding, allocate, refresh, permission, send, receive,
 * connect and connection-bind requests.
 */
package fm.icelink;

/**
 * The phase and kind of request a server event is raised for.
 */
public enum EventType
{
    BeforeBinding, AfterBinding, BeforeAllocate, AfterAllocate, BeforeRefresh,
    AfterRefresh, BeforeCreatePermission, AfterCreatePermission, BeforeSend, AfterSend,
    BeforeReceive, AfterReceive, BeforeConnect, AfterConnect, BeforeConnectionBind,
    AfterConnectionBind
}
