/*
 * Runs a caller-supplied factory that builds an Ad Services manager from a Context, and turns a
 * NoClassDefFoundError, thrown when those classes are absent at runtime, into a null result plus a
 * debug log line.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import androidx.privacysandbox.ads.adservices.internal.AdServicesInfo;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Ad Services ライブラリロード
 */
public final class AdServicesLoader {

    /**
     * Shared instance; the private constructor leaves it the only one.
     */
    public static final AdServicesLoader INSTANCE = new AdServicesLoader();

    private AdServicesLoader() {
        // NOP
    }

    /**
     * マネージャを取得する. Ad Services のクラスが見つからない場合は null を返す.
     *
     * @param context コンテキスト
     * @param tag ログタグ
     * @param manager マネージャ生成処理
     * @return マネージャ
     */
    public Object loadAdServices(Context context, String tag, Function1 manager) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(manager, "manager");
        Object resources;
        try {
            // Only NoClassDefFoundError is caught; any other throwable from the factory reaches
            // the caller unchanged.
            resources = manager.invoke(context);
        } catch (NoClassDefFoundError th) {
            Log.d(tag,
                    "Unable to find adservices code, check manifest for uses-library tag,"
                    + " versionS=" + AdServicesInfo.INSTANCE.extServicesVersionS());
            resources = null;
        }
        return resources;
    }
}
