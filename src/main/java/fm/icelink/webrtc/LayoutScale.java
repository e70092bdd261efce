/*
 * Three modes that differ in whether the aspect ratio is kept and whether edges are cut off.
 */
package fm.icelink.webrtc;

/**
 * How video fills its area: Contain fits the whole frame in (letterboxed), Cover fills the area
 * (cropped), Stretch fills it ignoring the aspect ratio.
 */
public enum LayoutScale {
	Contain,
	Cover,
	Stretch
}
