/*
 * STUNMessage indexes values() by the two class bits, so this order must stay.
 */
package fm.icelink;

/**
 * The class of a STUN message (RFC 5389 6): the bits C1C0 are 00, 01, 10 and 11 in this order.
 */
enum STUNMessageType
{
    Request, Indication, SuccessResponse, ErrorResponse
}
