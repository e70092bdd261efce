package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.Guid;
import fm.SingleAction;

import java.util.ArrayList;

/**
* A local or remote media stream.
*/
public class MediaStream extends Dynamic
{
	private ArrayList __audioTracks;

	private ArrayList __videoTracks;

	/**
	 * Guards both track lists and the ended flag. Every read or change of either list takes this
	 * lock, and the getters hand out array copies so callers can iterate without holding it.
	 */
	private Object _tracksLock;

	/**
	 * Set once, under the tracks lock, by checkForEnd. Nothing in this class ever clears it.
	 */
	private boolean _ended;

	private SingleAction _onEnded;

	/**
	* Indicates that the stream has ended.
	*/
	public void addOnEnded(SingleAction value)
	{
		// Handlers are combined into one delegate value. Raising code copies the field to a local
		// first so a concurrent remove cannot null it between the check and the invoke.
		_onEnded = (SingleAction)Delegate.combine(_onEnded, value);
	}

	/**
	* Indicates that the stream has ended.
	*/
	public void removeOnEnded(SingleAction value)
	{
		_onEnded = (SingleAction)Delegate.remove(_onEnded, value);
	}

	private SingleAction _onAddAudioTrack;

	/**
	* Indicates that an audio track has been added to the stream.
	*/
	public void addOnAddAudioTrack(SingleAction value)
	{
		_onAddAudioTrack = (SingleAction)Delegate.combine(_onAddAudioTrack, value);
	}

	/**
	* Indicates that an audio track has been added to the stream.
	*/
	public void removeOnAddAudioTrack(SingleAction value)
	{
		_onAddAudioTrack = (SingleAction)Delegate.remove(_onAddAudioTrack, value);
	}

	private SingleAction _onRemoveAudioTrack;

	/**
	* Indicates that an audio track has been removed from the stream.
	*/
	public void addOnRemoveAudioTrack(SingleAction value)
	{
		_onRemoveAudioTrack = (SingleAction)Delegate.combine(_onRemoveAudioTrack, value);
	}

	/**
	* Indicates that an audio track has been removed from the stream.
	*/
	public void removeOnRemoveAudioTrack(SingleAction value)
	{
		_onRemoveAudioTrack = (SingleAction)Delegate.remove(_onRemoveAudioTrack, value);
	}

	private SingleAction _onAddVideoTrack;

	/**
	* Indicates that a video track has been added to the stream.
	*/
	public void addOnAddVideoTrack(SingleAction value)
	{
		_onAddVideoTrack = (SingleAction)Delegate.combine(_onAddVideoTrack, value);
	}

	/**
	* Indicates that a video track has been added to the stream.
	*/
	public void removeOnAddVideoTrack(SingleAction value)
	{
		_onAddVideoTrack = (SingleAction)Delegate.remove(_onAddVideoTrack, value);
	}

	private SingleAction _onRemoveVideoTrack;

	/**
	* Indicates that a video track has been removed from the stream.
	*/
	public void addOnRemoveVideoTrack(SingleAction value)
	{
		_onRemoveVideoTrack = (SingleAction)Delegate.combine(_onRemoveVideoTrack, value);
	}

	/**
	* Indicates that a video track has been removed from the stream.
	*/
	public void removeOnRemoveVideoTrack(SingleAction value)
	{
		_onRemoveVideoTrack = (SingleAction)Delegate.remove(_onRemoveVideoTrack, value);
	}

	private DoubleAction _onVideoCaptured;

	/**
	* Indicates that a video frame is ready to be consumed (e.g. save to disk).
	*/
	public void addOnVideoCaptured(DoubleAction value)
	{
		_onVideoCaptured = (DoubleAction)Delegate.combine(_onVideoCaptured, value);
	}

	/**
	* Indicates that a video frame is ready to be consumed (e.g. save to disk).
	*/
	public void removeOnVideoCaptured(DoubleAction value)
	{
		_onVideoCaptured = (DoubleAction)Delegate.remove(_onVideoCaptured, value);
	}

	private DoubleAction _onAudioCaptured;

	/**
	* Indicates that an audio frame is ready to be consumed (e.g. save to disk).
	*/
	public void addOnAudioCaptured(DoubleAction value)
	{
		_onAudioCaptured = (DoubleAction)Delegate.combine(_onAudioCaptured, value);
	}

	/**
	* Indicates that an audio frame is ready to be consumed (e.g. save to disk).
	*/
	public void removeOnAudioCaptured(DoubleAction value)
	{
		_onAudioCaptured = (DoubleAction)Delegate.remove(_onAudioCaptured, value);
	}

	private SingleAction _onAudioMuted;

	/**
	* Indicates that an audio stream has been muted.
	*/
	public void addOnAudioMuted(SingleAction value)
	{
		_onAudioMuted = (SingleAction)Delegate.combine(_onAudioMuted, value);
	}

	/**
	* Indicates that an audio stream has been muted.
	*/
	public void removeOnAudioMuted(SingleAction value)
	{
		_onAudioMuted = (SingleAction)Delegate.remove(_onAudioMuted, value);
	}

	private SingleAction _onAudioUnmuted;

	/**
	* Indicates that an audio stream has been unmuted.
	*/
	public void addOnAudioUnmuted(SingleAction value)
	{
		_onAudioUnmuted = (SingleAction)Delegate.combine(_onAudioUnmuted, value);
	}

	/**
	* Indicates that an audio stream has been unmuted.
	*/
	public void removeOnAudioUnmuted(SingleAction value)
	{
		_onAudioUnmuted = (SingleAction)Delegate.remove(_onAudioUnmuted, value);
	}

	private SingleAction _onVideoMuted;

	/**
	* Indicates that a video stream has been muted.
	*/
	public void addOnVideoMuted(SingleAction value)
	{
		_onVideoMuted = (SingleAction)Delegate.combine(_onVideoMuted, value);
	}

	/**
	* Indicates that a video stream has been muted.
	*/
	public void removeOnVideoMuted(SingleAction value)
	{
		_onVideoMuted = (SingleAction)Delegate.remove(_onVideoMuted, value);
	}

	private SingleAction _onVideoUnmuted;

	/**
	* Indicates that a video stream has been unmuted.
	*/
	public void addOnVideoUnmuted(SingleAction value)
	{
		_onVideoUnmuted = (SingleAction)Delegate.combine(_onVideoUnmuted, value);
	}

	/**
	* Indicates that a video stream has been unmuted.
	*/
	public void removeOnVideoUnmuted(SingleAction value)
	{
		_onVideoUnmuted = (SingleAction)Delegate.remove(_onVideoUnmuted, value);
	}

	private String _label;

	/**
	* Gets the label that references the stream.
	*/
	public String getLabel()
	{
		return _label;
	}

	private void setLabel(String value)
	{
		_label = value;
	}

	public boolean getEnded()
	{
		return _ended;
	}

	private void setEnded(boolean value)
	{
		_ended = value;
	}

	/**
	* If available, gets the audio track associated with the stream.
	*/
	public MediaStreamTrack getAudioTrack()
	{
		synchronized (_tracksLock)
		{
			if (ArrayListExtensions.getCount(__audioTracks) == 0)
			{
				return null;
			}
			// The first track added is the one reported. An empty list yields null rather than an
			// exception.
			return (MediaStreamTrack)ArrayListExtensions.getItem(__audioTracks).get(0);
		}
	}

	/**
	* Gets the audio tracks associated with the stream.
	*/
	public MediaStreamTrack[] getAudioTracks()
	{
		synchronized (_tracksLock)
		{
			// Returns a snapshot, so later adds or removes do not affect an array already handed
			// out.
			return (MediaStreamTrack[])__audioTracks.toArray(new MediaStreamTrack[0]);
		}
	}

	/**
	* Gets a value indicating whether capture is muted on every audio track.
	*/
	private boolean getAudioCaptureIsMuted()
	{
		// With no audio tracks the loop never runs, so an empty stream counts as muted.
		for (MediaStreamTrack track : getAudioTracks())
		{
			if (track.getIsCaptureMuted() == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	* Gets a value indicating whether rendering is muted on every audio track.
	*/
	private boolean getAudioRenderIsMuted()
	{
		for (MediaStreamTrack track : getAudioTracks())
		{
			if (track.getIsRenderMuted() == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	* Gets a value indicating whether all outgoing or incoming audio is muted.
	* If there are multiple tracks, each track must be individually muted.
	*/
	public boolean getAudioIsMuted()
	{
		// Local streams report capture mute and all other streams report render mute. The same
		// split is used by mute, unmute and volume.
		if (this instanceof LocalMediaStream)
		{
			return getAudioCaptureIsMuted();
		}
		else
		{
			return getAudioRenderIsMuted();
		}
	}

	/**
	* Gets the volume of the first audio track on a scale from 0.0 (minimum volume) to 1.0 (maximum volume):
	* the capture volume for local streams, the render volume otherwise. Returns 1.0 if there are no audio tracks.
	*/
	public float getAudioVolume()
	{
		// This default is returned when there is no audio track, so an empty stream reads as full
		// volume.
		float tempVolume = 1.0f;
		if (this instanceof LocalMediaStream)
		{
			MediaStreamTrack[] audioTracks = getAudioTracks();
			if (0 < ArrayExtensions.getLength(audioTracks))
			{
				tempVolume = audioTracks[0].getCaptureVolume();
			}
		}
		else
		{
			MediaStreamTrack[] audioTracks = getAudioTracks();
			if (0 < ArrayExtensions.getLength(audioTracks))
			{
				tempVolume = audioTracks[0].getRenderVolume();
			}
		}
		return tempVolume;
	}

	/**
	* If available, gets the video track associated with the stream.
	*/
	public MediaStreamTrack getVideoTrack()
	{
		synchronized (_tracksLock)
		{
			if (ArrayListExtensions.getCount(__videoTracks) == 0)
			{
				return null;
			}
			return (MediaStreamTrack)ArrayListExtensions.getItem(__videoTracks).get(0);
		}
	}

	/**
	* Gets the video tracks associated with the stream.
	*/
	public MediaStreamTrack[] getVideoTracks()
	{
		synchronized (_tracksLock)
		{
			return (MediaStreamTrack[])__videoTracks.toArray(new MediaStreamTrack[0]);
		}
	}

	/**
	* Gets a value indicating whether capture is muted on every video track.
	*/
	private boolean getVideoCaptureIsMuted()
	{
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (track.getIsCaptureMuted() == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	* Gets a value indicating whether rendering is muted on every video track.
	*/
	private boolean getVideoRenderIsMuted()
	{
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (track.getIsRenderMuted() == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	* Gets a value indicating whether all outgoing or incoming video is muted.
	* If there are multiple tracks, each track must be individually muted.
	*/
	public boolean getVideoIsMuted()
	{
		if (this instanceof LocalMediaStream)
		{
			return getVideoCaptureIsMuted();
		}
		else
		{
			return getVideoRenderIsMuted();
		}
	}

	/**
	* Gets a value indicating whether to disable packet loss concealment. Only applicable to streams that use audio tracks.
	*/
	public boolean getDisablePLC()
	{
		// True if any single audio track disables PLC, even when the others do not. With no tracks
		// the result is false.
		for (MediaStreamTrack track : getAudioTracks())
		{
			if (track.getDisablePLC())
			{
				return true;
			}
		}
		return false;
	}

	/**
	* Gets a value indicating whether to disable picture loss indication. Only applicable to streams that use video tracks.
	*/
	public boolean getDisablePLI()
	{
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (track.getDisablePLI())
			{
				return true;
			}
		}
		return false;
	}

	private SingleAction _onAudioEndedEvent;

	private SingleAction _onVideoEndedEvent;

	private DoubleAction _onAudioFrameCapturedEvent;

	private DoubleAction _onVideoFrameCapturedEvent;

	/**
	* Initializes a new instance of the MediaStream class.
	*/
	public MediaStream()
	{
		__audioTracks = new ArrayList<MediaStreamTrack>();
		__videoTracks = new ArrayList<MediaStreamTrack>();
		_tracksLock = new Object();
		// Every stream gets a fresh GUID label. There is no public setter, so the label never
		// changes after construction.
		setLabel(fm.Guid.newGuid().toString());
		// These handlers are created once and kept in fields so the same instances can be passed
		// to both add and remove on a track. A new instance per call would never match on removal.
		_onAudioEndedEvent = new SingleAction()
		{
			@Override
			public void invoke(Object track)
			{
				MediaStream.this.onAudioEnded((MediaStreamTrack)track);
			}
		};
		_onVideoEndedEvent = new SingleAction()
		{
			@Override
			public void invoke(Object track)
			{
				MediaStream.this.onVideoEnded((MediaStreamTrack)track);
			}
		};
		_onAudioFrameCapturedEvent = new DoubleAction()
		{
			@Override
			public void invoke(Object track, Object args)
			{
				// The track argument is dropped. Subscribers receive the stream itself as the
				// sender.
				MediaStream.this.onAudioFrameCaptured((MediaStreamTrack)track, (AudioFrameCapturedArgs)args);
			}
		};
		_onVideoFrameCapturedEvent = new DoubleAction()
		{
			@Override
			public void invoke(Object track, Object args)
			{
				MediaStream.this.onVideoFrameCaptured((MediaStreamTrack)track, (VideoFrameCapturedArgs)args);
			}
		};
	}

	final void onAudioFrameCaptured(MediaStreamTrack track, AudioFrameCapturedArgs args)
	{
		DoubleAction onAudioCaptured = _onAudioCaptured;
		if (onAudioCaptured != null)
		{
			onAudioCaptured.invoke(this, args);
		}
	}

	final void onVideoFrameCaptured(MediaStreamTrack track, VideoFrameCapturedArgs args)
	{
		DoubleAction onVideoCaptured = _onVideoCaptured;
		if (onVideoCaptured != null)
		{
			onVideoCaptured.invoke(this, args);
		}
	}

	/**
	* Adds an audio track to the stream.
	*/
	public boolean addAudioTrack(MediaStreamTrack track)
	{
		boolean result = false;
		MediaStreamTrackKind kind = track.getKind();
		// A null kind never equals Audio, so a track with no kind is rejected and false is
		// returned.
		if (kind == null ? kind == MediaStreamTrackKind.Audio : kind.equals(MediaStreamTrackKind.Audio))
		{
			MediaStreamTrack addedTrack = track;
			synchronized (_tracksLock)
			{
				// Adding a track that is already present is a no-op returning false, so handlers
				// are never subscribed twice.
				if (__audioTracks.contains(addedTrack))
				{
					return result;
				}
				__audioTracks.add(addedTrack);
				addedTrack.addOnEnded(_onAudioEndedEvent);
				addedTrack.addOnAudioCaptured(_onAudioFrameCapturedEvent);
			}
			// The add event is raised outside the lock so handlers can call back into the stream
			// without deadlocking on it.
			SingleAction onAddAudioTrack = _onAddAudioTrack;
			if (onAddAudioTrack != null)
			{
				onAddAudioTrack.invoke(addedTrack);
			}
			result = true;
		}
		return result;
	}

	/**
	* Removes an audio track from the stream.
	*/
	public boolean removeAudioTrack(MediaStreamTrack track)
	{
		boolean result = false;
		MediaStreamTrackKind kind = track.getKind();
		if (kind == null ? kind == MediaStreamTrackKind.Audio : kind.equals(MediaStreamTrackKind.Audio))
		{
			MediaStreamTrack removedTrack = track;
			synchronized (_tracksLock)
			{
				if (__audioTracks.contains(removedTrack) == false)
				{
					return result;
				}
				// Unsubscribing before removal means a removed track can no longer deliver frames
				// or ended notifications to this stream.
				removedTrack.removeOnAudioCaptured(_onAudioFrameCapturedEvent);
				removedTrack.removeOnEnded(_onAudioEndedEvent);
				__audioTracks.remove(removedTrack);
			}
			SingleAction onRemoveAudioTrack = _onRemoveAudioTrack;
			if (onRemoveAudioTrack != null)
			{
				onRemoveAudioTrack.invoke(removedTrack);
			}
			result = true;
		}
		return result;
	}

	/**
	* Adds a video track to the stream.
	*/
	public boolean addVideoTrack(MediaStreamTrack track)
	{
		boolean result = false;
		MediaStreamTrackKind kind = track.getKind();
		if (kind == null ? kind == MediaStreamTrackKind.Video : kind.equals(MediaStreamTrackKind.Video))
		{
			MediaStreamTrack addedTrack = track;
			synchronized (_tracksLock)
			{
				if (__videoTracks.contains(addedTrack))
				{
					return result;
				}
				__videoTracks.add(addedTrack);
				addedTrack.addOnEnded(_onVideoEndedEvent);
				addedTrack.addOnVideoCaptured(_onVideoFrameCapturedEvent);
			}
			SingleAction onAddVideoTrack = _onAddVideoTrack;
			if (onAddVideoTrack != null)
			{
				onAddVideoTrack.invoke(addedTrack);
			}
			result = true;
		}
		return result;
	}

	/**
	* Removes a video track from the stream.
	*/
	public boolean removeVideoTrack(MediaStreamTrack track)
	{
		boolean result = false;
		MediaStreamTrackKind kind = track.getKind();
		if (kind == null ? kind == MediaStreamTrackKind.Video : kind.equals(MediaStreamTrackKind.Video))
		{
			MediaStreamTrack removedTrack = track;
			synchronized (_tracksLock)
			{
				if (__videoTracks.contains(removedTrack) == false)
				{
					return result;
				}
				removedTrack.removeOnVideoCaptured(_onVideoFrameCapturedEvent);
				removedTrack.removeOnEnded(_onVideoEndedEvent);
				__videoTracks.remove(removedTrack);
			}
			SingleAction onRemoveVideoTrack = _onRemoveVideoTrack;
			if (onRemoveVideoTrack != null)
			{
				onRemoveVideoTrack.invoke(removedTrack);
			}
			result = true;
		}
		return result;
	}

	/**
	* Marks the stream as ended once all of its tracks have ended.
	* Returns true if the stream ended by this call.
	*/
	private boolean checkForEnd()
	{
		// The ended check and the set happen under one lock, so only one caller sees the
		// transition and onEnded fires at most once.
		synchronized (_tracksLock)
		{
			if (getEnded())
			{
				return false;
			}
			// Tracks that ended have already been removed by onAudioEnded/onVideoEnded. The stream
			// therefore ends once every remaining track has ended, including the case where none
			// remain.
			for (Object track : __audioTracks)
			{
				if (((MediaStreamTrack)track).getEnded() == false)
				{
					return false;
				}
			}
			for (Object track : __videoTracks)
			{
				if (((MediaStreamTrack)track).getEnded() == false)
				{
					return false;
				}
			}
			setEnded(true);
		}
		SingleAction onEnded = _onEnded;
		if (onEnded != null)
		{
			onEnded.invoke(this);
		}
		return true;
	}

	final void onAudioEnded(MediaStreamTrack track)
	{
		// checkForEnd runs only when this call actually removed the track. A duplicate ended
		// notification skips the check.
		if (removeAudioTrack(track))
		{
			checkForEnd();
		}
	}

	final void onVideoEnded(MediaStreamTrack track)
	{
		if (removeVideoTrack(track))
		{
			checkForEnd();
		}
	}

	void end()
	{
		// Iterates over snapshots because each ended track may remove itself from the list through
		// the ended handler.
		for (MediaStreamTrack track : getAudioTracks())
		{
			track.end();
		}
		for (MediaStreamTrack track : getVideoTracks())
		{
			track.end();
		}
		// Clearing the handlers after the tracks end stops this stream from re-subscribing them.
		// Any later add or remove passes null to the track.
		_onAudioEndedEvent = null;
		_onVideoEndedEvent = null;
		_onAudioFrameCapturedEvent = null;
		_onVideoFrameCapturedEvent = null;
	}

	/**
	* Mutes any outgoing or rendered audio.
	*/
	public boolean muteAudio()
	{
		boolean result = false;
		if (this instanceof LocalMediaStream)
		{
			result = muteAudioCapture();
		}
		else
		{
			result = muteAudioRender();
		}
		// The muted event is raised only when every track muted successfully.
		if (result)
		{
			SingleAction onAudioMuted = _onAudioMuted;
			if (onAudioMuted != null)
			{
				onAudioMuted.invoke(this);
			}
		}
		return result;
	}

	private boolean muteAudioCapture()
	{
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks())
		{
			// Once a track fails, the short-circuit skips muteCapture on all remaining tracks. The
			// result is true only if every track succeeded, and also when there are no tracks at
			// all.
			if (result && track.muteCapture())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	private boolean muteAudioRender()
	{
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks())
		{
			if (result && track.muteRender())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	* Mutes any outgoing or rendered video.
	*/
	public boolean muteVideo()
	{
		boolean result = false;
		if (this instanceof LocalMediaStream)
		{
			result = muteVideoCapture();
		}
		else
		{
			result = muteVideoRender();
		}
		if (result)
		{
			SingleAction onVideoMuted = _onVideoMuted;
			if (onVideoMuted != null)
			{
				onVideoMuted.invoke(this);
			}
		}
		return result;
	}

	private boolean muteVideoCapture()
	{
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (result && track.muteCapture())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	private boolean muteVideoRender()
	{
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (result && track.muteRender())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	* Toggles the mute state of the stream.
	*/
	public boolean toggleAudioMute()
	{
		// A stream with no tracks reads as muted, so toggling it calls unmute.
		if (getAudioIsMuted())
		{
			return unmuteAudio();
		}
		else
		{
			return muteAudio();
		}
	}

	/**
	* Toggles the mute state of the stream.
	*/
	public boolean toggleVideoMute()
	{
		if (getVideoIsMuted())
		{
			return unmuteVideo();
		}
		else
		{
			return muteVideo();
		}
	}

	/**
	* Unmutes any outgoing or rendered audio.
	*/
	public boolean unmuteAudio()
	{
		boolean result = false;
		if (this instanceof LocalMediaStream)
		{
			result = unmuteAudioCapture();
		}
		else
		{
			result = unmuteAudioRender();
		}
		if (result)
		{
			SingleAction onAudioUnmuted = _onAudioUnmuted;
			if (onAudioUnmuted != null)
			{
				onAudioUnmuted.invoke(this);
			}
		}
		return result;
	}

	private boolean unmuteAudioCapture()
	{
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks())
		{
			if (result && track.unmuteCapture())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	private boolean unmuteAudioRender()
	{
		boolean result = true;
		for (MediaStreamTrack track : getAudioTracks())
		{
			if (result && track.unmuteRender())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	* Unmutes any outgoing or rendered video.
	*/
	public boolean unmuteVideo()
	{
		boolean result = false;
		if (this instanceof LocalMediaStream)
		{
			result = unmuteVideoCapture();
		}
		else
		{
			result = unmuteVideoRender();
		}
		if (result)
		{
			SingleAction onVideoUnmuted = _onVideoUnmuted;
			if (onVideoUnmuted != null)
			{
				onVideoUnmuted.invoke(this);
			}
		}
		return result;
	}

	private boolean unmuteVideoCapture()
	{
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (result && track.unmuteCapture())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	private boolean unmuteVideoRender()
	{
		boolean result = true;
		for (MediaStreamTrack track : getVideoTracks())
		{
			if (result && track.unmuteRender())
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Sets the volume on a scale from 0.0 (minimum volume) to 1.0 (maximum volume): the capture volume
	 * for local streams, the render volume otherwise. If there are multiple tracks, each track volume is adjusted.
	 */
	public void setAudioVolume(float value)
	{
		// The same value is applied to every track. No range check is made on it here.
		if (this instanceof LocalMediaStream)
		{
			for (MediaStreamTrack track : getAudioTracks())
			{
				track.setCaptureVolume(value);
			}
		}
		else
		{
			for (MediaStreamTrack track : getAudioTracks())
			{
				track.setRenderVolume(value);
			}
		}
	}

	/**
	 * Sets whether to disable packet loss concealment on every audio track.
	 */
	public void setDisablePLC(boolean value)
	{
		for (MediaStreamTrack track : getAudioTracks())
		{
			track.setDisablePLC(value);
		}
	}

	/**
	 * Sets whether to disable picture loss indication on every video track.
	 */
	public void setDisablePLI(boolean value)
	{
		for (MediaStreamTrack track : getVideoTracks())
		{
			track.setDisablePLI(value);
		}
	}

	/**
	 * Passes audio data to each audio track of the stream for rendering.
	 */
	public void renderAudio(AudioBuffer buffer)
	{
		for (MediaStreamTrack track : getAudioTracks())
		{
			track.renderAudio(buffer);
		}
	}

	/**
	 * Passes video data to each video track of the stream for rendering.
	 */
	public void renderVideo(VideoBuffer buffer)
	{
		for (MediaStreamTrack track : getVideoTracks())
		{
			track.renderVideo(buffer);
		}
	}
}
