/*
 * Delivers a received notification, exposing the sender details parsed from the "fm.notifying"
 * extension and whether that sender is the receiving client.
 */
package fm.websync;

import fm.Guid;

public class NotifyReceiveArgs extends BaseReceiveArgs
{
	public NotifyingClient getNotifyingClient()
	{
		return NotifyingClient.fromJson(super.getExtensionValueJson("fm.notifying"));
	}

	public boolean getWasSentByMe()
	{
		Guid g = this.getNotifyingClient() == null ? null : this.getNotifyingClient().getClientId().getValue();
		// False when the sender info, the client or the sender's id is missing; getNotifyingClient
		// re-parses the JSON on each call here.
		return this.getNotifyingClient() != null && super.getClient() != null && this.getNotifyingClient().getClientId().getHasValue() && (g == null ? g == super.getClient().getClientId() : g.equals( super.getClient().getClientId()));
	}

	public NotifyReceiveArgs(String exchangeId, byte[] dataBytes, ConnectionType connectionType, int totalClientCount)
	{
		super(exchangeId, dataBytes, connectionType, totalClientCount);
	}
}
