/*
 * For each type, the public methods give fm.Serializer a factory for a blank instance and a
 * callback. The read callback sets one field per column, and the write callback fills a map from
 * column to an already serialized value. The array forms reuse the same callbacks for each
 * element.
 */
package fm.icelink.webrtc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Converts data channel descriptions to and from JSON. The columns are label, cname and
 * synchronizationSource for DataChannelInfo, and label, subprotocol and unordered for
 * ReliableDataChannel.
 */
class Serializer {

/**
 * Blank instance that the read callback fills in.
 */
static DataChannelInfo createDataChannelInfo() {
	return new DataChannelInfo();
}

/**
 * Blank channel built with false and two nulls; the columns then overwrite its label, subprotocol
 * and unordered flag.
 */
static ReliableDataChannel createReliableDataChannel() {
	return new ReliableDataChannel(false, null, null);
}

public static DataChannelInfo deserializeDataChannelInfo(String value) {
	// Each column name and its value reach deserializeDataChannelInfoCallback one at a time.
	return (DataChannelInfo)fm.Serializer.deserializeObject(value, new fm.Func<DataChannelInfo>() { public DataChannelInfo invoke() { return createDataChannelInfo(); } }, new fm.Action3<DataChannelInfo, String, String>() { public void invoke(DataChannelInfo item, String column, String value) { deserializeDataChannelInfoCallback(item, column, value); } });
}

public static DataChannelInfo[] deserializeDataChannelInfoArray(String value) {
	ArrayList<DataChannelInfo> arrayList = fm.Serializer.deserializeObjectArray(value, new fm.Func<DataChannelInfo>() { public DataChannelInfo invoke() { return createDataChannelInfo(); } }, new fm.Action3<DataChannelInfo, String, String>() { public void invoke(DataChannelInfo item, String column, String value) { deserializeDataChannelInfoCallback(item, column, value); } });
	// A null list from the parser gives null, not an empty array.
	return arrayList == null ? null : arrayList.toArray(new DataChannelInfo[0]);
}

static void deserializeDataChannelInfoCallback(DataChannelInfo item, String column, String value) {
	// Unknown columns fall through every branch and are ignored.
	if ("label".equals(column)) {
		item.setLabel(fm.Serializer.deserializeString(value));
	}
	else if ("cname".equals(column)) {
		item.setCname(fm.Serializer.deserializeString(value));
	}
	else if ("synchronizationSource".equals(column)) {
		// The number is written as bare text, so it is parsed as a long rather than deserialized
		// like the strings.
		item.setSynchronizationSource(fm.ParseAssistant.parseLongValue(value));
	}
}

public static String serializeDataChannelInfo(DataChannelInfo item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<DataChannelInfo, HashMap>() { public void invoke(DataChannelInfo item, HashMap hashMap) { serializeDataChannelInfoCallback(item, hashMap); } });
}

public static String serializeDataChannelInfoArray(DataChannelInfo[] items) {
	return fm.Serializer.serializeObjectArray(items, new fm.Func3<DataChannelInfo, HashMap>() { public void invoke(DataChannelInfo item, HashMap hashMap) { serializeDataChannelInfoCallback(item, hashMap); } });
}

@SuppressWarnings("unchecked")
static void serializeDataChannelInfoCallback(DataChannelInfo item, HashMap hashMap) {
	// Label and cname go through serializeString, matched by deserializeString on read.
	hashMap.put("label", fm.Serializer.serializeString(item.getLabel()));
	hashMap.put("cname", fm.Serializer.serializeString(item.getCname()));
	// Written with String.valueOf, unquoted, to match the long parse on the way in.
	hashMap.put("synchronizationSource", String.valueOf(item.getSynchronizationSource()));
}

public static ReliableDataChannel deserializeReliableDataChannel(String value) {
	return (ReliableDataChannel)fm.Serializer.deserializeObject(value, new fm.Func<ReliableDataChannel>() { public ReliableDataChannel invoke() { return createReliableDataChannel(); } }, new fm.Action3<ReliableDataChannel, String, String>() { public void invoke(ReliableDataChannel item, String column, String value) { deserializeReliableDataChannelCallback(item, column, value); } });
}

public static ReliableDataChannel[] deserializeReliableDataChannelArray(String value) {
	ArrayList<ReliableDataChannel> arrayList = fm.Serializer.deserializeObjectArray(value, new fm.Func<ReliableDataChannel>() { public ReliableDataChannel invoke() { return createReliableDataChannel(); } }, new fm.Action3<ReliableDataChannel, String, String>() { public void invoke(ReliableDataChannel item, String column, String value) { deserializeReliableDataChannelCallback(item, column, value); } });
	// Null from the parser passes through as null.
	return arrayList == null ? null : arrayList.toArray(new ReliableDataChannel[0]);
}

static void deserializeReliableDataChannelCallback(ReliableDataChannel item, String column, String value) {
	// Same rule: any column other than these three is skipped.
	if ("label".equals(column)) {
		item.setLabel(fm.Serializer.deserializeString(value));
	}
	else if ("subprotocol".equals(column)) {
		item.setSubprotocol(fm.Serializer.deserializeString(value));
	}
	else if ("unordered".equals(column)) {
		fm.NullableBoolean unordered = fm.Serializer.deserializeBoolean(value);
		// A null result, or one without a value, sets false; only a present true sets the flag.
		item.setUnordered(unordered != null && unordered.hasValue() && unordered.getValue());
	}
}

public static String serializeReliableDataChannel(ReliableDataChannel item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<ReliableDataChannel, HashMap>() { public void invoke(ReliableDataChannel item, HashMap hashMap) { serializeReliableDataChannelCallback(item, hashMap); } });
}

public static String serializeReliableDataChannelArray(ReliableDataChannel[] items) {
	return fm.Serializer.serializeObjectArray(items, new fm.Func3<ReliableDataChannel, HashMap>() { public void invoke(ReliableDataChannel item, HashMap hashMap) { serializeReliableDataChannelCallback(item, hashMap); } });
}

@SuppressWarnings("unchecked")
static void serializeReliableDataChannelCallback(ReliableDataChannel item, HashMap hashMap) {
	hashMap.put("label", fm.Serializer.serializeString(item.getLabel()));
	hashMap.put("subprotocol", fm.Serializer.serializeString(item.getSubprotocol()));
	// The flag is wrapped in a NullableBoolean so the boolean serializer can write it, matching
	// deserializeBoolean on read.
	hashMap.put("unordered", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getUnordered())));
}
}
