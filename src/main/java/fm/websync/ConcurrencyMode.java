/*
 * Selects one of two client concurrency behaviours, Low or High.
 */
package fm.websync;

/**
 * Low defers long polls by the advised interval and tracks callbacks per thread; High polls at
 * once and caches request URLs.
 */
public enum ConcurrencyMode
{
	Low,
	High
}
