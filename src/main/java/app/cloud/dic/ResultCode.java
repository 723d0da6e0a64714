/*
 * Holds the image update time and URL parsed from the image info response.
 */
package app.cloud.dic;

/**
 * 画像情報の更新時刻とURL
 */
public final class ResultCode {

    /** 更新時刻 */
    public final int updateTime;

    /** URL */
    public final String url;

    public ResultCode(int updateTime, String url) {
        this.updateTime = updateTime;
        this.url = url;
    }
}
