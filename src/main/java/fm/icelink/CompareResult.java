/*
 * A three-way comparison result: less than, equal to, or greater than.
 */
package fm.icelink;

/**
 * The outcome of comparing two values.
 */
enum CompareResult
{
    Negative, Equal, Positive
}
