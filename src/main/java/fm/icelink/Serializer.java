/*
 * Converts the link signalling types (accept, close, create and link event arguments,
 * offer/answer, candidates, streams and stream formats) and their enums to and from text by way of
 * the generic fm.Serializer. Each object parser gives fm.Serializer two things: a factory that
 * builds an empty instance, and a callback that receives one column name and its raw value at a
 * time and sets the matching property. Column names a callback does not test for leave the item
 * unchanged. Each object writer gives a callback that puts already-encoded fragments into the map
 * it is handed, often skipping null properties. Enums travel as short names such as "audio" passed
 * through fm.Serializer.serializeString, with bracketed, comma-joined array forms, and nested
 * objects such as a Stream's formats reuse the same routines.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.HashMapExtensions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members except the constructor are static, and the class declares no fields, so callers
 * never need an instance.
 */
class Serializer {

/**
 * Factory for deserializeAcceptArgs. Unlike the other factories it passes a fresh OfferAnswer to
 * the constructor; an offerAnswer column, when present, later calls setOfferAnswer on the same
 * item.
 */
static AcceptArgs acceptAcceptArgs() {
	return new AcceptArgs(createOfferAnswer());
}

/**
 * This factory and the ones below return empty instances that the matching callback then fills
 * column by column. Each is wrapped in an fm.Func at its call site.
 */
static AcceptCompleteArgs acceptAcceptCompleteArgs() {
	return new AcceptCompleteArgs();
}

static AcceptFailureArgs acceptAcceptFailureArgs() {
	return new AcceptFailureArgs();
}

static AcceptSuccessArgs acceptAcceptSuccessArgs() {
	return new AcceptSuccessArgs();
}

static CloseArgs closeCloseArgs() {
	return new CloseArgs();
}

static CloseCompleteArgs closeCloseCompleteArgs() {
	return new CloseCompleteArgs();
}

static Candidate createCandidate() {
	return new Candidate();
}

static CreateCompleteArgs createCompleteCreateCompleteArgs() {
	return new CreateCompleteArgs();
}

static CreateArgs createCreateArgs() {
	return new CreateArgs();
}

static CreateFailureArgs createCreateFailureArgs() {
	return new CreateFailureArgs();
}

static CreateSuccessArgs createCreateSuccessArgs() {
	return new CreateSuccessArgs();
}

static LinkCandidateArgs createLinkCandidateArgs() {
	return new LinkCandidateArgs();
}

static LinkDownArgs createLinkDownArgs() {
	return new LinkDownArgs();
}

static LinkInitArgs createLinkInitArgs() {
	return new LinkInitArgs();
}

static LinkOfferAnswerArgs createLinkOfferAnswerArgs() {
	return new LinkOfferAnswerArgs();
}

static LinkUpArgs createLinkUpArgs() {
	return new LinkUpArgs();
}

static OfferAnswer createOfferAnswer() {
	return new OfferAnswer();
}

static Stream createStream() {
	return new Stream();
}

static StreamFormat createStreamFormat() {
	return new StreamFormat();
}

/**
 * Passes acceptAcceptArgs as the factory and deserializeAcceptArgsCallback as the per-column
 * handler, then casts what fm.Serializer.deserializeObject returns to the concrete type.
 */
public static AcceptArgs deserializeAcceptArgs(String value) {
	return (AcceptArgs)fm.Serializer.deserializeObject(value, new fm.Func<AcceptArgs>() { public AcceptArgs invoke() { return acceptAcceptArgs(); } }, new fm.Action3<AcceptArgs, String, String>() { public void invoke(AcceptArgs item, String column, String value) { deserializeAcceptArgsCallback(item, column, value); } });
}

/**
 * Recognises only offerAnswer. Its raw value is the whole nested object text, which goes to
 * OfferAnswer.fromJson unchanged. A null column or any other name leaves item untouched.
 */
static void deserializeAcceptArgsCallback(AcceptArgs item, String column, String value) {
	if (column != null) {
		// Matching uses equals, so column names are case-sensitive: "OfferAnswer" would be
		// ignored.
		if (column == null ? (column == "offerAnswer") : column.equals("offerAnswer")) {
			item.setOfferAnswer(OfferAnswer.fromJson(value));
		}
	}
}

/**
 * Same factory-plus-callback pattern as deserializeAcceptArgs, for the completion arguments.
 */
public static AcceptCompleteArgs deserializeAcceptCompleteArgs(String value) {
	return (AcceptCompleteArgs)fm.Serializer.deserializeObject(value, new fm.Func<AcceptCompleteArgs>() { public AcceptCompleteArgs invoke() { return acceptAcceptCompleteArgs(); } }, new fm.Action3<AcceptCompleteArgs, String, String>() { public void invoke(AcceptCompleteArgs item, String column, String value) { deserializeAcceptCompleteArgsCallback(item, column, value); } });
}

/**
 * Reads the same single offerAnswer column as AcceptArgs.
 */
static void deserializeAcceptCompleteArgsCallback(AcceptCompleteArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "offerAnswer") : column.equals("offerAnswer")) {
			item.setOfferAnswer(OfferAnswer.fromJson(value));
		}
	}
}

/**
 * Failure arguments add an exception column to the offer/answer.
 */
public static AcceptFailureArgs deserializeAcceptFailureArgs(String value) {
	return (AcceptFailureArgs)fm.Serializer.deserializeObject(value, new fm.Func<AcceptFailureArgs>() { public AcceptFailureArgs invoke() { return acceptAcceptFailureArgs(); } }, new fm.Action3<AcceptFailureArgs, String, String>() { public void invoke(AcceptFailureArgs item, String column, String value) { deserializeAcceptFailureArgsCallback(item, column, value); } });
}

/**
 * Reads offerAnswer and exceptionMessage. The exception is rebuilt as a plain Exception that
 * carries only the message text, so its original type and stack trace are not restored.
 */
static void deserializeAcceptFailureArgsCallback(AcceptFailureArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "offerAnswer") : column.equals("offerAnswer")) {
			item.setOfferAnswer(OfferAnswer.fromJson(value));
		}
		else if (column == null ? (column == "exceptionMessage") : column.equals("exceptionMessage")) {
			item.setException(new Exception(fm.Serializer.deserializeString(value)));
		}
	}
}

/**
 * Success arguments carry only the offer/answer.
 */
public static AcceptSuccessArgs deserializeAcceptSuccessArgs(String value) {
	return (AcceptSuccessArgs)fm.Serializer.deserializeObject(value, new fm.Func<AcceptSuccessArgs>() { public AcceptSuccessArgs invoke() { return acceptAcceptSuccessArgs(); } }, new fm.Action3<AcceptSuccessArgs, String, String>() { public void invoke(AcceptSuccessArgs item, String column, String value) { deserializeAcceptSuccessArgsCallback(item, column, value); } });
}

static void deserializeAcceptSuccessArgsCallback(AcceptSuccessArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "offerAnswer") : column.equals("offerAnswer")) {
			item.setOfferAnswer(OfferAnswer.fromJson(value));
		}
	}
}

/**
 * Parses a single Candidate. deserializeCandidateArray uses the same factory and callback, so both
 * paths apply identical rules.
 */
public static Candidate deserializeCandidate(String value) {
	return (Candidate)fm.Serializer.deserializeObject(value, new fm.Func<Candidate>() { public Candidate invoke() { return createCandidate(); } }, new fm.Action3<Candidate, String, String>() { public void invoke(Candidate item, String column, String value) { deserializeCandidateCallback(item, column, value); } });
}

/**
 * Uses deserializeObjectArray. A null list becomes a null array rather than an empty one, while an
 * empty list gives a zero-length array.
 */
public static Candidate[] deserializeCandidateArray(String value) {
	ArrayList<Candidate> arrayList = fm.Serializer.deserializeObjectArray(value, new fm.Func<Candidate>() { public Candidate invoke() { return createCandidate(); } }, new fm.Action3<Candidate, String, String>() { public void invoke(Candidate item, String column, String value) { deserializeCandidateCallback(item, column, value); } });
	return arrayList == null ? null : arrayList.toArray(new Candidate[0]);
}

/**
 * Restores sdpCandidateAttribute and sdpMediaIndex. Other names are skipped.
 */
static void deserializeCandidateCallback(Candidate item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "sdpCandidateAttribute") : column.equals("sdpCandidateAttribute")) {
			String attr = fm.Serializer.deserializeString(value);
			// A null decoded string leaves the attribute unset instead of storing null.
			if (attr != null) {
				// Normalises the attribute so it starts with "a=": for example "candidate:1 1 udp
				// ..." becomes "a=candidate:1 1 udp ...", while a value that already starts with
				// "a=" is kept as is. serializeCandidateCallback applies the same rule, so the
				// prefix appears once whichever side added it.
				if (!attr.startsWith("a=")) {
					attr = fm.StringExtensions.concat("a=", attr);
				}
				item.setSdpCandidateAttribute(attr);
			}
		}
		else if (column == null ? (column == "sdpMediaIndex") : column.equals("sdpMediaIndex")) {
			// The result of deserializeInteger is handed over unwrapped. This mirrors
			// serializeCandidateCallback, which passes getSdpMediaIndex straight to
			// serializeInteger.
			item.setSdpMediaIndex(fm.Serializer.deserializeInteger(value));
		}
	}
}

/**
 * Maps the decoded strings "early" and "late" to CandidateMode; any other text throws "Unknown
 * candidate mode.". The catch passes every Throwable through rethrow, so the checked Exception
 * leaves without a throws clause. If deserializeString yields null, str.equals raises a
 * NullPointerException, which is rethrown the same way.
 */
public static CandidateMode deserializeCandidateMode(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("early")) {
			return CandidateMode.Early;
		}
		else if (str.equals("late")) {
			return CandidateMode.Late;
		}
		else {
			throw new Exception("Unknown candidate mode.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

public static CandidateMode[] deserializeCandidateModeArray(String value) {
	// Returns null for null, empty text, the literal null, text shorter than two characters, or
	// text that does not both start with '[' and end with ']'. For example "[\"early\"" gives null
	// rather than an exception.
	if (fm.StringExtensions.isNullOrEmpty(value) || value.equals("null") || fm.StringExtensions.getLength(value) < 2 || value.charAt(0) != '[' || value.charAt(fm.StringExtensions.getLength(value) - 1) != ']') {
		return null;
	}
	// The cut starts after the '[' and the text is split on every comma without regard to quotes.
	// Each piece is one encoded element for deserializeCandidateMode.
	String[] valueParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[]{','});
	// The result has one slot per piece, and elements keep their input order.
	CandidateMode[] arrayResult = new CandidateMode[ArrayExtensions.getLength(valueParts)];
	for (int i = 0; i < ArrayExtensions.getLength(valueParts); i ++) {
		// One unrecognised element throws out of the whole call, so no partial array is returned.
		arrayResult[i] = deserializeCandidateMode(valueParts[i]);
	}
	return arrayResult;
}

/**
 * Accepts only "private", "public" and "relay", with the same throw-and-rethrow handling as
 * deserializeCandidateMode.
 */
public static CandidateType deserializeCandidateType(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("private")) {
			return CandidateType.Private;
		}
		else if (str.equals("public")) {
			return CandidateType.Public;
		}
		else if (str.equals("relay")) {
			return CandidateType.Relay;
		}
		else {
			throw new Exception("Unknown candidate type.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

/**
 * Same bracket check and comma split as deserializeCandidateModeArray, with each piece parsed as a
 * CandidateType.
 */
public static CandidateType[] deserializeCandidateTypeArray(String value) {
	if (fm.StringExtensions.isNullOrEmpty(value) || value.equals("null") || fm.StringExtensions.getLength(value) < 2 || value.charAt(0) != '[' || value.charAt(fm.StringExtensions.getLength(value) - 1) != ']') {
		return null;
	}
	String[] valueParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[]{','});
	CandidateType[] arrayResult = new CandidateType[ArrayExtensions.getLength(valueParts)];
	for (int i = 0; i < ArrayExtensions.getLength(valueParts); i ++) {
		arrayResult[i] = deserializeCandidateType(valueParts[i]);
	}
	return arrayResult;
}

/**
 * Close arguments carry a reason string.
 */
public static CloseArgs deserializeCloseArgs(String value) {
	return (CloseArgs)fm.Serializer.deserializeObject(value, new fm.Func<CloseArgs>() { public CloseArgs invoke() { return closeCloseArgs(); } }, new fm.Action3<CloseArgs, String, String>() { public void invoke(CloseArgs item, String column, String value) { deserializeCloseArgsCallback(item, column, value); } });
}

/**
 * Unlike the candidate attribute, the decoded reason is stored without a null check.
 */
static void deserializeCloseArgsCallback(CloseArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "reason") : column.equals("reason")) {
			item.setReason(fm.Serializer.deserializeString(value));
		}
	}
}

/**
 * Completion of close adds an exception to the reason.
 */
public static CloseCompleteArgs deserializeCloseCompleteArgs(String value) {
	return (CloseCompleteArgs)fm.Serializer.deserializeObject(value, new fm.Func<CloseCompleteArgs>() { public CloseCompleteArgs invoke() { return closeCloseCompleteArgs(); } }, new fm.Action3<CloseCompleteArgs, String, String>() { public void invoke(CloseCompleteArgs item, String column, String value) { deserializeCloseCompleteArgsCallback(item, column, value); } });
}

/**
 * The exception is restored from its message only and wrapped in a new Exception.
 */
static void deserializeCloseCompleteArgsCallback(CloseCompleteArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "reason") : column.equals("reason")) {
			item.setReason(fm.Serializer.deserializeString(value));
		}
		else if (column == null ? (column == "exceptionMessage") : column.equals("exceptionMessage")) {
			item.setException(new Exception(fm.Serializer.deserializeString(value)));
		}
	}
}

/**
 * Yields the bare instance from createCreateArgs, because its callback reads nothing.
 */
public static CreateArgs deserializeCreateArgs(String value) {
	return (CreateArgs)fm.Serializer.deserializeObject(value, new fm.Func<CreateArgs>() { public CreateArgs invoke() { return createCreateArgs(); } }, new fm.Action3<CreateArgs, String, String>() { public void invoke(CreateArgs item, String column, String value) { deserializeCreateArgsCallback(item, column, value); } });
}

/**
 * Has no columns, so any content in the text is ignored.
 */
static void deserializeCreateArgsCallback(CreateArgs item, String column, String value) {
}

/**
 * Same as deserializeCreateArgs: the callback below reads no columns.
 */
public static CreateCompleteArgs deserializeCreateCompleteArgs(String value) {
	return (CreateCompleteArgs)fm.Serializer.deserializeObject(value, new fm.Func<CreateCompleteArgs>() { public CreateCompleteArgs invoke() { return createCompleteCreateCompleteArgs(); } }, new fm.Action3<CreateCompleteArgs, String, String>() { public void invoke(CreateCompleteArgs item, String column, String value) { deserializeCreateCompleteArgsCallback(item, column, value); } });
}

static void deserializeCreateCompleteArgsCallback(CreateCompleteArgs item, String column, String value) {
}

/**
 * Failure arguments carry only the exception message.
 */
public static CreateFailureArgs deserializeCreateFailureArgs(String value) {
	return (CreateFailureArgs)fm.Serializer.deserializeObject(value, new fm.Func<CreateFailureArgs>() { public CreateFailureArgs invoke() { return createCreateFailureArgs(); } }, new fm.Action3<CreateFailureArgs, String, String>() { public void invoke(CreateFailureArgs item, String column, String value) { deserializeCreateFailureArgsCallback(item, column, value); } });
}

static void deserializeCreateFailureArgsCallback(CreateFailureArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "exceptionMessage") : column.equals("exceptionMessage")) {
			item.setException(new Exception(fm.Serializer.deserializeString(value)));
		}
	}
}

/**
 * Success arguments carry only the nested offer/answer.
 */
public static CreateSuccessArgs deserializeCreateSuccessArgs(String value) {
	return (CreateSuccessArgs)fm.Serializer.deserializeObject(value, new fm.Func<CreateSuccessArgs>() { public CreateSuccessArgs invoke() { return createCreateSuccessArgs(); } }, new fm.Action3<CreateSuccessArgs, String, String>() { public void invoke(CreateSuccessArgs item, String column, String value) { deserializeCreateSuccessArgsCallback(item, column, value); } });
}

static void deserializeCreateSuccessArgsCallback(CreateSuccessArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "offerAnswer") : column.equals("offerAnswer")) {
			item.setOfferAnswer(OfferAnswer.fromJson(value));
		}
	}
}

/**
 * The name "aes128Strong" maps to EncryptionMode.Default, the reverse of serializeEncryptionMode,
 * and the other four names map to the same-named constants. The "null" case compares the decoded
 * text, so it selects EncryptionMode.Null and is distinct from a null Java string.
 */
public static EncryptionMode deserializeEncryptionMode(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("aes128Strong")) {
			return EncryptionMode.Default;
		}
		else if (str.equals("aes128Weak")) {
			return EncryptionMode.Aes128Weak;
		}
		else if (str.equals("null")) {
			return EncryptionMode.Null;
		}
		else if (str.equals("nullStrong")) {
			return EncryptionMode.NullStrong;
		}
		else if (str.equals("nullWeak")) {
			return EncryptionMode.NullWeak;
		}
		else {
			throw new Exception("Unknown encryption mode.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

/**
 * Used for the encryptionModes column of Stream, with the same bracket and comma rules as the
 * other enum arrays.
 */
public static EncryptionMode[] deserializeEncryptionModeArray(String value) {
	if (fm.StringExtensions.isNullOrEmpty(value) || value.equals("null") || fm.StringExtensions.getLength(value) < 2 || value.charAt(0) != '[' || value.charAt(fm.StringExtensions.getLength(value) - 1) != ']') {
		return null;
	}
	String[] valueParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[]{','});
	EncryptionMode[] arrayResult = new EncryptionMode[ArrayExtensions.getLength(valueParts)];
	for (int i = 0; i < ArrayExtensions.getLength(valueParts); i ++) {
		arrayResult[i] = deserializeEncryptionMode(valueParts[i]);
	}
	return arrayResult;
}

/**
 * The name "actpass" maps to EncryptionRole.Default, the reverse of serializeEncryptionRole.
 * "active" and "passive" map to their own constants.
 */
public static EncryptionRole deserializeEncryptionRole(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("active")) {
			return EncryptionRole.Active;
		}
		else if (str.equals("actpass")) {
			return EncryptionRole.Default;
		}
		else if (str.equals("passive")) {
			return EncryptionRole.Passive;
		}
		else {
			throw new Exception("Unknown encryption role.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

/**
 * Array form of EncryptionRole, built the same way as the other enum arrays.
 */
public static EncryptionRole[] deserializeEncryptionRoleArray(String value) {
	if (fm.StringExtensions.isNullOrEmpty(value) || value.equals("null") || fm.StringExtensions.getLength(value) < 2 || value.charAt(0) != '[' || value.charAt(fm.StringExtensions.getLength(value) - 1) != ']') {
		return null;
	}
	String[] valueParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[]{','});
	EncryptionRole[] arrayResult = new EncryptionRole[ArrayExtensions.getLength(valueParts)];
	for (int i = 0; i < ArrayExtensions.getLength(valueParts); i ++) {
		arrayResult[i] = deserializeEncryptionRole(valueParts[i]);
	}
	return arrayResult;
}

/**
 * Link candidate arguments wrap one nested Candidate.
 */
public static LinkCandidateArgs deserializeLinkCandidateArgs(String value) {
	return (LinkCandidateArgs)fm.Serializer.deserializeObject(value, new fm.Func<LinkCandidateArgs>() { public LinkCandidateArgs invoke() { return createLinkCandidateArgs(); } }, new fm.Action3<LinkCandidateArgs, String, String>() { public void invoke(LinkCandidateArgs item, String column, String value) { deserializeLinkCandidateArgsCallback(item, column, value); } });
}

/**
 * The nested candidate text is handed whole to Candidate.fromJson.
 */
static void deserializeLinkCandidateArgsCallback(LinkCandidateArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "candidate") : column.equals("candidate")) {
			item.setCandidate(Candidate.fromJson(value));
		}
	}
}

/**
 * Link-down arguments carry an exception message and five flags.
 */
public static LinkDownArgs deserializeLinkDownArgs(String value) {
	return (LinkDownArgs)fm.Serializer.deserializeObject(value, new fm.Func<LinkDownArgs>() { public LinkDownArgs invoke() { return createLinkDownArgs(); } }, new fm.Action3<LinkDownArgs, String, String>() { public void invoke(LinkDownArgs item, String column, String value) { deserializeLinkDownArgsCallback(item, column, value); } });
}

/**
 * Each flag is set only when deserializeBoolean reports a value, so a flag that decodes to no
 * value leaves the item's own default in place rather than forcing false.
 */
static void deserializeLinkDownArgsCallback(LinkDownArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "exceptionMessage") : column.equals("exceptionMessage")) {
			item.setException(new Exception(fm.Serializer.deserializeString(value)));
		}
		else if (column == null ? (column == "timedOut") : column.equals("timedOut")) {
			fm.NullableBoolean timedOutNullable = fm.Serializer.deserializeBoolean(value);
			if (timedOutNullable.getHasValue()) {
				item.setTimedOut(timedOutNullable.getValue());
			}
		}
		else if (column == null ? (column == "isSwitchingRoles") : column.equals("isSwitchingRoles")) {
			fm.NullableBoolean isSwitchingRolesNullable = fm.Serializer.deserializeBoolean(value);
			if (isSwitchingRolesNullable.getHasValue()) {
				item.setIsSwitchingRoles(isSwitchingRolesNullable.getValue());
			}
		}
		else if (column == null ? (column == "deadStreamDetected") : column.equals("deadStreamDetected")) {
			fm.NullableBoolean deadStreamDetectedNullable = fm.Serializer.deserializeBoolean(value);
			if (deadStreamDetectedNullable.getHasValue()) {
				item.setDeadStreamDetected(deadStreamDetectedNullable.getValue());
			}
		}
		else if (column == null ? (column == "relayFailureDetected") : column.equals("relayFailureDetected")) {
			fm.NullableBoolean relayFailureDetectedNullable = fm.Serializer.deserializeBoolean(value);
			if (relayFailureDetectedNullable.getHasValue()) {
				item.setRelayFailureDetected(relayFailureDetectedNullable.getValue());
			}
		}
		else if (column == null ? (column == "newOfferReceived") : column.equals("newOfferReceived")) {
			fm.NullableBoolean newOfferReceivedNullable = fm.Serializer.deserializeBoolean(value);
			if (newOfferReceivedNullable.getHasValue()) {
				item.setNewOfferReceived(newOfferReceivedNullable.getValue());
			}
		}
	}
}

/**
 * Link-init arguments carry one flag.
 */
public static LinkInitArgs deserializeLinkInitArgs(String value) {
	return (LinkInitArgs)fm.Serializer.deserializeObject(value, new fm.Func<LinkInitArgs>() { public LinkInitArgs invoke() { return createLinkInitArgs(); } }, new fm.Action3<LinkInitArgs, String, String>() { public void invoke(LinkInitArgs item, String column, String value) { deserializeLinkInitArgsCallback(item, column, value); } });
}

/**
 * initiator is set only when the decoded boolean has a value.
 */
static void deserializeLinkInitArgsCallback(LinkInitArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "initiator") : column.equals("initiator")) {
			fm.NullableBoolean initiatorNullable = fm.Serializer.deserializeBoolean(value);
			if (initiatorNullable.getHasValue()) {
				item.setInitiator(initiatorNullable.getValue());
			}
		}
	}
}

/**
 * Wraps one nested OfferAnswer.
 */
public static LinkOfferAnswerArgs deserializeLinkOfferAnswerArgs(String value) {
	return (LinkOfferAnswerArgs)fm.Serializer.deserializeObject(value, new fm.Func<LinkOfferAnswerArgs>() { public LinkOfferAnswerArgs invoke() { return createLinkOfferAnswerArgs(); } }, new fm.Action3<LinkOfferAnswerArgs, String, String>() { public void invoke(LinkOfferAnswerArgs item, String column, String value) { deserializeLinkOfferAnswerArgsCallback(item, column, value); } });
}

static void deserializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "offerAnswer") : column.equals("offerAnswer")) {
			item.setOfferAnswer(OfferAnswer.fromJson(value));
		}
	}
}

/**
 * Yields the bare instance from createLinkUpArgs, since the callback reads no columns.
 */
public static LinkUpArgs deserializeLinkUpArgs(String value) {
	return (LinkUpArgs)fm.Serializer.deserializeObject(value, new fm.Func<LinkUpArgs>() { public LinkUpArgs invoke() { return createLinkUpArgs(); } }, new fm.Action3<LinkUpArgs, String, String>() { public void invoke(LinkUpArgs item, String column, String value) { deserializeLinkUpArgsCallback(item, column, value); } });
}

static void deserializeLinkUpArgsCallback(LinkUpArgs item, String column, String value) {
}

/**
 * Parses sdpMessage, tieBreaker and isOffer into a fresh OfferAnswer.
 */
public static OfferAnswer deserializeOfferAnswer(String value) {
	return (OfferAnswer)fm.Serializer.deserializeObject(value, new fm.Func<OfferAnswer>() { public OfferAnswer invoke() { return createOfferAnswer(); } }, new fm.Action3<OfferAnswer, String, String>() { public void invoke(OfferAnswer item, String column, String value) { deserializeOfferAnswerCallback(item, column, value); } });
}

static void deserializeOfferAnswerCallback(OfferAnswer item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "sdpMessage") : column.equals("sdpMessage")) {
			item.setSdpMessage(fm.Serializer.deserializeString(value));
		}
		else if (column == null ? (column == "tieBreaker") : column.equals("tieBreaker")) {
			item.setTieBreaker(fm.Serializer.deserializeString(value));
		}
		else if (column == null ? (column == "isOffer") : column.equals("isOffer")) {
			// isOffer becomes true only when the decoded boolean has a value and that value is
			// true, so an absent value gives false. deserializeBoolean runs twice on the same
			// text, once for each check.
			item.setIsOffer(fm.Serializer.deserializeBoolean(value).hasValue() && fm.Serializer.deserializeBoolean(value).getValue() ? true : false);
		}
	}
}

/**
 * Recognises only "rtp" and "sctp", and rethrows like the other enum parsers.
 */
public static StreamProtocol deserializeProtocol(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("rtp")) {
			return StreamProtocol.Rtp;
		}
		else if (str.equals("sctp")) {
			return StreamProtocol.Sctp;
		}
		else {
			throw new Exception("Unknown stream protocol.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

/**
 * Recognises only "basic" and "extended".
 */
public static RtpMode deserializeRtpMode(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("basic")) {
			return RtpMode.Basic;
		}
		else if (str.equals("extended")) {
			return RtpMode.Extended;
		}
		else {
			throw new Exception("Unknown RTP mode.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

/**
 * The callback decodes the nested encryptionModes and formats with the enum-array and
 * StreamFormat-array methods.
 */
public static Stream deserializeStream(String value) {
	return (Stream)fm.Serializer.deserializeObject(value, new fm.Func<Stream>() { public Stream invoke() { return createStream(); } }, new fm.Action3<Stream, String, String>() { public void invoke(Stream item, String column, String value) { deserializeStreamCallback(item, column, value); } });
}

/**
 * Goes through deserializeObjectArrayFast, as deserializeStreamFormatArray does, while candidates
 * use deserializeObjectArray. A null list becomes a null array.
 */
public static Stream[] deserializeStreamArray(String value) {
	ArrayList<Stream> arrayList = fm.Serializer.deserializeObjectArrayFast(value, new fm.Func<Stream>() { public Stream invoke() { return createStream(); } }, new fm.Action3<Stream, String, String>() { public void invoke(Stream item, String column, String value) { deserializeStreamCallback(item, column, value); } });
	return arrayList == null ? null : arrayList.toArray(new Stream[0]);
}

/**
 * Unlike the other callbacks, this one calls equals on column directly, so column must be
 * non-null. An unknown enum name in any enum column throws and aborts the whole Stream parse.
 */
static void deserializeStreamCallback(Stream item, String column, String value) {
	if (column.equals("type")) {
		item.setType(deserializeStreamType(value));
	}
	else if (column.equals("protocol")) {
		item.setProtocol(deserializeProtocol(value));
	}
	else if (column.equals("rtpMode")) {
		item.setRtpMode(deserializeRtpMode(value));
	}
	else if (column.equals("offerDtls")) {
		// offerDtls and multiplexRtpRtcp call getValue without a hasValue check, so these columns
		// must hold a real boolean.
		item.setOfferDtls(fm.Serializer.deserializeBoolean(value).getValue());
	}
	else if (column.equals("multiplexRtpRtcp")) {
		item.setMultiplexRtpRtcp(fm.Serializer.deserializeBoolean(value).getValue());
	}
	else if (column.equals("encryptionModes")) {
		// The value must be a bracketed list. Anything else reaches the setter as null through
		// deserializeEncryptionModeArray.
		item.setEncryptionModes(deserializeEncryptionModeArray(value));
	}
	else if (column.equals("formats")) {
		// formats is a nested array of StreamFormat objects, parsed recursively through the fast
		// array path.
		item.setFormats(deserializeStreamFormatArray(value));
	}
	else if (column.equals("maxQueuedPackets")) {
		// The decoded integer is unwrapped directly, like the two boolean columns above.
		item.setMaxQueuedPackets(fm.Serializer.deserializeInteger(value).getValue());
	}
	else if (column.equals("encryptionRole")) {
		item.setEncryptionRole(deserializeEncryptionRole(value));
	}
}

/**
 * Single StreamFormat parse, sharing its callback with the array form below.
 */
public static StreamFormat deserializeStreamFormat(String value) {
	return (StreamFormat)fm.Serializer.deserializeObject(value, new fm.Func<StreamFormat>() { public StreamFormat invoke() { return createStreamFormat(); } }, new fm.Action3<StreamFormat, String, String>() { public void invoke(StreamFormat item, String column, String value) { deserializeStreamFormatCallback(item, column, value); } });
}

/**
 * A null list from deserializeObjectArrayFast becomes a null array.
 */
public static StreamFormat[] deserializeStreamFormatArray(String value) {
	ArrayList<StreamFormat> arrayList = fm.Serializer.deserializeObjectArrayFast(value, new fm.Func<StreamFormat>() { public StreamFormat invoke() { return createStreamFormat(); } }, new fm.Action3<StreamFormat, String, String>() { public void invoke(StreamFormat item, String column, String value) { deserializeStreamFormatCallback(item, column, value); } });
	return arrayList == null ? null : arrayList.toArray(new StreamFormat[0]);
}

/**
 * payloadType and clockRate are unwrapped with getValue directly, while encodingName and
 * encodingParameters are stored as decoded.
 */
static void deserializeStreamFormatCallback(StreamFormat item, String column, String value) {
	if (column != null) {
		if (column == null ? (column == "payloadType") : column.equals("payloadType")) {
			item.setPayloadType(fm.Serializer.deserializeInteger(value).getValue());
		}
		else if (column == null ? (column == "encodingName") : column.equals("encodingName")) {
			item.setEncodingName(fm.Serializer.deserializeString(value));
		}
		else if (column == null ? (column == "clockRate") : column.equals("clockRate")) {
			item.setClockRate(fm.Serializer.deserializeInteger(value).getValue());
		}
		else if (column == null ? (column == "encodingParameters") : column.equals("encodingParameters")) {
			item.setEncodingParameters(fm.Serializer.deserializeString(value));
		}
	}
}

/**
 * Five names map to StreamType, and serializeStreamType writes the same five, so values
 * round-trip.
 */
public static StreamType deserializeStreamType(String value) {
	try {
		String str = fm.Serializer.deserializeString(value);
		if (str.equals("application")) {
			return StreamType.Application;
		}
		else if (str.equals("audio")) {
			return StreamType.Audio;
		}
		else if (str.equals("message")) {
			return StreamType.Message;
		}
		else if (str.equals("text")) {
			return StreamType.Text;
		}
		else if (str.equals("video")) {
			return StreamType.Video;
		}
		else {
			throw new Exception("Unknown stream type.");
		}
	}
	catch(Throwable ex) {
		{
			throw rethrow(ex);
		}
	}
}

/**
 * Array form of StreamType, with the same bracket and comma rules as the other enum arrays.
 */
public static StreamType[] deserializeStreamTypeArray(String value) {
	if (fm.StringExtensions.isNullOrEmpty(value) || value.equals("null") || fm.StringExtensions.getLength(value) < 2 || value.charAt(0) != '[' || value.charAt(fm.StringExtensions.getLength(value) - 1) != ']') {
		return null;
	}
	String[] valueParts = fm.StringExtensions.split(fm.StringExtensions.substring(value, 1, fm.StringExtensions.getLength(value) - 2), new char[]{','});
	StreamType[] arrayResult = new StreamType[ArrayExtensions.getLength(valueParts)];
	for (int i = 0; i < ArrayExtensions.getLength(valueParts); i ++) {
		arrayResult[i] = deserializeStreamType(valueParts[i]);
	}
	return arrayResult;
}

/**
 * The callback only has to put column fragments into the map it is given;
 * fm.Serializer.serializeObject turns that map into the result.
 */
public static String serializeAcceptArgs(AcceptArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<AcceptArgs, HashMap>() { public void invoke(AcceptArgs item, HashMap hashMap) { serializeAcceptArgsCallback(item, hashMap); } });
}

/**
 * offerAnswer is embedded as the text from OfferAnswer.toJson and is omitted when null.
 */
static void serializeAcceptArgsCallback(AcceptArgs item, HashMap hashMap) {
	if (item.getOfferAnswer() != null) {
		// HashMapExtensions.getItem exposes the map for put. Values are already-encoded fragments,
		// not raw objects.
		HashMapExtensions.getItem(hashMap).put("offerAnswer", OfferAnswer.toJson(item.getOfferAnswer()));
	}
}

/**
 * Same pattern as serializeAcceptArgs.
 */
public static String serializeAcceptCompleteArgs(AcceptCompleteArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<AcceptCompleteArgs, HashMap>() { public void invoke(AcceptCompleteArgs item, HashMap hashMap) { serializeAcceptCompleteArgsCallback(item, hashMap); } });
}

static void serializeAcceptCompleteArgsCallback(AcceptCompleteArgs item, HashMap hashMap) {
	if (item.getOfferAnswer() != null) {
		HashMapExtensions.getItem(hashMap).put("offerAnswer", OfferAnswer.toJson(item.getOfferAnswer()));
	}
}

/**
 * Writes the offer/answer and the exception message when each is present.
 */
public static String serializeAcceptFailureArgs(AcceptFailureArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<AcceptFailureArgs, HashMap>() { public void invoke(AcceptFailureArgs item, HashMap hashMap) { serializeAcceptFailureArgsCallback(item, hashMap); } });
}

/**
 * Writes exceptionMessage from getMessage only, so the exception's type and stack trace are lost.
 * The reader rebuilds a plain Exception from the message.
 */
static void serializeAcceptFailureArgsCallback(AcceptFailureArgs item, HashMap hashMap) {
	if (item.getOfferAnswer() != null) {
		HashMapExtensions.getItem(hashMap).put("offerAnswer", OfferAnswer.toJson(item.getOfferAnswer()));
	}
	if (item.getException() != null) {
		HashMapExtensions.getItem(hashMap).put("exceptionMessage", fm.Serializer.serializeString(item.getException().getMessage()));
	}
}

/**
 * Writes only the nested offer/answer.
 */
public static String serializeAcceptSuccessArgs(AcceptSuccessArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<AcceptSuccessArgs, HashMap>() { public void invoke(AcceptSuccessArgs item, HashMap hashMap) { serializeAcceptSuccessArgsCallback(item, hashMap); } });
}

static void serializeAcceptSuccessArgsCallback(AcceptSuccessArgs item, HashMap hashMap) {
	if (item.getOfferAnswer() != null) {
		HashMapExtensions.getItem(hashMap).put("offerAnswer", OfferAnswer.toJson(item.getOfferAnswer()));
	}
}

/**
 * Single Candidate write through serializeCandidateCallback.
 */
public static String serializeCandidate(Candidate item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<Candidate, HashMap>() { public void invoke(Candidate item, HashMap hashMap) { serializeCandidateCallback(item, hashMap); } });
}

/**
 * Writes each candidate through serializeObjectArray with the same callback as serializeCandidate.
 */
public static String serializeCandidateArray(Candidate[] items) {
	return fm.Serializer.serializeObjectArray(items, new fm.Func3<Candidate, HashMap>() { public void invoke(Candidate item, HashMap hashMap) { serializeCandidateCallback(item, hashMap); } });
}

/**
 * sdpMediaIndex is always written. sdpCandidateAttribute is skipped when null and otherwise gets
 * the same "a=" prefix rule as on reading.
 */
static void serializeCandidateCallback(Candidate item, HashMap hashMap) {
	String attr = item.getSdpCandidateAttribute();
	if (attr != null) {
		if (!attr.startsWith("a=")) {
			attr = fm.StringExtensions.concat("a=", attr);
		}
		HashMapExtensions.getItem(hashMap).put("sdpCandidateAttribute", fm.Serializer.serializeString(attr));
	}
	HashMapExtensions.getItem(hashMap).put("sdpMediaIndex", fm.Serializer.serializeInteger(item.getSdpMediaIndex()));
}

/**
 * Writes "early" or "late". Any other value, including null, leaves str null, and that null is
 * passed to fm.Serializer.serializeString.
 */
public static String serializeCandidateMode(CandidateMode value) {
	String str = null;
	if (value == CandidateMode.Early) {
		str = "early";
	}
	else if (value == CandidateMode.Late) {
		str = "late";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Encodes each element with serializeCandidateMode and joins the results with commas inside
 * brackets. For example {Early, Late} gives "[" + encoded early + "," + encoded late + "]", the
 * layout deserializeCandidateModeArray splits apart.
 */
public static String serializeCandidateModeArray(CandidateMode[] value) {
	String[] arrayParts = new String[ArrayExtensions.getLength(value)];
	for (int i = 0; i < ArrayExtensions.getLength(value); i ++) {
		arrayParts[i] = serializeCandidateMode(value[i]);
	}
	return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", arrayParts), "]");
}

/**
 * Writes "private", "public" or "relay". An unmatched value leaves str null.
 */
public static String serializeCandidateType(CandidateType value) {
	String str = null;
	if (value == CandidateType.Private) {
		str = "private";
	}
	else if (value == CandidateType.Public) {
		str = "public";
	}
	else if (value == CandidateType.Relay) {
		str = "relay";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Same bracket-and-join layout as serializeCandidateModeArray.
 */
public static String serializeCandidateTypeArray(CandidateType[] value) {
	String[] arrayParts = new String[ArrayExtensions.getLength(value)];
	for (int i = 0; i < ArrayExtensions.getLength(value); i ++) {
		arrayParts[i] = serializeCandidateType(value[i]);
	}
	return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", arrayParts), "]");
}

/**
 * Close arguments write only the reason.
 */
public static String serializeCloseArgs(CloseArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<CloseArgs, HashMap>() { public void invoke(CloseArgs item, HashMap hashMap) { serializeCloseArgsCallback(item, hashMap); } });
}

/**
 * reason is written only when non-null.
 */
static void serializeCloseArgsCallback(CloseArgs item, HashMap hashMap) {
	if (item.getReason() != null) {
		HashMapExtensions.getItem(hashMap).put("reason", fm.Serializer.serializeString(item.getReason()));
	}
}

/**
 * Writes the reason and the exception message.
 */
public static String serializeCloseCompleteArgs(CloseCompleteArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<CloseCompleteArgs, HashMap>() { public void invoke(CloseCompleteArgs item, HashMap hashMap) { serializeCloseCompleteArgsCallback(item, hashMap); } });
}

/**
 * Both columns are optional. The exception contributes only its message.
 */
static void serializeCloseCompleteArgsCallback(CloseCompleteArgs item, HashMap hashMap) {
	if (item.getReason() != null) {
		HashMapExtensions.getItem(hashMap).put("reason", fm.Serializer.serializeString(item.getReason()));
	}
	if (item.getException() != null) {
		HashMapExtensions.getItem(hashMap).put("exceptionMessage", fm.Serializer.serializeString(item.getException().getMessage()));
	}
}

/**
 * CreateArgs contributes no columns.
 */
public static String serializeCreateArgs(CreateArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<CreateArgs, HashMap>() { public void invoke(CreateArgs item, HashMap hashMap) { serializeCreateArgsCallback(item, hashMap); } });
}

static void serializeCreateArgsCallback(CreateArgs item, HashMap hashMap) {
}

/**
 * CreateCompleteArgs contributes no columns either.
 */
public static String serializeCreateCompleteArgs(CreateCompleteArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<CreateCompleteArgs, HashMap>() { public void invoke(CreateCompleteArgs item, HashMap hashMap) { serializeCreateCompleteArgsCallback(item, hashMap); } });
}

static void serializeCreateCompleteArgsCallback(CreateCompleteArgs item, HashMap hashMap) {
}

/**
 * Writes only the exception message, when there is one.
 */
public static String serializeCreateFailureArgs(CreateFailureArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<CreateFailureArgs, HashMap>() { public void invoke(CreateFailureArgs item, HashMap hashMap) { serializeCreateFailureArgsCallback(item, hashMap); } });
}

static void serializeCreateFailureArgsCallback(CreateFailureArgs item, HashMap hashMap) {
	if (item.getException() != null) {
		HashMapExtensions.getItem(hashMap).put("exceptionMessage", fm.Serializer.serializeString(item.getException().getMessage()));
	}
}

/**
 * Writes only the nested offer/answer, when present.
 */
public static String serializeCreateSuccessArgs(CreateSuccessArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<CreateSuccessArgs, HashMap>() { public void invoke(CreateSuccessArgs item, HashMap hashMap) { serializeCreateSuccessArgsCallback(item, hashMap); } });
}

static void serializeCreateSuccessArgsCallback(CreateSuccessArgs item, HashMap hashMap) {
	if (item.getOfferAnswer() != null) {
		HashMapExtensions.getItem(hashMap).put("offerAnswer", OfferAnswer.toJson(item.getOfferAnswer()));
	}
}

/**
 * EncryptionMode.Default is written as "aes128Strong", the name deserializeEncryptionMode maps
 * back to Default. The Null constant is written as the text "null". An unmatched value leaves str
 * null.
 */
public static String serializeEncryptionMode(EncryptionMode value) {
	String str = null;
	if (value == EncryptionMode.Null) {
		str = "null";
	}
	else if (value == EncryptionMode.Default) {
		str = "aes128Strong";
	}
	else if (value == EncryptionMode.Aes128Weak) {
		str = "aes128Weak";
	}
	else if (value == EncryptionMode.NullStrong) {
		str = "nullStrong";
	}
	else if (value == EncryptionMode.NullWeak) {
		str = "nullWeak";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Joins encoded modes inside brackets. This is the form serializeStreamCallback embeds under
 * encryptionModes.
 */
public static String serializeEncryptionModeArray(EncryptionMode[] value) {
	String[] arrayParts = new String[ArrayExtensions.getLength(value)];
	for (int i = 0; i < ArrayExtensions.getLength(value); i ++) {
		arrayParts[i] = serializeEncryptionMode(value[i]);
	}
	return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", arrayParts), "]");
}

/**
 * EncryptionRole.Default is written as "actpass". An unmatched value leaves str null.
 */
public static String serializeEncryptionRole(EncryptionRole value) {
	String str = null;
	if (value == EncryptionRole.Active) {
		str = "active";
	}
	else if (value == EncryptionRole.Passive) {
		str = "passive";
	}
	else if (value == EncryptionRole.Default) {
		str = "actpass";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Same bracket-and-join layout as the other enum arrays.
 */
public static String serializeEncryptionRoleArray(EncryptionRole[] value) {
	String[] arrayParts = new String[ArrayExtensions.getLength(value)];
	for (int i = 0; i < ArrayExtensions.getLength(value); i ++) {
		arrayParts[i] = serializeEncryptionRole(value[i]);
	}
	return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", arrayParts), "]");
}

/**
 * Writes the nested candidate, when present.
 */
public static String serializeLinkCandidateArgs(LinkCandidateArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<LinkCandidateArgs, HashMap>() { public void invoke(LinkCandidateArgs item, HashMap hashMap) { serializeLinkCandidateArgsCallback(item, hashMap); } });
}

/**
 * The candidate is embedded as Candidate.toJson text and omitted when null.
 */
static void serializeLinkCandidateArgsCallback(LinkCandidateArgs item, HashMap hashMap) {
	if (item.getCandidate() != null) {
		HashMapExtensions.getItem(hashMap).put("candidate", Candidate.toJson(item.getCandidate()));
	}
}

/**
 * Writes link-down arguments through serializeLinkDownArgsCallback.
 */
public static String serializeLinkDownArgs(LinkDownArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<LinkDownArgs, HashMap>() { public void invoke(LinkDownArgs item, HashMap hashMap) { serializeLinkDownArgsCallback(item, hashMap); } });
}

/**
 * The exception message is optional, while all five flags are always written, each wrapped in
 * NullableBoolean for serializeBoolean.
 */
static void serializeLinkDownArgsCallback(LinkDownArgs item, HashMap hashMap) {
	if (item.getException() != null) {
		HashMapExtensions.getItem(hashMap).put("exceptionMessage", fm.Serializer.serializeString(item.getException().getMessage()));
	}
	HashMapExtensions.getItem(hashMap).put("timedOut", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getTimedOut())));
	HashMapExtensions.getItem(hashMap).put("isSwitchingRoles", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getIsSwitchingRoles())));
	HashMapExtensions.getItem(hashMap).put("deadStreamDetected", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getDeadStreamDetected())));
	HashMapExtensions.getItem(hashMap).put("relayFailureDetected", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getRelayFailureDetected())));
	HashMapExtensions.getItem(hashMap).put("newOfferReceived", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getNewOfferReceived())));
}

/**
 * Writes the single initiator flag.
 */
public static String serializeLinkInitArgs(LinkInitArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<LinkInitArgs, HashMap>() { public void invoke(LinkInitArgs item, HashMap hashMap) { serializeLinkInitArgsCallback(item, hashMap); } });
}

/**
 * initiator is always written, so the reader's hasValue check passes for text produced here.
 */
static void serializeLinkInitArgsCallback(LinkInitArgs item, HashMap hashMap) {
	HashMapExtensions.getItem(hashMap).put("initiator", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getInitiator())));
}

/**
 * Writes the nested offer/answer, when present.
 */
public static String serializeLinkOfferAnswerArgs(LinkOfferAnswerArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<LinkOfferAnswerArgs, HashMap>() { public void invoke(LinkOfferAnswerArgs item, HashMap hashMap) { serializeLinkOfferAnswerArgsCallback(item, hashMap); } });
}

static void serializeLinkOfferAnswerArgsCallback(LinkOfferAnswerArgs item, HashMap hashMap) {
	if (item.getOfferAnswer() != null) {
		HashMapExtensions.getItem(hashMap).put("offerAnswer", OfferAnswer.toJson(item.getOfferAnswer()));
	}
}

/**
 * LinkUpArgs contributes no columns.
 */
public static String serializeLinkUpArgs(LinkUpArgs item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<LinkUpArgs, HashMap>() { public void invoke(LinkUpArgs item, HashMap hashMap) { serializeLinkUpArgsCallback(item, hashMap); } });
}

static void serializeLinkUpArgsCallback(LinkUpArgs item, HashMap hashMap) {
}

/**
 * Writes sdpMessage, tieBreaker and isOffer.
 */
public static String serializeOfferAnswer(OfferAnswer item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<OfferAnswer, HashMap>() { public void invoke(OfferAnswer item, HashMap hashMap) { serializeOfferAnswerCallback(item, hashMap); } });
}

/**
 * sdpMessage and tieBreaker are omitted when null, while isOffer is always written. On reading, an
 * absent isOffer falls back to false.
 */
static void serializeOfferAnswerCallback(OfferAnswer item, HashMap hashMap) {
	if (item.getSdpMessage() != null) {
		HashMapExtensions.getItem(hashMap).put("sdpMessage", fm.Serializer.serializeString(item.getSdpMessage()));
	}
	if (item.getTieBreaker() != null) {
		HashMapExtensions.getItem(hashMap).put("tieBreaker", fm.Serializer.serializeString(item.getTieBreaker()));
	}
	HashMapExtensions.getItem(hashMap).put("isOffer", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getIsOffer())));
}

/**
 * Writes "rtp" or "sctp". An unmatched value leaves str null.
 */
public static String serializeProtocol(StreamProtocol value) {
	String str = null;
	if (value == StreamProtocol.Rtp) {
		str = "rtp";
	}
	else if (value == StreamProtocol.Sctp) {
		str = "sctp";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Instances hold no state; all conversion is done by the static methods.
 */
public Serializer() {
}

/**
 * Writes "basic" or "extended". An unmatched value leaves str null.
 */
public static String serializeRtpMode(RtpMode value) {
	String str = null;
	if (value == RtpMode.Basic) {
		str = "basic";
	}
	else if (value == RtpMode.Extended) {
		str = "extended";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Single Stream write. Nested arrays are embedded by the callback.
 */
public static String serializeStream(Stream item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<Stream, HashMap>() { public void invoke(Stream item, HashMap hashMap) { serializeStreamCallback(item, hashMap); } });
}

/**
 * Streams are written through serializeObjectArrayFast, the counterpart of the fast reader in
 * deserializeStreamArray.
 */
public static String serializeStreamArray(Stream[] items) {
	return fm.Serializer.serializeObjectArrayFast(items, new fm.Func3<Stream, HashMap>() { public void invoke(Stream item, HashMap hashMap) { serializeStreamCallback(item, hashMap); } });
}

/**
 * Every column except encryptionModes and formats is always written; those two are omitted when
 * null. Enum columns go through the enum writers, which pass a null string on for unmatched
 * values.
 */
static void serializeStreamCallback(Stream item, HashMap hashMap) {
	HashMapExtensions.getItem(hashMap).put("type", serializeStreamType(item.getType()));
	HashMapExtensions.getItem(hashMap).put("protocol", serializeProtocol(item.getProtocol()));
	HashMapExtensions.getItem(hashMap).put("rtpMode", serializeRtpMode(item.getRtpMode()));
	HashMapExtensions.getItem(hashMap).put("offerDtls", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getOfferDtls())));
	HashMapExtensions.getItem(hashMap).put("multiplexRtpRtcp", fm.Serializer.serializeBoolean(new fm.NullableBoolean(item.getMultiplexRtpRtcp())));
	if (item.getEncryptionModes() != null) {
		HashMapExtensions.getItem(hashMap).put("encryptionModes", serializeEncryptionModeArray(item.getEncryptionModes()));
	}
	if (item.getFormats() != null) {
		HashMapExtensions.getItem(hashMap).put("formats", serializeStreamFormatArray(item.getFormats()));
	}
	// maxQueuedPackets is wrapped in NullableInteger for serializeInteger and read back with
	// getValue in deserializeStreamCallback.
	HashMapExtensions.getItem(hashMap).put("maxQueuedPackets", fm.Serializer.serializeInteger(new fm.NullableInteger(item.getMaxQueuedPackets())));
	HashMapExtensions.getItem(hashMap).put("encryptionRole", serializeEncryptionRole(item.getEncryptionRole()));
}

/**
 * Single StreamFormat write.
 */
public static String serializeStreamFormat(StreamFormat item) {
	return fm.Serializer.serializeObject(item, new fm.Func3<StreamFormat, HashMap>() { public void invoke(StreamFormat item, HashMap hashMap) { serializeStreamFormatCallback(item, hashMap); } });
}

/**
 * Used by serializeStreamCallback for the formats column.
 */
public static String serializeStreamFormatArray(StreamFormat[] items) {
	return fm.Serializer.serializeObjectArrayFast(items, new fm.Func3<StreamFormat, HashMap>() { public void invoke(StreamFormat item, HashMap hashMap) { serializeStreamFormatCallback(item, hashMap); } });
}

/**
 * payloadType and clockRate are always written, while encodingName and encodingParameters are
 * written only when non-null.
 */
static void serializeStreamFormatCallback(StreamFormat item, HashMap hashMap) {
	HashMapExtensions.getItem(hashMap).put("payloadType", fm.Serializer.serializeInteger(new fm.NullableInteger(item.getPayloadType())));
	if (item.getEncodingName() != null) {
		HashMapExtensions.getItem(hashMap).put("encodingName", fm.Serializer.serializeString(item.getEncodingName()));
	}
	HashMapExtensions.getItem(hashMap).put("clockRate", fm.Serializer.serializeInteger(new fm.NullableInteger(item.getClockRate())));
	if (item.getEncodingParameters() != null) {
		HashMapExtensions.getItem(hashMap).put("encodingParameters", fm.Serializer.serializeString(item.getEncodingParameters()));
	}
}

/**
 * Writes one of five names. An unmatched value, including null, leaves str null.
 */
public static String serializeStreamType(StreamType value) {
	String str = null;
	if (value == StreamType.Audio) {
		str = "audio";
	}
	else if (value == StreamType.Video) {
		str = "video";
	}
	else if (value == StreamType.Text) {
		str = "text";
	}
	else if (value == StreamType.Application) {
		str = "application";
	}
	else if (value == StreamType.Message) {
		str = "message";
	}
	return fm.Serializer.serializeString(str);
}

/**
 * Same bracket-and-join layout, with each element from serializeStreamType.
 */
public static String serializeStreamTypeArray(StreamType[] value) {
	String[] arrayParts = new String[ArrayExtensions.getLength(value)];
	for (int i = 0; i < ArrayExtensions.getLength(value); i ++) {
		arrayParts[i] = serializeStreamType(value[i]);
	}
	return fm.StringExtensions.concat("[", fm.StringExtensions.join(",", arrayParts), "]");
}

/**
 * Throws any Throwable unchecked. The cast to T is erased at run time, so x leaves unchanged, and
 * for "throw rethrow(ex)" the compiler infers T as RuntimeException, so callers need no throws
 * clause. The RuntimeException return value is never produced; it only lets callers write "throw"
 * in front so the compiler sees the branch end.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
    throw (T)x;
}

}
