/*
 * Holds SCTP parameter type codes as static int fields, with no methods, so callers read each code
 * directly by field name.
 */
package fm.icelink;

@SuppressWarnings("unused")
class SCTPParameterTypeConstants
{
	public static int _heartbeatInfo = 0x00001;
	public static int _ipv4Address = 0x00005;
	public static int _stateCookie = 0x00007;
	public static int _unrecognizedParameter = 0x00008;
	public static int _cookiePreservative = 0x00009;
	public static int _hostNameAddress = 0x0000B;
	public static int _supportedAddressTypes = 0x0000C;
	public static int _pad = 0x08005;
}
