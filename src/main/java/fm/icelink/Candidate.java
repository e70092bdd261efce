package fm.icelink;

import fm.NullableInteger;

/**
 * Represents an ICE candidate.
 */
// CLOVER:OFF
public class Candidate
{
    /**
     * Initializes a candidate from JSON.
     * @param json The JSON that represents the candidate.
     * @returns The candidate represented in the JSON.
     */
    public static Candidate fromJson(String json)
    {
        return Serializer.deserializeCandidate(json);
    }

    /**
     * Initializes multiple candidates from JSON.
     * @param json The JSON that represents the candidates.
     * @returns The candidates represented in the JSON.
     */
    public static Candidate[] fromJsonMultiple(String json)
    {
        return Serializer.deserializeCandidateArray(json);
    }

    /**
     * The candidate as an SDP media attribute.
     */
    public String getSdpCandidateAttribute()
    {
        return sdpCandidateAttribute;
    }
    private String sdpCandidateAttribute;

    /**
     * The index of the SDP media.
     */
    public NullableInteger getSdpMediaIndex()
    {
        return sdpMediaIndex;
    }
    /**
     * Defaults to an empty NullableInteger rather than null, though the setter can still store
     * null.
     */
    private NullableInteger sdpMediaIndex = new NullableInteger();

    /**
     * The type of the candidate.
     */
    public CandidateType getType()
    {
        // The type is derived from the attribute text each call, not stored, so it always follows
        // the current attribute.
        String s = getSdpCandidateAttribute();
        if (s != null)
        {
            // Checks run in this order, so a line containing both "typ host" and another type is
            // reported as Private.
            if (fm.StringExtensions.indexOf(s, "typ host") >= 0) return CandidateType.Private;
            else if (fm.StringExtensions.indexOf(s, "typ srflx") >= 0 || fm.StringExtensions.indexOf(s, "typ prflx") >= 0) return CandidateType.Public;
            else if (fm.StringExtensions.indexOf(s, "typ relay") >= 0) return CandidateType.Relay;
        }
        // A missing attribute or one with no recognized type defaults to Private.
        return CandidateType.Private;
    }

    /**
     * Initializes a candidate mode from JSON.
     * @param json The JSON that represents the candidate mode.
     * @returns The candidate mode represented in the JSON.
     */
    public static CandidateMode modeFromJson(String json)
    {
        return Serializer.deserializeCandidateMode(json);
    }

    /**
     * Initializes multiple candidate modes from JSON.
     * @param json The JSON that represents the candidate modes.
     * @returns The candidate modes represented in the JSON.
     */
    public static CandidateMode[] modesFromJsonMultiple(String json)
    {
        return Serializer.deserializeCandidateModeArray(json);
    }

    /**
     * Serializes multiple candidate modes into JSON.
     * @param candidateModes The candidate modes to serialize.
     * @returns The JSON that represents the specified candidate modes.
     */
    public static String modesToJsonMultiple(CandidateMode[] candidateModes)
    {
        return Serializer.serializeCandidateModeArray(candidateModes);
    }

    /**
     * Serializes a candidate mode into JSON.
     * @param candidateMode The candidate mode to serialize.
     * @returns The JSON that represents the specified candidate mode.
     */
    public static String modeToJson(CandidateMode candidateMode)
    {
        return Serializer.serializeCandidateMode(candidateMode);
    }

    /**
     * The candidate as an SDP media attribute.
     * @param value The candidate as an SDP media attribute.
     */
    public void setSdpCandidateAttribute(String value)
    {
        // The stored attribute always carries the "a=" prefix, so "candidate:1 ..." and
        // "a=candidate:1 ..." store the same value; a null value throws NullPointerException.
        sdpCandidateAttribute = value.startsWith("a=")?value:fm.StringExtensions.concat("a=", value);
    }

    /**
     * The index of the SDP media.
     * @param value The index of the SDP media.
     */
    public void setSdpMediaIndex(NullableInteger value)
    {
        sdpMediaIndex = value;
    }

    /**
     * Serializes this candidate into JSON.
     * @returns The JSON that represents this candidate.
     */
    public String toJson()
    {
        return toJson(this);
    }

    /**
     * Serializes a candidate into JSON.
     * @param candidate The candidate to serialize.
     * @returns The JSON that represents the specified candidate.
     */
    public static String toJson(Candidate candidate)
    {
        return Serializer.serializeCandidate(candidate);
    }

    /**
     * Serializes multiple candidates into JSON.
     * @param candidates The candidates to serialize.
     * @returns The JSON that represents the specified candidates.
     */
    public static String toJsonMultiple(Candidate[] candidates)
    {
        return Serializer.serializeCandidateArray(candidates);
    }

    /**
     * Initializes a candidate type from JSON.
     * @param json The JSON that represents the candidate type.
     * @returns The candidate type represented in the JSON.
     */
    public static CandidateType typeFromJson(String json)
    {
        return Serializer.deserializeCandidateType(json);
    }

    /**
     * Initializes multiple candidate types from JSON.
     * @param json The JSON that represents the candidate types.
     * @returns The candidate types represented in the JSON.
     */
    public static CandidateType[] typesFromJsonMultiple(String json)
    {
        return Serializer.deserializeCandidateTypeArray(json);
    }

    /**
     * Serializes multiple candidate types into JSON.
     * @param candidateTypes The candidate types to serialize.
     * @returns The JSON that represents the specified candidate types.
     */
    public static String typesToJsonMultiple(CandidateType[] candidateTypes)
    {
        return Serializer.serializeCandidateTypeArray(candidateTypes);
    }

    /**
     * Serializes a candidate type into JSON.
     * @param candidateType The candidate type to serialize.
     * @returns The JSON that represents the specified candidate type.
     */
    public static String typeToJson(CandidateType candidateType)
    {
        return Serializer.serializeCandidateType(candidateType);
    }

}
