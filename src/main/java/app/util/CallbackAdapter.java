package app.util;

import b8.o_2;

import androidx.activity.result.ActivityResultCallback;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;

import ads.max.MaxAdsManager;
import app.download.DownloadManager;
import app.download.DownloadManagerRunnable;
import app.ui.HomeFragment;
import config.ConfigReader;
import d6.r_2;
import d6.s_2;
import e6.t_2;
import e6.v_2;
import ga.p_2;
import i6.m_2;
import logconfig.LoggerConfig;
import logging.CallLogger;
import rating.RateUsClickListener;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// Shared callback object: "kind" selects which captured pair is read and what the callback does.
public final class CallbackAdapter implements o.a_2, a6.a_2.a_3, ListenerSet.Event, ListenerSet.IterationFinishedEvent,
        db.a_2.a_3, Continuation, AppLovinSdk.SdkInitializationListener, OnCompleteListener, ActivityResultCallback {
    /**
     * Fixed by the constructor. Each interface method casts first and second to the types its kind
     * was built with, so calling a method with an adapter of another kind throws
     * ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    @Override // ActivityResultCallback
    public void onActivityResult(Object o) {

        // Only the kind 20 constructor supplies this pair.
        DownloadManager downloadManager = (DownloadManager) this.first;
        HomeFragment homeFragment = (HomeFragment) this.second;


        Boolean granted = (Boolean) o;
        int DEFAULT_INDEX = HomeFragment.DEFAULT_INDEX;
        m_2.l(downloadManager, "$downloadManager");
        m_2.l(homeFragment, "this$0");

        m_2.l(m_2.q("registerForActivityResult show permission granted ", granted), "msg");

        m_2.k(granted, "granted");
        // The if unboxes granted, so a null result throws NullPointerException.
        if(granted) {
            // The download runnable is only queued here, while submitPastedUrl runs at once on
            // this thread, so the URL may be submitted before the queued work starts.
            downloadManager.callbackExecutor.execute(new DownloadManagerRunnable(downloadManager, 0));
            homeFragment.submitPastedUrl();
        }
    }


    /**
     * Kind 15. trySetException and trySetResult leave an already completed source unchanged
     * instead of throwing.
     */
    public void onTaskComplete(Exception error) {
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.first;
        RateUsClickListener listener = (RateUsClickListener) this.second;
        CallLogger callLogger = LoggerConfig.DEFAULT;
        if(error!=null){
            taskCompletionSource.trySetException(error);
        }else{
            taskCompletionSource.trySetResult(listener);
        }
    }


    @Override // db.a_2.a_3
    public void f(db.b_2 state) {
        db.a_2.a_3 repository = (db.a_2.a_3) this.first;
        db.a_2.a_3 onContinue = (db.a_2.a_3) this.second;

        db.a_2.a_3<Object> onUpdate = p_2.c;

        // Kind 14: the same state goes to first, then to second, always in that order.
        repository.f(state);
        onContinue.f(state);
    }


    @Override // ListenerSet.IterationFinishedEvent
    public void invoke(Object listener, FlagSet eventFlags) {
        // Kind 12: each listener gets the player and a new wrapper built from the flags and
        // collector.e.
        t_2 collector = (t_2) this.first;
        Player player = (Player) this.second;

        ((v_2) listener).C(player, new v_2.b_2(eventFlags, collector.e));

    }


    public CallbackAdapter(MaxAdsManager first, fe.a_2 second) {
        this.kind = 17;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 19 is handled by the default branch of onComplete.
     */
    public CallbackAdapter(TaskCompletionSource first, Task second) {
        this.kind = 19;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(TaskCompletionSource first, RateUsClickListener second) {
        this.kind = 15;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(com.google.firebase.remoteconfig.a_2 first, TaskCompletionSource second) {
        this.kind = 18;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(com.google.firebase.remoteconfig.internal.c_2 first, Date second) {
        this.kind = 16;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(r_2 first, x7.j_2 second) {
        this.kind = 5;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(db.a_2.a_3 first, db.a_2.a_3 second) {
        this.kind = 14;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(t_2 first, Player second) {
        this.kind = 12;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, o_2 second) {
        this.kind = 13;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, PlaybackException second) {
        this.kind = 7;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, Player.Commands second) {
        this.kind = 11;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, s_2 second) {
        this.kind = 9;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, f6.c_2 second) {
        this.kind = 10;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, List second) {
        this.kind = 8;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(v_2.a_2 first, w6.a_2 second) {
        this.kind = 6;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(DownloadManager first, HomeFragment second) {
        this.kind = 20;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(y5.h_2 first, Iterable second) {
        this.kind = 3;
        this.first = first;
        this.second = second;
    }

    public CallbackAdapter(y5.h_2 first, Map second) {
        this.kind = 4;
        this.first = first;
        this.second = second;
    }


    @Override // com.applovin.sdk.AppLovinSdk.SdkInitializationListener
    public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
        MaxAdsManager adsManager = (MaxAdsManager) this.first;
        fe.a_2 onInitialized = (fe.a_2) this.second;

        m_2.l(adsManager, "this$0");
        // Set before onInitialized runs, so the callback already sees the flag as true. A null
        // onInitialized only sets the flag.
        adsManager.initialized.set(true);
        if (onInitialized != null) {
            onInitialized.d();
        }
    }



    @Override
    public void onComplete(Task task) {
        // Kind 18 loads configs after a fetch and chains a kind 19 adapter. Every other kind,
        // including 19, goes to the default branch.
        switch (this.kind) {
            case 18:
                com.google.firebase.remoteconfig.a_2 firebaseRemoteConfigs = (com.google.firebase.remoteconfig.a_2) this.first;
                TaskCompletionSource initTaskSource = (TaskCompletionSource) this.second;

                ConfigReader configReader = ConfigReader.INSTANCE;
                m_2.l(firebaseRemoteConfigs, "$firebaseRemoteConfigs");
                m_2.l(initTaskSource, "$initTaskSource");
                if (task.isSuccessful()) {
                    Task<com.google.firebase.remoteconfig.internal.b_2> firebaseRemoteActiveConfigTask = firebaseRemoteConfigs.c.b();
                    Task<com.google.firebase.remoteconfig.internal.b_2> firebaseRemoteDefaultConfigTask = firebaseRemoteConfigs.d.b();
                    // whenAllComplete waits for both loads even if one fails. The continuation
                    // runs on firebaseRemoteConfigs.b, and a kind 19 adapter then completes
                    // initTaskSource.
                    Tasks.whenAllComplete(firebaseRemoteActiveConfigTask, firebaseRemoteDefaultConfigTask)
                            .continueWithTask(firebaseRemoteConfigs.b, new x5.a_2(firebaseRemoteConfigs, firebaseRemoteActiveConfigTask, firebaseRemoteDefaultConfigTask)).addOnCompleteListener(new CallbackAdapter(
                                    initTaskSource, task));

                    return;

                }
                // This path runs only on failure, so the result set below is always false.
                ConfigReader.INSTANCE.setFetched(false);
                initTaskSource.trySetResult(task.isSuccessful());

                return;

            default:
                // Built at the kind 18 branch with the fetch task that had already succeeded. The
                // result is therefore true, and the combined load task passed in is not checked.
                TaskCompletionSource initTaskSource2 = (TaskCompletionSource) this.first;
                Task task2 = (Task) this.second;
                ConfigReader configReader2 = ConfigReader.INSTANCE;
                m_2.l(initTaskSource2, "$initTaskSource");
                ConfigReader.INSTANCE.setFetched(true);

                initTaskSource2.trySetResult(task2.isSuccessful());
        }
    }


    @Override // ListenerSet.Event
    public void invoke(Object listener) {
        switch (this.kind) {
            // Kind 5 reads playbackInfo.h for the tracks. Kinds 6 to 11 each forward their second
            // value to one listener method.
            case 5:
                r_2 playbackInfo = (r_2) this.first;
                x7.j_2 trackSelectionArray = (x7.j_2) this.second;
                ((Player.EventListener) listener).onTracksChanged(playbackInfo.h, trackSelectionArray);
                return;
            case 6:
                v_2.a_2 eventTime6 = (v_2.a_2) this.first;
                w6.a_2 metadata = (w6.a_2) this.second;
                ((v_2) listener).x(eventTime6, metadata);
                return;
            case 7:
                v_2.a_2 eventTime7 = (v_2.a_2) this.first;
                PlaybackException error = (PlaybackException) this.second;
                ((v_2) listener).l(eventTime7, error);
                return;
            case 8:
                v_2.a_2 eventTime8 = (v_2.a_2) this.first;
                List values = (List) this.second;
                ((v_2) listener).o0(eventTime8, values);
                return;
            case 9:
                v_2.a_2 eventTime9 = (v_2.a_2) this.first;
                s_2 mediaMetadata = (s_2) this.second;
                ((v_2) listener).s0(eventTime9, mediaMetadata);
                return;
            case 10:
                v_2.a_2 eventTime10 = (v_2.a_2) this.first;
                f6.c_2 decoderCounters = (f6.c_2) this.second;
                ((v_2) listener).G(eventTime10, decoderCounters);
                return;
            case 11:
                v_2.a_2 eventTime11 = (v_2.a_2) this.first;
                Player.Commands commands = (Player.Commands) this.second;
                ((v_2) listener).q0(eventTime11, commands);
                return;
            // Kind 13: listeners get the size object first, then its four fields in the order a,
            // b, c, d.
            default:
                v_2.a_2 eventTime = (v_2.a_2) this.first;
                o_2 videoSize = (o_2) this.second;
                v_2 analyticsListener = (v_2) listener;
                analyticsListener.O(eventTime, videoSize);
                analyticsListener.D(eventTime, videoSize.a, videoSize.b, videoSize.c, videoSize.d);
                return;
        }
    }


    @Override // a6.a_2.a_3
    public Object a() {
        switch (this.kind) {
            case 3:
                y5.h_2 uploader = (y5.h_2) this.first;
                Iterable events = (Iterable) this.second;
                uploader.c.i(events);
                return null;
            // Kind 4: each entry reports its count under its key with INVALID_PAYLOD. Values must
            // be Integer, and a null value throws on intValue.
            default:
                y5.h_2 uploader2 = (y5.h_2) this.first;
                Map countsByKey = (Map) this.second;
                Objects.requireNonNull(uploader2);
                for (Map.Entry entry : (Set<Map.Entry>) countsByKey.entrySet()) {
                    uploader2.i.a(((Integer) entry.getValue()).intValue(), w5.c_2.a_2.INVALID_PAYLOD, (String) entry.getKey());
                }
                return null;
        }
    }

    @Override  // o.a_2
    public Object apply(Object database) {
        switch (this.kind) {
            case 1:
                String sql = (String) this.first;
                Object[] bindArgs = (Object[]) this.second;
                ((h2.a_2) database).I(sql, bindArgs);
                return null;
            // Compiles executeQuery.a and binds parameters in list order. An empty list binds
            // nothing, and a value of any type other than null, Long, Double, String or byte[] is
            // not bound at all.
            default:
                d2.i_2.b_2 executeQuery = (d2.i_2.b_2) this.first;
                o.a_2 statementFunction = (o.a_2) this.second;
                h2.c_2 statement = ((h2.a_2) database).v(executeQuery.a);
                int i = 0;
                // Bind indexes are 1-based.
                while (i < executeQuery.b.size()) {
                    int i2 = i + 1;
                    Object param = executeQuery.b.get(i);
                    if (param == null) {
                        statement.a0(i2);
                    } else if (param instanceof Long) {
                        statement.G(i2, (Long) param);
                    } else if (param instanceof Double) {
                        statement.x(i2, (Double) param);
                    } else if (param instanceof String) {
                        statement.p(i2, (String) param);
                    } else if (param instanceof byte[]) {
                        statement.K(i2, (byte[]) param);
                    }
                    i = i2;
                }
                // The caller's function receives the bound statement, and its result is returned
                // unchanged.
                return statementFunction.apply(statement);
        }
    }

    @Override
    public Object then(Task task) {
        com.google.firebase.remoteconfig.internal.c_2 fetchHandler = (com.google.firebase.remoteconfig.internal.c_2) this.first;
        Date date = (Date) this.second;
        int[] table = com.google.firebase.remoteconfig.internal.c_2.j;
        Objects.requireNonNull(fetchHandler);
        // Kind 16. A success records status -1 with the time from date. A throttled failure
        // records 2, and any other failure records 1.
        if (task.isSuccessful()) {
            com.google.firebase.remoteconfig.internal.d_2 metadata = fetchHandler.h;
            // Holding metadata.b keeps these writes from interleaving with other edits guarded by
            // the same lock.
            synchronized (metadata.b) {
                metadata.a.edit().putInt("last_fetch_status", -1).putLong("last_fetch_time_in_millis", date.getTime()).apply();
            }
        } else {
            // A failed task with a null exception writes nothing.
            Exception exception = task.getException();
            if (exception != null) {
                if (exception instanceof FirebaseRemoteConfigFetchThrottledException) {
                    com.google.firebase.remoteconfig.internal.d_2 metadata2 = fetchHandler.h;
                    synchronized (metadata2.b) {
                        metadata2.a.edit().putInt("last_fetch_status", 2).apply();
                    }
                } else {
                    com.google.firebase.remoteconfig.internal.d_2 metadata3 = fetchHandler.h;
                    synchronized (metadata3.b) {
                        metadata3.a.edit().putInt("last_fetch_status", 1).apply();
                    }
                }
            }
        }
        // The task passes through unchanged, so the next step in the chain sees the fetch result
        // as it was.
        return task;
    }
}
