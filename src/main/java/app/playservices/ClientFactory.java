package app.playservices;

import android.content.Context;

import app.playservices.k_2;
import app.playservices.l_2;

/**
 * クライアントファクトリ。
 */
public abstract class ClientFactory {

    /**
     * Same as create, using l_2.o as the client type.
     */
    public static k_2 createDefault(Context context) {
        return create(context, l_2.o);
    }

    public static k_2 create(Context context, l_2 clientType) {
        return new g3.d_2(context, clientType);
    }

}
