/*
 * Implements many single-method callback interfaces in one class, choosing behaviour by the kind
 * code set at construction and acting on one captured payload object. Methods that switch on kind
 * cast payload to a different type per case, so each kind must be paired with the payload type its
 * case expects or the cast throws ClassCastException. Methods without a switch always treat
 * payload as one type. The general constructor takes both values, while the others fix kind to 26,
 * 7, 8 or 9 and keep only one argument as payload. Most branches cast, null-check with getClass()
 * and forward the call to an object reached through payload.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;

import expo.modules.kotlin.jni.JNIFunctionBody;
import expo.modules.kotlin.jni.JNINoArgsFunctionBody;

import java.io.IOException;
import java.util.Objects;

import kotlin.Unit;

public final class DispatchingHandler
	implements ObjectCallback, JNINoArgsFunctionBody, ActivityResultHandler, FinishCheck, ViewCondition, TrackEntryFactory, TimeMapper, ListenerEvent, ProgressListener, UriPredicate, SampleWriter, JNIFunctionBody,
	ControllerTask, NodeVisitor, EventForwarder
{

	// Selects which of the merged behaviours this instance performs.
	public final int kind; public final Object payload;

	@Override
	public void deliverBytes(Object arg0)
	{
		switch(kind)
		{
		default:
			{
				BytesRelay result = (BytesRelay)payload;
				// getClass() on the cast array throws NullPointerException for a null argument
				// before anything reaches the receiver.
				byte[] Object = (byte[])arg0; Object.getClass();
				((BytesReceiver)result.target).receive(Object);
			}
		}
	}

	@Override
	public boolean apply(Object arg0)
	{
		switch(kind)
		{
		default:
			{
				Uri uri = (Uri)payload;
				UriFilter filter = (UriFilter)arg0; filter.getClass();
				// Tests each filter passed in against the same URI held as payload.
				return filter.matches(uri);
			}
		}
	}

	@Override
	public void applyStateUpdate(SessionControllerImpl state)
	{
		switch(kind)
		{
		// Applies the first connection result; a later one is refused by releasing the controller,
		// because sessionBinder is null only until the first result stores it.
		case 24:
			{
				ConnectionResult updateFromBundle = (ConnectionResult)payload;
				ControllerToken sessionList = state.token;
				SessionController listener = state.owner;
				if(state.sessionBinder != null)
				{
					Support.warn
						(
						"MCImplBase",
						"Cannot be notified about the connection result many times. Probably a bug or malicious app."
						);
					listener.release();
					return;
				}
				RemoteSession videoTrackingEventId = updateFromBundle.sessionBinder;
				state.sessionBinder = videoTrackingEventId;
				state.sessionActivity = updateFromBundle.sessionActivity;
				state.availableCommands = updateFromBundle.availableCommands;
				// Stores both command sets from the result and keeps their intersection, which the
				// preference and layout resolution below take as input.
				CommandSet options = SessionControllerImpl.intersectCommands
					(state.commandsFromSession = updateFromBundle.commandsFromSession, state.commandsFromPlayer = updateFromBundle.commandsFromPlayer);
				state.intersectedCommands = options;
				Bundle commandGetters = updateFromBundle.sessionExtras;
				FrozenList sessionCommands = updateFromBundle.layoutButtons;
				state.layoutButtons = sessionCommands;
				state.preferenceButtons = updateFromBundle.preferenceButtons;
				// Preferences must be resolved first, since resolveLayout takes the resolved
				// preferences as its first argument.
				FrozenArrayList unmodifiableCommands = SessionControllerImpl.resolvePreferences
					(state.preferenceButtons, sessionCommands, state.availableCommands, options, commandGetters);
				state.resolvedPreferences = unmodifiableCommands;
				state.resolvedLayout = SessionControllerImpl.resolveLayout
					(unmodifiableCommands, state.layoutButtons, commandGetters, state.availableCommands, state.intersectedCommands);
				FrozenMapBuilder sessionItemMap = new FrozenMapBuilder(4);
				FrozenList sessionItems = updateFromBundle.itemButtons;
				for(int i = 0; i < sessionItems.size(); i++)
				{
					ActionButton item = (ActionButton)sessionItems.get(i);
					SessionAction sessionCommand = item.command;
					// Only items whose command code is 0 are keyed by actionKey; items with no
					// command or another code are left out.
					if(sessionCommand != null && sessionCommand.code == 0)
					{
						sessionItemMap.put(sessionCommand.actionKey, item);
					}
				}
				sessionItemMap.build(true);
				state.playerState = updateFromBundle.playerState;
				MediaSession.Token realControllerToken = updateFromBundle.platformToken;
				// Falls back to the platform token of the controller's own token when the result
				// has none; with neither, no platform MediaController is created.
				if(realControllerToken == null)
				{
					realControllerToken = sessionList.impl.platformToken;
				}
				if(realControllerToken != null)
				{
					state.platformController = new MediaController(state.context, realControllerToken);
				}
				// A RemoteException while linking the death recipient releases the controller and
				// returns before any connection notice is sent.
				try
				{
					updateFromBundle.sessionBinder
						.asBinder()
						.linkToDeath
						(state.deathRecipient, 0);
				}
				catch(RemoteException _exception)
				{
					listener.release();
					return;
				}
				int sessionInterfaceVersion = updateFromBundle.interfaceVersion;
				TokenData connectedControllers = sessionList.impl;
				// Combines the original uid and package name with the version, binder, extras and
				// platform token from the result.
				state.connectedToken = new ControllerToken
					(
						connectedControllers.uid,
						updateFromBundle.libraryVersion,
						sessionInterfaceVersion,
						connectedControllers.packageName,
						updateFromBundle.sessionBinder,
						updateFromBundle.tokenExtras,
						realControllerToken
					);
				state.sessionExtras = commandGetters;
				listener.getClass();
				// Must run on the application handler's looper, and connectionNotified must still
				// be false; it is then set so the notice is sent once.
				Checks.checkState
					(Looper.myLooper() == listener.applicationHandler.getLooper());
                                
				Checks.checkState(!listener.connectionNotified);
				listener.connectionNotified = true;
				// The waiter is marked accepted, and the controller is delivered right away only
				// if one is already attached to it.
				ConnectionWaiter ttsInterface = listener.connectionCallback;
				ttsInterface.accepted = true;
				SessionController ttsObject = ttsInterface.controller;
				if(ttsObject != null)
				{
					ttsInterface.deliver(ttsObject);
				}
				break;
			}
		// Applies a newer position only while connected with no pending updates, and only if its
		// eventTime is later and it is in the same period; a position at eventTime 120 replaces
		// one at 100, but not one at 150.
		case 25:
			{
				PlaybackPosition carInfo = (PlaybackPosition)payload;
				if
					(
						state.isConnected()
						&& state.pendingUpdates.isEmpty()
					)
				{
					PlaybackPosition info = state.playerState.position;
					if
						(
							info.eventTime < carInfo.eventTime
							&& PositionUtil.isSamePeriod(carInfo, info)
						)
					{
						state.playerState = state.playerState.withPosition(carInfo);
					}
				}
				break;
			}
		// Objects.equals makes an equal or null-to-null activity update a no-op.
		case 26:
			{
				PendingIntent pendingIntent = (PendingIntent)payload;
				if
					(
						state.isConnected()
						&& !Objects.equals(state.sessionActivity, pendingIntent)
					)
				{
					state.sessionActivity = pendingIntent;
					SessionController listener = state.owner;
					Checks.checkState
						(Looper.myLooper() == listener.applicationHandler.getLooper());
					ControllerListener sensorEventDispatcher = listener.controllerListener;
					sensorEventDispatcher.getClass();
				}
				break;
			}
		// Stores new session extras, re-resolves preferences and layout against the unchanged
		// command sets, and notifies the listener only when the resolved preference list differs
		// from the old one.
		default:
			{
				SessionController listener = state.owner;
				Bundle commandGetters = (Bundle)payload;
				if
					(
						!state.isConnected()
					)
				{
					return;
				}
				FrozenArrayList oldSessionCommands = state.resolvedPreferences;
				FrozenArrayList oldPlayerCommands = state.resolvedLayout;
				state.sessionExtras = commandGetters;
				CommandSet options = state.intersectedCommands;
				FrozenArrayList newSessionCommands = SessionControllerImpl.resolvePreferences
					(state.preferenceButtons, state.layoutButtons, state.availableCommands, options, commandGetters);
				state.resolvedPreferences = newSessionCommands;
				FrozenArrayList newPlayerCommands = SessionControllerImpl.resolveLayout
					(newSessionCommands, state.layoutButtons, state.sessionExtras, state.availableCommands, options);
				state.resolvedLayout = newPlayerCommands;
				boolean sessionDiff = newSessionCommands.equals(oldSessionCommands) ^ true;
				boolean playerDiff = newPlayerCommands.equals(oldPlayerCommands) ^ true;
				listener.getClass();
				Checks.checkState
					(Looper.myLooper() == listener.applicationHandler.getLooper());
				ControllerListener sensorEventDispatcher = listener.controllerListener;
				sensorEventDispatcher.getClass();
				// A changed layout alone never reaches onPreferencesChanged; only changed
				// preferences do.
				if(!sessionDiff)
				{
					return;
				}
				sensorEventDispatcher.onPreferencesChanged();
				break;
			}
		}
	}

	/**
	 * Result code -1 is Activity.RESULT_OK; any other code goes straight to the activity's z()
	 * call.
	 */
	@Override
	public void handleCropResult(Object arg0)
	{
		PickRequest cropConfig = (PickRequest)payload;
		SharedHolder wrapper = (SharedHolder)cropConfig.owner;
		CropImageActivity cropActivity = (CropImageActivity)wrapper.value;
		ActivityOutcome result = (ActivityOutcome)arg0;
		result.getClass();
		int resultCode = result.resultCode;
		if
			(resultCode == -1)
		{
			Intent data = result.data;
			Uri uri = (Uri)cropConfig.fallbackUri;
			// A URI in the result intent wins over the request's fallbackUri; with neither, z() is
			// called instead of loading.
			if(data != null)
			{
				Uri picked = data.getData();
				if(picked != null)
				{
					uri = picked;
				}
			}
			if(uri == null)
			{
				cropActivity.z();
				return;
			}
			// Stores the chosen URI on the activity and starts an async load only when its
			// CropImageView exists.
			cropActivity.L = uri;
			CropImageView imageView = cropActivity.N;
			if(imageView != null)
			{
				imageView.setImageUriAsync(uri);
			}
		}
		else
		{
			cropActivity.z();
		}
	}

	@Override
	public long convertTimeUs(long timeUs)
	{
		FrameIndex localRenderer = (FrameIndex)payload;
		// Converts microseconds to a sample index clamped to the last sample: at 44100 Hz, 500000
		// us gives 22050, which becomes 9999 if totalSamples is 10000; negative times give 0.
		return Utilities.clampLong(timeUs * localRenderer.sampleRate / 1_000_000L, 0L, localRenderer.totalSamples - 1L);
	}

	@Override
	public boolean canScrollView(View view)
	{
		switch(kind)
		{
		default:
			{
				Scrollable viewPager = (Scrollable)payload;
				// The view argument is ignored; only the payload's canScroll() decides.
				return viewPager.canScroll();
			}
		}
	}

	@Override
	public void notifyProgress(long progress, long totalCurrentEstimate, boolean isApDownloaded)
	{
		switch(kind)
		{
		default:
			{
				ProgressRelay updater = (ProgressRelay)payload;
				ProgressCallback progressListener = updater.listener;

				// Progress is dropped when no listener is attached to the relay.
				if(progressListener != null)
				{
					progressListener.onProgress(progress, totalCurrentEstimate, isApDownloaded);
				}
			}
		}
	}

	@Override
	public void forwardEvent(NodeEvent accuracy, VisitContext eventEmitter)
	{
		switch(kind)
		{
		default:
			{
				EventSink forwarder = (EventSink)payload;
				// Only the event is forwarded; the visit context is not passed on.
				forwarder.accept(accuracy);
			}
		}
	}

	@Override
	public FrozenArrayList buildGroups(int trackType, GroupArray trackGroupArray, int[] formatSupport)
	{
		switch(kind)
		{
		default:
			{
				SelectionParams result = (SelectionParams)payload;
				FrozenListBuilder tracksBuilder = FrozenList.builder();
				// Group i is paired with formatSupport[i], so formatSupport needs at least
				// trackGroupArray.length elements or the loop throws
				// ArrayIndexOutOfBoundsException.
				for(int groupIndex = 0; groupIndex < trackGroupArray.length; groupIndex++)
				{
					tracksBuilder
						.add
							(
								new TrackEntry
									(
										trackType,
										trackGroupArray,
										groupIndex,
										result,
										formatSupport[groupIndex]
									)
							);
				}
				return tracksBuilder.build();
			}
		}
	}

	/**
	 * Runs the nested check first, then flushes a pending batch; the result is the nested check's
	 * value, or false when there is none.
	 */
	@Override
	public boolean finishAndCheck()
	{
		DecoderHost droppedFrameAccumulator = (DecoderHost)payload;
		boolean firstFrameRendered = false;

		FinishCheck avSyncHandler = droppedFrameAccumulator.finishCheck;
		if(avSyncHandler != null)
		{
			firstFrameRendered = avSyncHandler.finishAndCheck();
		}
		PendingAction singleThreadExecutorShared = droppedFrameAccumulator.pendingAction;
		if
			(singleThreadExecutorShared.pending)
		{
			BatchFlusher threadAccesscontroller = (BatchFlusher)singleThreadExecutorShared.target;
			threadAccesscontroller
				.flush();
			// The flag is cleared only after flush returns, so a flush that throws leaves it set
			// and the next call flushes again.
			singleThreadExecutorShared.pending = false;
		}
		return firstFrameRendered;
	}

	@Override
	public void invoke(Object arg0)
	{
		switch(kind)
		{
		// Adds this tally's dropped and rendered counts onto the stats object, so repeated calls
		// accumulate.
		case 7:
			{
				DecoderTally decoderCounters = (DecoderTally)payload;
				SessionStats decoderCountersWrapper = (SessionStats)arg0;
				SessionStats result = decoderCountersWrapper;
				result.droppedFrames += decoderCounters.droppedFrames;
				result.renderedFrames += decoderCounters.renderedFrames;
				break;
			}
		case 8:
			{
				FormatRef formatHolder = (FormatRef)payload;
				SessionStats decoderCountersWrapper = (SessionStats)arg0;
				SessionStats result = decoderCountersWrapper;
				result.getClass();
				result.currentFormat = formatHolder.format;
				break;
			}
		// Only null-checks the stats object; the payload is not read.
		case 9:
			{
				SessionStats result = (SessionStats)arg0;
				result.getClass();
				break;
			}
		case 11:
			{
				PlaybackSettings playbackParameters = (PlaybackSettings)payload;
				PlayerObserver listener = (PlayerObserver)arg0;
				listener.onPlaybackSettingsChanged(playbackParameters);
				break;
			}
		case 12:
			{
				EventHolder command = (EventHolder)payload;
				PlayerObserver listener = (PlayerObserver)arg0;
				listener.onInfo(command.source.info);
				break;
			}
		// Kinds without their own case, including 7 to 9 never reaching here, treat payload as a
		// CueSet for the observer.
		default:
			{
				CueSet ceaCues = (CueSet)payload;
				PlayerObserver listener = (PlayerObserver)arg0;
				listener.onCues(ceaCues);
				break;
			}
		}
		return;
	}

	@Override
	public void writeSample(long accumulatedPositionUs, SampleData nextSeekTimeUs)
	{
		StreamState metadataRepeater = (StreamState)payload;
		StreamState result = metadataRepeater;
		// Passes the position and sample data to SampleUtil.write with the outputs of the
		// payload's stream state.
		SampleUtil.write
			(
				accumulatedPositionUs,
				nextSeekTimeUs,
				result.outputs
			);
	}

	@Override
	public Object visitNode(TreeNode imageItem, VisitContext bufferableImageItem, final int imagesReadyToTransfer)
	{
		EventForwarder dynamicItem = (EventForwarder)payload;
		EmptyResult endResult = EmptyResult.INSTANCE;
		// Skipped nodes return the empty result without forwarding or descending; otherwise the
		// node's event is forwarded before its children, a pre-order walk where each child visit
		// starts from a new VisitState(0).
		if(imageItem.isSkipped())
		{
			return endResult;
		}
		dynamicItem.forwardEvent
			(
				imageItem.event,
				bufferableImageItem
			);
		NodeWalker.visitChildren
			(
				imageItem,
				bufferableImageItem,
				imagesReadyToTransfer,
				new VisitState(0)
			);
		return endResult;
	}

	public boolean commitInputContent
		(
			ContentInfoWrapper contentInfoCompat,
			int flags,
			Bundle opts
		)
	{
		ContentTarget imageHandler = (ContentTarget)payload;
		// Flag bit 1 asks for read permission on the content URI; on API 25 and up the permission
		// is requested first, and a failure is logged and returns false without dispatching.
		if
		(
			Build.VERSION.SDK_INT
				>= 25
			&& (flags & 1)
				!= 0
		)
		{
			try
			{
				((ContentInfoImpl)contentInfoCompat.impl)
					.requestPermission();
			}
			catch(Exception e)
			{
				Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
				return false;
			}
			ContentInfoImpl protocol = (ContentInfoImpl)contentInfoCompat.impl;
			// Copying into a new Bundle leaves the caller's options untouched when the content
			// info is added.
			opts = opts == null ? new Bundle() : new Bundle(opts);
			Parcelable it = (Parcelable)protocol.unwrap();
			opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", it);
		}
		ContentInfoImpl protocol = (ContentInfoImpl)contentInfoCompat.impl;
		ClipDescription description = protocol.getDescription();
		Uri linkUri = protocol.getContentUri();
		ClipData.Item item = new ClipData.Item(linkUri);
		ClipData clip = new ClipData(description, item);
		ContentBuilder builder = null;
		// API 31 and up build through SharedHolder, older levels through LegacyContentBuilder;
		// both get the clip and source value 2.
		if(Build.VERSION.SDK_INT >= 31)
		{
			builder = new SharedHolder(clip, 2);
		} else
		{
			LegacyContentBuilder clipCompat = new LegacyContentBuilder();
			builder = clipCompat;
			clipCompat.clip = clip;
			clipCompat.source = 2;
		}
		Uri linkUri2 = protocol.getLinkUri();
		builder.setLinkUri(linkUri2);
		builder.setExtras(opts);
		// Returns true only when dispatch returns null; any non-null return gives false.
		return ContentDispatch.dispatch(imageHandler, builder.build()) == null;
	}

	/**
	 * The caller must pass the payload type that the chosen kind's case casts to.
	 */
	public DispatchingHandler(final int kind, Object a)
	{
		this.kind = kind;
		payload = a;
	}

	/**
	 * Always selects kind 26, whatever tag is passed.
	 */
	public DispatchingHandler(final int tag, PendingIntent a)
	{
		kind = 26;
		payload = a;
	}

	/**
	 * Selects kind 7 and keeps only the tally; helperMethods is not stored.
	 */
	public DispatchingHandler(final EventContext helperMethods, DecoderTally decoderCounters)
	{
		kind = 7;
		payload = decoderCounters;
	}

	/**
	 * Selects kind 8 and keeps only formatHolder; the other arguments are not stored.
	 */
	public DispatchingHandler(final EventContext helperMethods, LoadDetails request, FormatRef formatHolder, IOException audioSinkError, boolean cannotIncreaseBuffer)
	{
		kind = 8;
		payload = formatHolder;
	}

	/**
	 * Selects kind 9 and keeps a; offset and helperMethods are not stored.
	 */
	public DispatchingHandler(final EventContext helperMethods, Object a, long offset)
	{
		kind = 9;
		payload = a;
	}

	@Override
	public Object invoke()
	{
		final LazyValue source = (LazyValue)payload;
		// Calls the payload's getter on every invocation and boxes its result through
		// JniValues.box with code 6.
		return JniValues.box(6, source.getter.invoke());
	}

	@Override
	public Object invoke(Object[] p1)
	{
		switch(kind)
		{
		// Returns the stored string whatever the arguments, after requiring the array to be
		// non-null.
		case 21:
			{
				String a = (String)payload;
				p1.getClass();
				return a;
			}
		// Runs the stored action and returns Unit.INSTANCE for callers expecting a Kotlin Unit
		// result.
		default:
			{
				Action grant = (Action)payload;
				p1.getClass();
				grant.invoke();

				return Unit.INSTANCE;
			}
		}
	}

}
