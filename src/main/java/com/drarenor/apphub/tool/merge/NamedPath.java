package com.drarenor.apphub.tool.merge;

import java.nio.file.Path;
import java.util.Objects;

/**
 * 命名路徑資訊類別。
 * <p>
 * 用於表示合併流程中的路徑資訊，包含路徑類型、名稱及實際路徑。
 * </p>
 *
 * <p>此類別的 {@link #equals(Object)} 和 {@link #hashCode()} 方法僅比對名稱和絕對路徑，
 * 忽略 type 欄位，以便於在集合中進行去重和查詢。</p>
 *
 * @see AppSourcePathManager
 * @see MergedAppPathManager
 */
public class NamedPath {
    /**
     * 路徑類型標識。
     */
    private final String type;

    /**
     * 路徑名稱。
     */
    private final String name;

    /**
     * 實際路徑。
     */
    private final Path path;

    /**
     * 建構命名路徑資訊。
     *
     * @param type 路徑類型標識，不可為 null
     * @param name 路徑名稱，不可為 null
     * @param path 路徑資訊，不可為 null
     * @throws NullPointerException 當任何參數為 null 時拋出
     */
    public NamedPath(String type, String name, Path path) {
        this.type = Objects.requireNonNull(type);
        this.name = Objects.requireNonNull(name);
        this.path = Objects.requireNonNull(path);
    }

    /**
     * 取得路徑類型。
     *
     * @return 路徑類型標識
     */
    public String getType() {
        return type;
    }

    /**
     * 取得路徑名稱。
     *
     * @return 路徑名稱
     */
    public String getName() {
        return name;
    }

    /**
     * 取得實際路徑。
     *
     * @return 路徑資訊
     */
    public Path getPath() {
        return path;
    }

    /**
     * 比較兩個 NamedPath 物件是否相等。
     * <p>
     * 相等條件：名稱相同且絕對路徑相同。
     * 注意：type 欄位不參與相等性比較。
     * </p>
     *
     * @param obj 要比較的物件
     * @return 如果兩個物件的名稱和絕對路徑都相同則回傳 true，否則回傳 false
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        NamedPath other = (NamedPath) obj;
        // The type is ignored, so two paths that differ only in type are equal, and a set keeps
        // only one of them. toAbsolutePath does not normalise, so "lib" and "./lib" compare
        // unequal.
        return name.equals(other.name) &&
                path.toAbsolutePath().equals(other.path.toAbsolutePath());
    }

    /**
     * 計算雜湊碼。
     * <p>
     * 基於名稱和絕對路徑計算，與 {@link #equals(Object)} 方法使用相同的比較邏輯。
     * </p>
     *
     * @return 此物件的雜湊碼
     */
    @Override
    public int hashCode() {
        // This must use the same fields as equals, or hash-based collections would break.
        return Objects.hash(name, path.toAbsolutePath());
    }
}
