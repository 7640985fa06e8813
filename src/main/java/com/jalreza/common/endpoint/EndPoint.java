package com.jalreza.common.endpoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * エンドポイント管理
 */
public abstract class EndPoint {
    /// エンドポイント情報
    protected ArrayList<HashMap<EndPointType, String>> endPoints;
    /**
     * Static and shared by every endpoint subclass, so setEndPoint switches them all at once.
     */
    private static EndPointName currentEndPoint = EndPointName.PRODUCTION;

    /**
     * 現在のエンドポイント種別を取得
     *
     * @return エンドポイント種別
     */
    public static EndPointName getCurrentEndPoint() {
        return currentEndPoint;
    }

    /**
     * エンドポイント種別を設定
     *
     * @param endPointName エンドポイント種別
     */
    public static void setEndPoint(EndPointName endPointName) {
        // Callers must choose a name that every subclass in use defines, or get throws.
        currentEndPoint = endPointName;
    }

    /**
     * エンドポイントの取得
     *
     * @param key key
     * @return エンドポイント
     */
    public abstract String get(EndPointType key);
}
