package com.ta.utdid2.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 外存上的数据，和SharedPreferences一样按类型保存String、Integer、Long、Float和Boolean。
 * The file is read when the store is opened and written whole by each editor commit.
 */
public class b {

    private final File file;
    /**
     * The whole store lives in memory; after the constructor, getters never read the file.
     */
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public b(File file) {
        this.file = file;
        // The file is read only here, so a store opened before another one commits never sees that
        // commit.
        read();
    }

    /**
     * A missing or unreadable file counts as an empty store; the next commit writes it anew.
     */
    @SuppressWarnings("unchecked")
    private void read() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(this.file))) {
            this.values.putAll((Map<String, Object>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            // left empty
        }
    }

    private boolean write() {
        // The whole map is written each time, replacing what the file held.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(this.file))) {
            out.writeObject(this.values);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public long getLong(String key, long defValue) {
        // putInt stores an Integer, so getLong on that key throws ClassCastException instead of
        // returning defValue.
        Long v = (Long) this.values.get(key);
        return v != null ? v : defValue;
    }

    public String getString(String key, String defValue) {
        String v = (String) this.values.get(key);
        return v != null ? v : defValue;
    }

    public Map<String, ?> getAll() {
        // A copy, so changes to the returned map do not reach the store.
        return new HashMap<String, Object>(this.values);
    }

    /**
     * @return 编辑器
     */
    public a edit() {
        return new a();
    }

    /**
     * 检查外存上的文件
     * @return false once the file is gone
     */
    public boolean fileExists() {
        return this.file.exists();
    }

    /**
     * 编辑器：改动在commit()之前只记录下来。
     */
    public class a {

        /** Marks a removed key among the changes. */
        private final Object removed = new Object();
        /**
         * A later put for the same key replaces the earlier change, so the last call for a key
         * wins.
         */
        private final Map<String, Object> changes = new LinkedHashMap<String, Object>();
        private boolean clear = false;

        public a putString(String key, String value) {
            return put(key, value);
        }

        public a putInt(String key, int value) {
            return put(key, value);
        }

        public a putLong(String key, long value) {
            return put(key, value);
        }

        public a putFloat(String key, float value) {
            return put(key, value);
        }

        public a putBoolean(String key, boolean value) {
            return put(key, value);
        }

        /**
         * 移除一条数据
         */
        public a remove(String key) {
            return put(key, this.removed);
        }

        /**
         * 清空数据；commit时先于其他改动执行
         */
        public a clear() {
            this.clear = true;
            return this;
        }

        private a put(String key, Object value) {
            this.changes.put(key, value);
            return this;
        }

        /**
         * Applies the changes and writes the whole store to its file.
         * @return true when the file was written
         */
        public boolean commit() {
            // Clear goes first, so edit().clear().putString(k, v).commit() leaves only k.
            if (this.clear) {
                values.clear();
                this.clear = false;
            }
            for (Map.Entry<String, Object> change : this.changes.entrySet()) {
                if (change.getValue() == this.removed) {
                    values.remove(change.getKey());
                } else {
                    values.put(change.getKey(), change.getValue());
                }
            }
            // Pending changes and the clear flag are reset, so the editor can be reused. values
            // keeps the changes even when write() fails.
            this.changes.clear();
            return write();
        }
    }
}
