/*
 * Packs a pair of captured values into one object that can serve as any of six callback types: a
 * Function over a SQLite database, ExoPlayer listener-set events, the AppLovin initialization
 * listener, a Play services task completion listener and an activity-result callback. Each
 * constructor stores the pair in first and second and fixes kind. The methods that serve more than
 * one use switch on kind, and the others read the pair directly. Remote config start-up chains two
 * instances. The kind 18 one receives the fetch result, and on success it registers a kind 19 one
 * on activate(), which records the fetched state and completes the shared TaskCompletionSource.
 */
package app.util;

import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ads.max.MaxAdsManager;
import app.download.DownloadManager;
import app.download.DownloadManagerRunnable;
import app.ui.HomeFragment;
import config.ConfigReader;
import kotlin.jvm.functions.Function0;

import java.util.List;

// Shared callback object: "kind" selects which captured pair is read and what the callback does.
public final class CallbackAdapter implements Function, ListenerSet.Event, ListenerSet.IterationFinishedEvent,
        AppLovinSdk.SdkInitializationListener, OnCompleteListener, ActivityResultCallback {
    /**
     * Only the switches read this value, so a constructor's number must match the branch it is
     * meant for; for example, onComplete treats every kind except 18 as the activation step.
     */
    public final int kind;
    /**
     * Both halves of the pair are held as Object and cast at each use to the types the matching
     * constructor took, so an instance used with the wrong method fails with ClassCastException.
     */
    public final Object first;
    public final Object second;

    /**
     * Reads the pair without checking kind, so it expects an instance built from a DownloadManager
     * and a HomeFragment (kind 20).
     */
    @Override // ActivityResultCallback
    public void onActivityResult(Object o) {

        DownloadManager downloadManager = (DownloadManager) this.first;
        HomeFragment homeFragment = (HomeFragment) this.second;


        Boolean granted = (Boolean) o;


        // Only a true result acts: the manager's runnable with argument 0 is queued on its
        // callback executor, then the pasted URL is submitted; false leaves both untouched.
        if(granted) {
            downloadManager.callbackExecutor.execute(new DownloadManagerRunnable(downloadManager, 0));
            homeFragment.submitPastedUrl();
        }
    }


    /**
     * Reads the pair without checking kind, so only the instance built from the event-time array
     * and a player (kind 12) fits here.
     */
    @Override // ListenerSet.IterationFinishedEvent
    public void invoke(Object listener, FlagSet eventFlags) {
        // Kind 12: each listener gets the player and a new wrapper built from the flags and
        // the collector's event times.
        SparseArray<AnalyticsListener.EventTime> eventTimes = (SparseArray<AnalyticsListener.EventTime>) this.first;
        Player player = (Player) this.second;

        ((AnalyticsListener) listener).onEvents(player, new AnalyticsListener.Events(eventFlags, eventTimes));

    }


    /**
     * Used by onSdkInitialized, which reads this pair without checking kind; the callback may be
     * null.
     */
    public CallbackAdapter(MaxAdsManager first, Function0 second) {
        this.kind = 17;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 19 is the activation step. The kind 18 branch of onComplete builds it from the start-up
     * TaskCompletionSource and the fetch task that has already succeeded.
     */
    public CallbackAdapter(TaskCompletionSource first, Task second) {
        this.kind = 19;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 18 receives the remote config fetch result in onComplete.
     */
    public CallbackAdapter(FirebaseRemoteConfig first, TaskCompletionSource second) {
        this.kind = 18;
        this.first = first;
        this.second = second;
    }

    /**
     * Kinds 5 to 11 and 13 are served by invoke(Object), kind 12 by invoke(Object, FlagSet) and
     * kind 20 by onActivityResult.
     */
    public CallbackAdapter(TrackSelectorResult first, TrackSelectionArray second) {
        this.kind = 5;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(SparseArray<AnalyticsListener.EventTime> first, Player second) {
        this.kind = 12;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, VideoSize second) {
        this.kind = 13;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, PlaybackException second) {
        this.kind = 7;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, Player.Commands second) {
        this.kind = 11;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, PlaybackParameters second) {
        this.kind = 9;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, DecoderCounters second) {
        this.kind = 10;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, List second) {
        this.kind = 8;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(AnalyticsListener.EventTime first, Metadata second) {
        this.kind = 6;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(DownloadManager first, HomeFragment second) {
        this.kind = 20;
        this.first = first;
        this.second = second;
    }


    /**
     * The manager's initialized flag is set before the optional callback runs, so the callback
     * already finds it true.
     */
    @Override // com.applovin.sdk.AppLovinSdk.SdkInitializationListener
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        MaxAdsManager adsManager = (MaxAdsManager) this.first;
        Function0 onInitialized = (Function0) this.second;

        adsManager.getInitialized().set(true);
        if (onInitialized != null) {
            onInitialized.invoke();
        }
    }



    /**
     * Any kind other than 18 takes the default branch, which expects the TaskCompletionSource and
     * Task pair of kind 19.
     */
    @Override
    public void onComplete(Task task) {
        switch (this.kind) {
            case 18:
                FirebaseRemoteConfig firebaseRemoteConfigs = (FirebaseRemoteConfig) this.first;
                TaskCompletionSource initTaskSource = (TaskCompletionSource) this.second;

                if (task.isSuccessful()) {
                    // activate() makes the fetched values active, and a kind 19 adapter then
                    // completes initTaskSource.
                    firebaseRemoteConfigs.activate().addOnCompleteListener(new CallbackAdapter(
                                    initTaskSource, task));

                    // Returning here leaves initTaskSource open until the activation listener
                    // completes it.
                    return;

                }
                // On a failed fetch the flag is cleared and the source gets false, since
                // isSuccessful() is false on this path; trySetResult does nothing if the source
                // already holds a result.
                ConfigReader.INSTANCE.setFetched(false);
                initTaskSource.trySetResult(task.isSuccessful());

                return;

            default:
                // Built at the kind 18 branch with the fetch task that had already succeeded. The
                // result is therefore true, and the activate task passed in is not checked.
                TaskCompletionSource initTaskSource2 = (TaskCompletionSource) this.first;
                Task task2 = (Task) this.second;
                // The flag is updated before the result is set, so it already reads true when the
                // source's task completes.
                ConfigReader.INSTANCE.setFetched(true);

                initTaskSource2.trySetResult(task2.isSuccessful());
        }
    }


    /**
     * A ListenerSet calls this with each of its listeners, so every listener receives the same
     * captured pair.
     */
    @Override // ListenerSet.Event
    public void invoke(Object listener) {
        switch (this.kind) {
            // Kind 5 reads the selector result's tracks. Kinds 6 to 11 each forward their second
            // value to one listener method.
            case 5:
                // Unlike the other branches, this one casts the listener to Player.Listener, so it
                // suits a set of player listeners rather than analytics listeners.
                TrackSelectorResult trackSelectorResult = (TrackSelectorResult) this.first;
                ((Player.Listener) listener).onTracksChanged(trackSelectorResult.tracks);
                return;
            case 6:
                AnalyticsListener.EventTime eventTime6 = (AnalyticsListener.EventTime) this.first;
                Metadata metadata = (Metadata) this.second;
                ((AnalyticsListener) listener).onMetadata(eventTime6, metadata);
                return;
            case 7:
                AnalyticsListener.EventTime eventTime7 = (AnalyticsListener.EventTime) this.first;
                PlaybackException error = (PlaybackException) this.second;
                ((AnalyticsListener) listener).onPlayerError(eventTime7, error);
                return;
            case 8:
                AnalyticsListener.EventTime eventTime8 = (AnalyticsListener.EventTime) this.first;
                List values = (List) this.second;
                ((AnalyticsListener) listener).onCues(eventTime8, values);
                return;
            case 9:
                AnalyticsListener.EventTime eventTime9 = (AnalyticsListener.EventTime) this.first;
                PlaybackParameters playbackParameters = (PlaybackParameters) this.second;
                ((AnalyticsListener) listener).onPlaybackParametersChanged(eventTime9, playbackParameters);
                return;
            case 10:
                AnalyticsListener.EventTime eventTime10 = (AnalyticsListener.EventTime) this.first;
                DecoderCounters decoderCounters = (DecoderCounters) this.second;
                ((AnalyticsListener) listener).onAudioEnabled(eventTime10, decoderCounters);
                return;
            case 11:
                AnalyticsListener.EventTime eventTime11 = (AnalyticsListener.EventTime) this.first;
                Player.Commands commands = (Player.Commands) this.second;
                ((AnalyticsListener) listener).onAvailableCommandsChanged(eventTime11, commands);
                return;
            // Kind 13: listeners get the size object first, then its four fields in the order
            // width, height, rotation, pixel ratio.
            default:
                // Every kind outside 5 to 11 reaches this branch, so it relies on the pair being
                // an EventTime and a VideoSize (kind 13).
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.first;
                VideoSize videoSize = (VideoSize) this.second;
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                analyticsListener.onVideoSizeChanged(eventTime, videoSize);
                analyticsListener.onVideoSizeChanged(eventTime, videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
                return;
        }
    }


    /**
     * The argument is the database to work on. The kind chooses between running raw SQL with bind
     * arguments and compiling a query for a function supplied by the caller.
     */
    @Override  // Function
    public Object apply(Object database) {
        switch (this.kind) {
            // Kind 1 runs one statement with positional bind arguments and has no result, so it
            // returns null.
            case 1:
                String sql = (String) this.first;
                Object[] bindArgs = (Object[]) this.second;
                ((SupportSQLiteDatabase) database).execSQL(sql, bindArgs);
                return null;
            // Compiles the query's SQL and binds its arguments in order.
            default:
                SimpleSQLiteQuery executeQuery = (SimpleSQLiteQuery) this.first;
                Function statementFunction = (Function) this.second;
                SupportSQLiteStatement statement = ((SupportSQLiteDatabase) database).compileStatement(executeQuery.getSql());
                executeQuery.bindTo(statement);
                // The caller's function decides how to run the bound statement, and its return
                // value becomes the result of apply.
                return statementFunction.apply(statement);
        }
    }
}
