package app.ads;

import android.content.Context;
import android.util.Log;

import checks.NullChecks;
import functions.OneArgFunction;

/**
 * Ad Services ライブラリロード
 */
public final class AdServicesLoader {

    /**
     * Single shared instance; the private constructor keeps any other instance from being created.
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
    public Object loadAdServices(Context context, String tag, OneArgFunction manager) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(tag, "tag");
        NullChecks.checkParameter(manager, "manager");
        Object resources;
        // Only NoClassDefFoundError, raised when the library classes are absent at runtime,
        // becomes a null result. Any other error from the factory reaches the caller.
        try {
            resources = manager.invoke(context);
        } catch (NoClassDefFoundError th) {
            Log.d(tag,
                    "Unable to find adservices code, check manifest for uses-library tag,"
                    + " versionS=" + Credentials.INSTANCE.getVersion());
            resources = null;
        }
        return resources;
    }
}
