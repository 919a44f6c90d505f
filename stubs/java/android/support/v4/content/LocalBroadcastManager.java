// Stand-in for the Android support library's LocalBroadcastManager (not served by any registry here), built on the
// framework: in-process broadcasts to the receivers whose IntentFilter matches, delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

public final class LocalBroadcastManager {

    private static final String TAG = "LocalBroadcastManager";
    private static final Object sLock = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<ReceiverRecord> mReceivers = new ArrayList<ReceiverRecord>();

    private static final class ReceiverRecord {
        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;
        volatile boolean mDead;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    // One instance per application context.
    public static LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        synchronized (sLock) {
            // Unlike the support library, which makes its instance once and keeps it, this stub
            // replaces the instance when called with a different application context, dropping the
            // receivers registered on the old one.
            if (sInstance == null || sInstance.mAppContext != appContext) {
                sInstance = new LocalBroadcastManager(appContext);
            }
            return sInstance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            Iterator<ReceiverRecord> it = mReceivers.iterator();
            while (it.hasNext()) {
                ReceiverRecord record = it.next();
                if (record.mReceiver == receiver) {
                    record.mDead = true;
                    it.remove();
                }
            }
        }
    }

    // Posts the delivery to the main looper; a receiver unregistered before its turn is skipped.
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        final ArrayList<ReceiverRecord> targets = new ArrayList<ReceiverRecord>();
        synchronized (mReceivers) {
            for (ReceiverRecord record : mReceivers) {
                if (record.mFilter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), TAG) >= 0) {
                    targets.add(record);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : targets) {
                    if (!record.mDead) {
                        record.mReceiver.onReceive(mAppContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
