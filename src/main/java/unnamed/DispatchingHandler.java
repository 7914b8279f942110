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

import android.app.Activity;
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
import android.view.ContentInfo;
import android.view.View;
import android.view.inputmethod.InputConnection;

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
	public void deliverBytes(Object value)
	{
		switch(kind)
		{
		default:
			{
				BytesRelay relay = (BytesRelay)payload;
				// getClass() on the cast array throws NullPointerException for a null argument
				// before anything reaches the receiver.
				byte[] bytes = (byte[])value; bytes.getClass();
				((BytesReceiver)relay.target).receive(bytes);
			}
		}
	}

	@Override
	public boolean apply(Object value)
	{
		switch(kind)
		{
		default:
			{
				Uri uri = (Uri)payload;
				UriFilter filter = (UriFilter)value; filter.getClass();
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
				ConnectionResult connectionResult = (ConnectionResult)payload;
				ControllerToken token = state.token;
				SessionController controller = state.owner;
				if(state.sessionBinder != null)
				{
					Support.warn
						(
						"MCImplBase",
						"Cannot be notified about the connection result many times. Probably a bug or malicious app."
						);
					controller.release();
					return;
				}
				state.sessionBinder = connectionResult.sessionBinder;
				state.sessionActivity = connectionResult.sessionActivity;
				state.availableCommands = connectionResult.availableCommands;
				// Stores both command sets from the result and keeps their intersection, which the
				// preference and layout resolution below take as input.
				CommandSet intersectedCommands = SessionControllerImpl.intersectCommands
					(state.commandsFromSession = connectionResult.commandsFromSession, state.commandsFromPlayer = connectionResult.commandsFromPlayer);
				state.intersectedCommands = intersectedCommands;
				Bundle sessionExtras = connectionResult.sessionExtras;
				FrozenList layoutButtons = connectionResult.layoutButtons;
				state.layoutButtons = layoutButtons;
				state.preferenceButtons = connectionResult.preferenceButtons;
				// Preferences must be resolved first, since resolveLayout takes the resolved
				// preferences as its first argument.
				FrozenArrayList resolvedPreferences = SessionControllerImpl.resolvePreferences
					(state.preferenceButtons, layoutButtons, state.availableCommands, intersectedCommands, sessionExtras);
				state.resolvedPreferences = resolvedPreferences;
				state.resolvedLayout = SessionControllerImpl.resolveLayout
					(resolvedPreferences, state.layoutButtons, sessionExtras, state.availableCommands, state.intersectedCommands);
				FrozenMapBuilder sessionItemMap = new FrozenMapBuilder(4);
				FrozenList itemButtons = connectionResult.itemButtons;
				for(int i = 0; i < itemButtons.size(); i++)
				{
					ActionButton item = (ActionButton)itemButtons.get(i);
					SessionAction sessionCommand = item.command;
					// Only items whose command code is 0 are keyed by actionKey; items with no
					// command or another code are left out.
					if(sessionCommand != null && sessionCommand.code == 0)
					{
						sessionItemMap.put(sessionCommand.actionKey, item);
					}
				}
				sessionItemMap.build(true);
				state.playerState = connectionResult.playerState;
				MediaSession.Token platformToken = connectionResult.platformToken;
				// Falls back to the platform token of the controller's own token when the result
				// has none; with neither, no platform MediaController is created.
				if(platformToken == null)
				{
					platformToken = token.impl.platformToken;
				}
				if(platformToken != null)
				{
					state.platformController = new MediaController(state.context, platformToken);
				}
				// A RemoteException while linking the death recipient releases the controller and
				// returns before any connection notice is sent.
				try
				{
					connectionResult.sessionBinder
						.asBinder()
						.linkToDeath
						(state.deathRecipient, 0);
				}
				catch(RemoteException _exception)
				{
					controller.release();
					return;
				}
				int interfaceVersion = connectionResult.interfaceVersion;
				TokenData tokenData = token.impl;
				// Combines the original uid and package name with the version, binder, extras and
				// platform token from the result.
				state.connectedToken = new ControllerToken
					(
						tokenData.uid,
						connectionResult.libraryVersion,
						interfaceVersion,
						tokenData.packageName,
						connectionResult.sessionBinder,
						connectionResult.tokenExtras,
						platformToken
					);
				state.sessionExtras = sessionExtras;
				controller.getClass();
				// Must run on the application handler's looper, and connectionNotified must still
				// be false; it is then set so the notice is sent once.
				Checks.checkState
					(Looper.myLooper() == controller.applicationHandler.getLooper());
                                
				Checks.checkState(!controller.connectionNotified);
				controller.connectionNotified = true;
				// The waiter is marked accepted, and the controller is delivered right away only
				// if one is already attached to it.
				ConnectionWaiter waiter = controller.connectionCallback;
				waiter.accepted = true;
				SessionController waitingController = waiter.controller;
				if(waitingController != null)
				{
					waiter.deliver(waitingController);
				}
				break;
			}
		// Applies a newer position only while connected with no pending updates, and only if its
		// eventTime is later and it is in the same period; a position at eventTime 120 replaces
		// one at 100, but not one at 150.
		case 25:
			{
				PlaybackPosition newPosition = (PlaybackPosition)payload;
				if
					(
						state.isConnected()
						&& state.pendingUpdates.isEmpty()
					)
				{
					PlaybackPosition currentPosition = state.playerState.position;
					if
						(
							currentPosition.eventTime < newPosition.eventTime
							&& PositionUtil.isSamePeriod(newPosition, currentPosition)
						)
					{
						state.playerState = state.playerState.withPosition(newPosition);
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
					SessionController controller = state.owner;
					Checks.checkState
						(Looper.myLooper() == controller.applicationHandler.getLooper());
					ControllerListener controllerListener = controller.controllerListener;
					controllerListener.getClass();
				}
				break;
			}
		// Stores new session extras, re-resolves preferences and layout against the unchanged
		// command sets, and notifies the listener only when the resolved preference list differs
		// from the old one.
		default:
			{
				SessionController controller = state.owner;
				Bundle sessionExtras = (Bundle)payload;
				if
					(
						!state.isConnected()
					)
				{
					return;
				}
				FrozenArrayList oldPreferences = state.resolvedPreferences;
				FrozenArrayList oldLayout = state.resolvedLayout;
				state.sessionExtras = sessionExtras;
				CommandSet intersectedCommands = state.intersectedCommands;
				FrozenArrayList newPreferences = SessionControllerImpl.resolvePreferences
					(state.preferenceButtons, state.layoutButtons, state.availableCommands, intersectedCommands, sessionExtras);
				state.resolvedPreferences = newPreferences;
				FrozenArrayList newLayout = SessionControllerImpl.resolveLayout
					(newPreferences, state.layoutButtons, state.sessionExtras, state.availableCommands, intersectedCommands);
				state.resolvedLayout = newLayout;
				boolean preferencesChanged = !newPreferences.equals(oldPreferences);
				boolean layoutChanged = !newLayout.equals(oldLayout);
				controller.getClass();
				Checks.checkState
					(Looper.myLooper() == controller.applicationHandler.getLooper());
				ControllerListener controllerListener = controller.controllerListener;
				controllerListener.getClass();
				// A changed layout alone never reaches onPreferencesChanged; only changed
				// preferences do.
				if(!preferencesChanged)
				{
					return;
				}
				controllerListener.onPreferencesChanged();
				break;
			}
		}
	}

	/**
	 * Any result code other than Activity.RESULT_OK goes straight to the activity's z() call.
	 */
	@Override
	public void handleCropResult(Object result)
	{
		PickRequest request = (PickRequest)payload;
		SharedHolder holder = request.owner;
		CropImageActivity cropActivity = (CropImageActivity)holder.value;
		ActivityOutcome outcome = (ActivityOutcome)result;
		outcome.getClass();
		int resultCode = outcome.resultCode;
		if
			(resultCode == Activity.RESULT_OK)
		{
			Intent data = outcome.data;
			Uri uri = request.fallbackUri;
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
		FrameIndex frameIndex = (FrameIndex)payload;
		// Converts microseconds to a sample index clamped to the last sample: at 44100 Hz, 500000
		// us gives 22050, which becomes 9999 if totalSamples is 10000; negative times give 0.
		return Utilities.clampLong(timeUs * frameIndex.sampleRate / 1_000_000L, 0L, frameIndex.totalSamples - 1L);
	}

	@Override
	public boolean canScrollView(View view)
	{
		switch(kind)
		{
		default:
			{
				Scrollable scrollable = (Scrollable)payload;
				// The view argument is ignored; only the payload's canScroll() decides.
				return scrollable.canScroll();
			}
		}
	}

	@Override
	public void notifyProgress(long progress, long total, boolean done)
	{
		switch(kind)
		{
		default:
			{
				ProgressRelay relay = (ProgressRelay)payload;
				ProgressCallback progressListener = relay.listener;

				// Progress is dropped when no listener is attached to the relay.
				if(progressListener != null)
				{
					progressListener.onProgress(progress, total, done);
				}
			}
		}
	}

	@Override
	public void forwardEvent(NodeEvent event, VisitContext context)
	{
		switch(kind)
		{
		default:
			{
				EventSink forwarder = (EventSink)payload;
				// Only the event is forwarded; the visit context is not passed on.
				forwarder.accept(event);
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
				SelectionParams params = (SelectionParams)payload;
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
										params,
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
		DecoderHost host = (DecoderHost)payload;
		boolean nestedResult = false;

		FinishCheck nestedCheck = host.finishCheck;
		if(nestedCheck != null)
		{
			nestedResult = nestedCheck.finishAndCheck();
		}
		PendingAction pendingAction = host.pendingAction;
		if
			(pendingAction.pending)
		{
			((BatchFlusher)pendingAction.target)
				.flush();
			// The flag is cleared only after flush returns, so a flush that throws leaves it set
			// and the next call flushes again.
			pendingAction.pending = false;
		}
		return nestedResult;
	}

	@Override
	public void invoke(Object listener)
	{
		switch(kind)
		{
		// Adds this tally's dropped and rendered counts onto the stats object, so repeated calls
		// accumulate.
		case 7:
			{
				DecoderTally decoderCounters = (DecoderTally)payload;
				SessionStats stats = (SessionStats)listener;
				stats.droppedFrames += decoderCounters.droppedFrames;
				stats.renderedFrames += decoderCounters.renderedFrames;
				break;
			}
		case 8:
			{
				FormatRef formatHolder = (FormatRef)payload;
				SessionStats stats = (SessionStats)listener;
				stats.getClass();
				stats.currentFormat = formatHolder.format;
				break;
			}
		// Only null-checks the stats object; the payload is not read.
		case 9:
			{
				SessionStats stats = (SessionStats)listener;
				stats.getClass();
				break;
			}
		case 11:
			{
				PlaybackSettings playbackSettings = (PlaybackSettings)payload;
				PlayerObserver observer = (PlayerObserver)listener;
				observer.onPlaybackSettingsChanged(playbackSettings);
				break;
			}
		case 12:
			{
				EventHolder eventHolder = (EventHolder)payload;
				PlayerObserver observer = (PlayerObserver)listener;
				observer.onInfo(eventHolder.source.info);
				break;
			}
		// Kinds without their own case, including 7 to 9 never reaching here, treat payload as a
		// CueSet for the observer.
		default:
			{
				CueSet cues = (CueSet)payload;
				PlayerObserver observer = (PlayerObserver)listener;
				observer.onCues(cues);
				break;
			}
		}
	}

	@Override
	public void writeSample(long positionUs, SampleData data)
	{
		StreamState streamState = (StreamState)payload;
		// Passes the position and sample data to SampleUtil.write with the outputs of the
		// payload's stream state.
		SampleUtil.write
			(
				positionUs,
				data,
				streamState.outputs
			);
	}

	@Override
	public Object visitNode(TreeNode node, VisitContext context, final int depth)
	{
		EventForwarder forwarder = (EventForwarder)payload;
		EmptyResult endResult = EmptyResult.INSTANCE;
		// Skipped nodes return the empty result without forwarding or descending; otherwise the
		// node's event is forwarded before its children, a pre-order walk where each child visit
		// starts from a new VisitState(0).
		if(node.isSkipped())
		{
			return endResult;
		}
		forwarder.forwardEvent
			(
				node.event,
				context
			);
		NodeWalker.visitChildren
			(
				node,
				context,
				depth,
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
		ContentTarget target = (ContentTarget)payload;
		// INPUT_CONTENT_GRANT_READ_URI_PERMISSION asks for read permission on the content URI; on
		// API 25 and up the permission is requested first, and a failure is logged and returns
		// false without dispatching.
		if
		(
			Build.VERSION.SDK_INT
				>= 25
			&& (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION)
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
			ContentInfoImpl contentInfo = (ContentInfoImpl)contentInfoCompat.impl;
			// Copying into a new Bundle leaves the caller's options untouched when the content
			// info is added.
			opts = opts == null ? new Bundle() : new Bundle(opts);
			opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", (Parcelable)contentInfo.unwrap());
		}
		ContentInfoImpl contentInfo = (ContentInfoImpl)contentInfoCompat.impl;
		ClipDescription description = contentInfo.getDescription();
		ClipData.Item item = new ClipData.Item(contentInfo.getContentUri());
		ClipData clip = new ClipData(description, item);
		ContentBuilder builder = null;
		// API 31 and up build through SharedHolder, older levels through LegacyContentBuilder;
		// both get the clip and source ContentInfo.SOURCE_INPUT_METHOD.
		if(Build.VERSION.SDK_INT >= 31)
		{
			builder = new SharedHolder(clip, ContentInfo.SOURCE_INPUT_METHOD);
		} else
		{
			LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
			builder = legacyBuilder;
			legacyBuilder.clip = clip;
			legacyBuilder.source = ContentInfo.SOURCE_INPUT_METHOD;
		}
		builder.setLinkUri(contentInfo.getLinkUri());
		builder.setExtras(opts);
		// Returns true only when dispatch returns null; any non-null return gives false.
		return ContentDispatch.dispatch(target, builder.build()) == null;
	}

	/**
	 * The caller must pass the payload type that the chosen kind's case casts to.
	 */
	public DispatchingHandler(final int kind, Object payload)
	{
		this.kind = kind;
		this.payload = payload;
	}

	/**
	 * Always selects kind 26, whatever tag is passed.
	 */
	public DispatchingHandler(final int tag, PendingIntent pendingIntent)
	{
		kind = 26;
		payload = pendingIntent;
	}

	/**
	 * Selects kind 7 and keeps only the tally; eventContext is not stored.
	 */
	public DispatchingHandler(final EventContext eventContext, DecoderTally decoderCounters)
	{
		kind = 7;
		payload = decoderCounters;
	}

	/**
	 * Selects kind 8 and keeps only formatHolder; the other arguments are not stored.
	 */
	public DispatchingHandler(final EventContext eventContext, LoadDetails request, FormatRef formatHolder, IOException error, boolean cannotIncreaseBuffer)
	{
		kind = 8;
		payload = formatHolder;
	}

	/**
	 * Selects kind 9 and keeps payload; offset and eventContext are not stored.
	 */
	public DispatchingHandler(final EventContext eventContext, Object payload, long offset)
	{
		kind = 9;
		this.payload = payload;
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
	public Object invoke(Object[] args)
	{
		switch(kind)
		{
		// Returns the stored string whatever the arguments, after requiring the array to be
		// non-null.
		case 21:
			{
				String value = (String)payload;
				args.getClass();
				return value;
			}
		// Runs the stored action and returns Unit.INSTANCE for callers expecting a Kotlin Unit
		// result.
		default:
			{
				Action action = (Action)payload;
				args.getClass();
				action.invoke();

				return Unit.INSTANCE;
			}
		}
	}

}
