/*
 * Finds services that answer the IDicProvider intent action, binds to the chosen ones and collects
 * one DictionaryInfo from each into a map keyed by service class name. load() resets the map,
 * builds one DicServiceConnection per matching service and binds them all under LOCK. Each
 * connection's onServiceConnected() fetches a bundle, stores the result and unbinds itself. LOCK
 * guards loading, cancelled, connections, infoMap and each connection's context, so callbacks and
 * callers see a consistent state. isLoaded() reports completion once the map holds as many results
 * as there are live connections, or after cancel2(); listDictionaryServices() lists the same
 * services with labels without binding.
 */
package com.taltero.mobile.core.dldic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.taltero.mobile.core.common.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DLDICからオプション辞書のリストを読み込むためのオブジェクトです。
 *
 * 読み込みを行うにはコンストラクタでContextを渡してからload()を呼び出します。
 * 読み込み後、isLoaded()がtrueを返すようになります。
 *
 * あるオプション辞書を読み込み対象として読み込みを開始するには、DicInfoLoader.load()を使用します。
 *
 */
public final class DicInfoLoader {

    /**
     * Used to query the package manager and to bind services; each connection keeps its own
     * reference only while it is bound.
     */
    private final Context context;
    private boolean loading;
    private boolean cancelled;
    /**
     * Connections of the current load. A connection that fails is removed, so the count checked in
     * isComplete() covers only connections that can still deliver a result.
     */
    private ArrayList connections;
    /**
     * Results keyed by service class name. It is replaced with a fresh map on every non-empty
     * load() and is null before the first one.
     */
    private Map infoMap;

    /** 読み込み状態と接続を保護するロック */
    private static final Object LOCK = new Object();

	/**
	 * DicServiceConnection.
	 */
	private final class DicServiceConnection implements ServiceConnection {

        private final String packageName;
        private final String serviceName;
        /**
         * Non-null only between bind() and the first unbind, disconnect or finished callback;
         * onServiceConnected() returns early when it is null, so a cancelled connection stores
         * nothing.
         */
        private Context context;

        /**
         * コンストラクタ.
         *
         * @param androidPackageName Android パッケージ名
         * @param serviceName 辞書サービスのクラスネーム
         */
		DicServiceConnection(final String androidPackageName, final String serviceName) {

			this.packageName = androidPackageName;
            this.serviceName = serviceName;
        }

        /**
         * 接続を切る.
         */
		void unbind() {

			// Takes LOCK so it cannot interleave with the finally block of onServiceConnected(),
			// which also unbinds and clears context; whichever runs second sees null and skips.
			synchronized (LOCK) {
                if (context != null) {

					try {
                        // unbindService throws IllegalArgumentException when the connection is no
                        // longer registered; that is logged and ignored.
                        context.unbindService(this);

					} catch (final IllegalArgumentException e) {
                        LogHelper.logErrorTagged("DlDicInfoLoader#cancel()", e.getLocalizedMessage());
					}

					context = null;
                }
            }
        }

        /**
         * 接続を行う.
         *
         * @param context コンテキスト
         */
        void bind(final Context context) {

            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, serviceName));
            synchronized (LOCK) {
                // context is set before bindService, so a callback that arrives immediately finds
                // it non-null.
                this.context = context;
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        }

		@Override
        public void onServiceConnected(final ComponentName className, final IBinder boundService) {

            Bundle bundle;
            final ClassLoader classLoader;
			// Reads the class loader under LOCK, then releases the lock before the remote call, so
			// a slow provider does not block cancel2() or isLoaded().
			synchronized (LOCK) {
                if (context == null) {
                    return;
                }
				classLoader = context.getClassLoader();
            }

			try {
                try {
					final IDicProvider provider =
						IDicProvider.Stub.asInterface(boundService);
                    // The provider fills this bundle, and it carries the caller's class loader so
                    // that getParcelable can rebuild the DicParcelable.
                    bundle = new Bundle(classLoader);
                    provider.getDictionaryData(bundle);

				} catch (final RemoteException e) {
                    // A failed remote call drops this connection from the count, so isComplete()
                    // can still reach true with one fewer result; the finally block still unbinds.
                    forgetConnection();
                    return;
                }

                final DicParcelable param = bundle.getParcelable("dldic");
                // A bundle without the dldic entry is treated like a failed call.
                if (param == null) {
                    forgetConnection();
                    return;
                }

				final DictionaryInfo dictionaryInfo = param.toDictionaryData();

                synchronized (LOCK) {
                    // Keyed by the component's class name, which is the same name that load()
                    // filters on.
                    infoMap.put(className.getClassName(), dictionaryInfo);
                }

            } finally {
				// Runs on every path, including the early returns above, so each connection
				// unbinds after its single attempt.
				synchronized (LOCK) {
                    if (context != null) {
						try {
                            context.unbindService(this);

						} catch (final IllegalArgumentException e) {
                            LogHelper.logErrorTagged("DlDicInfoLoader#unbindService()", e.getLocalizedMessage());
						}

						context = null;
                    }

					isComplete();
                }
            }
        }

        /**
         * 結果を返さない接続を完了判定の対象から外す.
         */
        private void forgetConnection() {
            // Example: with three connections where one throws RemoteException, the list shrinks
            // to two, and isComplete() becomes true once two results are stored.
            synchronized (LOCK) {
                if (connections != null) {
                    connections.remove(this);
                }
            }
        }

		@Override
        public void onServiceDisconnected(final ComponentName className) {
			synchronized (LOCK) {
                // Clearing context makes a later onServiceConnected() return early and stops
                // unbind() from calling unbindService.
                context = null;
            }
        }
    }

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
	public DicInfoLoader(final Context context) {

        this.context = context;
    };

    /**
     * 読み込んだ辞書の情報を取得する.
     * @return Map 辞書の情報
     */
    public Map getInfos() {

		synchronized (LOCK) {
            if (infoMap != null) {
				// Returns a copy, so callers can read it while callbacks keep adding to infoMap.
				return new ConcurrentHashMap(infoMap);

            } else {
				return new HashMap();
            }
        }
    }

    /**
     * 何もチェックせずにキャンセルする.
     */
	public void cancel2() {

        // Marks the load cancelled so that isComplete() returns true, unbinds every pending
        // connection and drops the list; results already in infoMap stay readable through
        // getInfos().
        synchronized (LOCK) {
            cancelled = true;
			loading = false;

			if (connections != null) {
                for (final Iterator it = connections.iterator(); it.hasNext();) {
					final DicServiceConnection c = (DicServiceConnection) it.next();
                    c.unbind();
                }
                connections.clear();
                connections = null;
            }
        }
    }

    /**
     * 読み込みが完了しているか.
     *
     * @return 読み込み完了の場合はtrue
     */
	public boolean isLoaded() {

        synchronized (LOCK) {
            return isComplete();
        }
    }

    /**
     * 設定されたすべてのオプション辞書を読み込みます.<p>
     *
     * コンストラクタで取得したContextを使用します。
     * 非同期で実行されます。
     */
	public void load(final Set<String/* サービスのClass name */> dicServices) {

        synchronized (LOCK) {
			// cancel2() also takes LOCK; Java monitors are reentrant, so calling it while holding
			// LOCK is allowed.
			if (this.loading) {
                // まだ読み込み中なのをやめる
                cancel2();
            }
        }

		// A null set means load every provider. An empty set returns here and leaves the earlier
		// infoMap untouched.
		final boolean wantsAll = (dicServices == null);
		if (!wantsAll && dicServices.size() == 0) {
            return;
        }

        synchronized (LOCK) {
            this.loading = true;
            this.cancelled = false;

            this.infoMap = new HashMap<>();
        }

        // Providers are found by an intent whose action is the IDicProvider interface name.
        Intent intent = new Intent(IDicProvider.class.getName());

        final Context context = this.context;
        final PackageManager pm = context.getPackageManager();

        final List<ResolveInfo> list = pm.queryIntentServices(intent, 0);

        final int size = list.size();

        final ArrayList<DicServiceConnection> connections = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            final ResolveInfo resolveInfo = list.get(i);
            final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            final String packageName = serviceInfo.packageName;
            final String serviceName = serviceInfo.name;
			/*
             * 読み込むサービスが決まっていない場合(=全部）か、
             * 読み込み対象の場合に読み込む
             */
            if (wantsAll || dicServices.contains(serviceName)) {
				connections.add(new DicServiceConnection(packageName, serviceName));
            }
        }

		// The list is published before any bind, so a fast callback that calls forgetConnection()
		// or isComplete() sees it.
		synchronized (LOCK) {
            this.connections = connections;
            for (Iterator it = connections.iterator(); it.hasNext();) {
				final DicServiceConnection conn = (DicServiceConnection) it.next();
                conn.bind(context);
            }
        }
    }

    /**
     * 辞書ServiceをListingする.
     * @param context 辞書Serviceに接続するためのContext
     * @return Service情報のList
     */
	public static List listDictionaryServices(final Context context) {

		final List dics = new ArrayList();
		final Intent intent = new Intent(IDicProvider.class.getName());
        final PackageManager pm = context.getPackageManager();

        final List<ResolveInfo> list = pm.queryIntentServices(intent, 0);

        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final ResolveInfo resolveInfo = list.get(i);
            final ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            final String packageName = serviceInfo.packageName;
            final String serviceName = serviceInfo.name;

            final String label = serviceInfo.loadLabel(pm).toString();

				// Every resolved service is listed, with its label loaded through the package
				// manager.
				dics.add(new DicServiceInfo(packageName, serviceName, label));
        }

		return dics;
    }

    /**
     * 読み込みがすべて完了しているかを返します。
     */
    private boolean isComplete() {

        // Cancelled loads count as complete. With no connections or no map yet, the method also
        // returns true.
        if (cancelled) {
            return true;
        }
        if (connections != null && infoMap != null) {
            final int size = connections.size();
            // Example: 3 connections and 2 stored results gives false; once the third result
            // arrives or one connection is forgotten, the sizes match and it returns true.
            if (infoMap.values().size() != size) {
                return false;
            }
        }
        return true;
    }

}
