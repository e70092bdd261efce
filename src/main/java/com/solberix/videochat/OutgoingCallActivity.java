/*
 * Call setup runs as a chain of callbacks. onCreate fills the UI and asks for local media, and
 * success calls join, which builds the conference, connects the WebSync client and joins the
 * channel. Every failure goes to fail. Cancel, link down, fail and onDestroy all end in endCall.
 * join and endCall lock the activity, and the volatile ended flag lets an earlier end stop a later
 * join and keeps teardown from running twice.
 */
package com.solberix.videochat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveren.chat.R;
import com.solberix.jsonphp.Config;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.Buddy;
import com.solberix.utils.SuperActivity;
import com.squareup.picasso.Picasso;

import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Conference;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.Stream;
import fm.icelink.VirtualAdapter;
import fm.icelink.webrtc.AndroidAudioCaptureProvider;
import fm.icelink.webrtc.AndroidAudioRenderProvider;
import fm.icelink.webrtc.AudioRenderProvider;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.CreateAudioRenderProviderArgs;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.GetMediaArgs;
import fm.icelink.webrtc.GetMediaFailureArgs;
import fm.icelink.webrtc.GetMediaSuccessArgs;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.UserMedia;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoStream;
import fm.icelink.websync.ClientExtensions;
import fm.icelink.websync.JoinConferenceArgs;
import fm.icelink.websync.JoinConferenceFailureArgs;
import fm.icelink.websync.LeaveConferenceArgs;
import fm.websync.Client;
import fm.websync.ConnectArgs;
import fm.websync.ConnectFailureArgs;
import fm.websync.ConnectRetryMode;

/**
 * The screen of a call the user places: it shows the callee and the call's state, joins the
 * conference named ROOM_NAME on the WebSync server the chat server's config names, and carries
 * the call's audio (and video, unless the call is audio only) with the fm SDK. Cancel or end,
 * the other side leaving, or a failure end the call, leave the conference and close the screen.
 */
public class OutgoingCallActivity extends SuperActivity {

	/**
	 * The network the call's links run on: null for the device's own; tests put the call on the
	 * in-process network at 127.0.0.1.
	 */
	static VirtualAdapter[] virtualAdapters;

	TextView callingText;
	Button cancelButton;
	/**
	 * The room name with a leading slash, so ROOM_NAME abc gives "/abc". join and leave use the
	 * same channel.
	 */
	String conferenceChannel;
	LocalMediaStream media;
	Conference conference;
	Client client;
	/**
	 * Volatile because fail reads it on the UI thread without taking the lock.
	 */
	private volatile boolean ended;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outgoing_call);
		callingText = (TextView) findViewById(R.id.textViewCallingText);
		cancelButton = (Button) findViewById(R.id.buttonCancelCall);
		final boolean audioOnly = getIntent().getBooleanExtra("AUDIO_ONLY_CALL", false);
		final ImageView picture = (ImageView) findViewById(R.id.imageViewOutgoingProfilePicture);
		// CALLER_ID must be a numeric string, or Long.valueOf throws. An unknown buddy leaves the
		// name and picture unset.
		Buddy buddy = Buddy.getBuddyDetails(Long.valueOf(getIntent().getStringExtra("CALLER_ID")));
		if (buddy != null) {
			((TextView) findViewById(R.id.textViewOutgoingCallerName)).setText(buddy.name);
			if (buddy.avatarURL != null && !buddy.avatarURL.isEmpty()) {
				Picasso.with(this).load(buddy.avatarURL).into(picture);
			}
		}
		callingText.setText(audioOnly ? R.string.call_calling_audio : R.string.call_calling_video);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall();
			}
		});

		conferenceChannel = "/" + getIntent().getStringExtra("ROOM_NAME");
		Config config = JsonPhp.getInstance().getConfig();
		// A missing config or WebSync URL ends the call before any media is requested.
		final String webSyncUrl = config == null ? null : config.getWEBSYNCURL();
		if (webSyncUrl == null) {
			fail();
			return;
		}
		GetMediaArgs mediaArgs = new GetMediaArgs(true, !audioOnly);
		try {
			mediaArgs.setAudioCaptureProvider(new AndroidAudioCaptureProvider(this));
		} catch (Exception e) {
			// no permission to record audio
			fail();
			return;
		}
		mediaArgs.setCreateAudioRenderProvider(new SingleFunction<CreateAudioRenderProviderArgs, AudioRenderProvider>() {
			public AudioRenderProvider invoke(CreateAudioRenderProviderArgs e) {
				return new AndroidAudioRenderProvider();
			}
		});
		if (!audioOnly) {
			// The codec is registered before getMedia runs, and only when the call includes video.
			VideoStream.registerJpegCodec();
			mediaArgs.setVideoCaptureProvider(new CameraVideoCaptureProvider());
			// the callee's picture gives way to their video
			mediaArgs.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>() {
				public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) {
					return new ImageViewVideoRenderProvider(picture);
				}
			});
		}
		mediaArgs.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() {
			public void invoke(GetMediaSuccessArgs e) {
				// join runs from the SDK's callback, possibly after the user has already
				// cancelled.
				join(webSyncUrl, e.getLocalStream(), audioOnly);
			}
		});
		mediaArgs.setOnFailure(new SingleAction<GetMediaFailureArgs>() {
			public void invoke(GetMediaFailureArgs e) {
				fail();
			}
		});
		// getMedia answers through onSuccess or onFailure. Until then the screen stays in the
		// calling state.
		UserMedia.getMedia(mediaArgs);
	}

	/**
	 * Joins the conference with the local media; the peer already there links to this side.
	 */
	synchronized void join(String webSyncUrl, LocalMediaStream localMedia, boolean audioOnly) {
		// The media is stored before the check. If the call has already ended, the media just
		// obtained is stopped and nothing is joined.
		media = localMedia;
		if (ended) {
			media.stop();
			return;
		}
		// Audio-only calls carry one stream. Other calls carry an audio stream and a video stream
		// over the same local media.
		conference = new Conference(audioOnly ? new Stream[] { new AudioStream(media) } : new Stream[] { new AudioStream(media), new VideoStream(media) });
		conference.setVirtualAdapters(virtualAdapters);
		conference.addOnLinkUp(new SingleAction<LinkUpArgs>() {
			public void invoke(LinkUpArgs e) {
				// The text changes are posted to the UI thread, since the link event may arrive on
				// another thread.
				runOnUiThread(new Runnable() {
					public void run() {
						callingText.setText(R.string.call_connected);
						cancelButton.setText(R.string.call_end);
					}
				});
			}
		});
		// the other side left, or the link to it failed
		conference.addOnLinkDown(new SingleAction<LinkDownArgs>() {
			public void invoke(LinkDownArgs e) {
				endCall();
			}
		});

		// The conference and the client are both set inside this locked method, so endCall, which
		// is also locked, never sees a conference without its client.
		client = new Client(webSyncUrl);
		ConnectArgs connectArgs = new ConnectArgs();
		// There are no retries: a failed connection fails the call at once.
		connectArgs.setRetryMode(ConnectRetryMode.None);
		connectArgs.setOnFailure(new SingleAction<ConnectFailureArgs>() {
			public void invoke(ConnectFailureArgs e) {
				fail();
			}
		});
		client.connect(connectArgs);
		JoinConferenceArgs joinArgs = new JoinConferenceArgs(conferenceChannel, conference);
		joinArgs.setOnFailure(new SingleAction<JoinConferenceFailureArgs>() {
			public void invoke(JoinConferenceFailureArgs e) {
				fail();
			}
		});
		// The join follows connect directly, without waiting for its result. Both failure paths
		// lead to fail.
		ClientExtensions.joinConference(client, joinArgs);
	}

	/**
	 * Shows that the call could not be placed, then ends it.
	 */
	void fail() {
		runOnUiThread(new Runnable() {
			public void run() {
				// If the call has already ended, for example after a cancel, no failure is shown
				// and endCall returns at once.
				if (!ended) {
					callingText.setText(R.string.call_failed);
					Toast.makeText(getApplicationContext(), R.string.call_failed, Toast.LENGTH_LONG).show();
				}
				endCall();
			}
		});
	}

	/**
	 * Leaves the conference, which takes down the link to the other side, stops the local media
	 * and closes the screen; only the first call does anything.
	 */
	synchronized void endCall() {
		if (ended) {
			return;
		}
		// Set first, so every later call, and any join still to come, returns early.
		ended = true;
		// A null conference means join never ran, so there is nothing to leave or stop.
		if (conference != null) {
			LeaveConferenceArgs leaveArgs = new LeaveConferenceArgs(conferenceChannel);
			leaveArgs.setOnComplete(new SingleAction<Object>() {
				public void invoke(Object e) {
					// The links and the client are closed only after the leave completes, so the
					// leave is sent before the client disconnects.
					conference.unlinkAll();
					client.disconnect();
				}
			});
			ClientExtensions.leaveConference(client, leaveArgs);
			// The local media stops at once, without waiting for the leave.
			media.stop();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// finish runs on the UI thread, while endCall can be reached from SDK threads.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Ends the call when the screen closes some other way. After a cancel it does nothing
		// more.
		endCall();
		super.onDestroy();
	}
}
