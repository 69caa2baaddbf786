package com.drarenor.apphub.tool.merge;

/**
 * 合併處理結果封裝類別。
 * <p>
 * 用於表示合併處理器執行後的結果狀態，包含成功/失敗標記、結果資料及錯誤訊息。
 * 作為 {@link MergeProcessor#execute} 的回傳值。
 * </p>
 *
 * <p>此類別提供兩種建構方式：
 * <ul>
 *   <li>{@link #ok(Object)} - 建立成功結果</li>
 *   <li>{@link #fail(String)} - 建立失敗結果</li>
 * </ul>
 * </p>
 *
 * @param <T> 結果資料的類型
 * @see MergeProcessor
 */
public record MergeResult<T>(T result, boolean success, String message) {
    /**
     * 建立成功的處理結果。
     * <p>
     * 當處理器成功完成操作時呼叫，message 欄位將設為 "OK"。
     * </p>
     *
     * @param result 處理結果資料
     * @param <T> 結果資料的類型
     * @return 表示成功的 MergeResult 實例
     */
    public static <T> MergeResult<T> ok(T result) {
        // ok(null) is still a success, so callers should test success rather than whether result
        // is null.
        return new MergeResult<>(result, true, "OK");
    }

    /**
     * 建立失敗的處理結果。
     * <p>
     * 當處理器執行失敗時呼叫，result 欄位將為 null。
     * 錯誤訊息可用於日誌記錄和使用者通知。
     * </p>
     *
     * @param message 錯誤訊息描述失敗原因
     * @param <T> 結果資料的類型
     * @return 表示失敗的 MergeResult 實例
     */
    public static <T> MergeResult<T> fail(String message) {
        return new MergeResult<>(null, false, message);
    }

    /**
     * 檢查處理結果是否為失敗狀態。
     *
     * @return 如果結果為失敗則回傳 true，否則回傳 false
     */
    public boolean isFailure() {
        return !success;
    }
}
