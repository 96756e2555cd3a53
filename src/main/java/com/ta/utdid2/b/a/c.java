/*
 * Keeps one key-value store in two copies: app-private SharedPreferences named prefName, and a
 * store of type b opened through d on a directory under external storage. The constructor reads
 * the storage state and opens the external copy. It then overwrites one copy with the other by
 * comparing "t" stamps, or "t2" stamps in alternate mode, and may stamp "t2". putString and remove
 * stage changes on lazily created editors for both copies, and nothing persists until commit,
 * which writes both, stamps "t" outside alternate mode and reopens the stores. getString reads the
 * local copy first and falls back to the external one.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.f;

import java.io.File;
import java.util.Map;

/**
 * 同时使用内存和外存保存数据的工具。
 */
public class c {

    /**
     * Used as the name for both copies, and again in commit to reopen them.
     */
    private String prefName = "";
    /**
     * Kept so that commit can open the external copy later if storage was not mounted at
     * construction.
     */
    private String dirName = "";
    private boolean enabled = false;
    /**
     * externalReadable means external storage is "mounted" or "mounted_ro"; externalWritable means
     * "mounted" only. Both are set in the constructor.
     */
    private boolean externalReadable = false;
    /**
     * Only externalWritable gates creating externalEditor; both flags are fixed at construction,
     * while commit re-reads the storage state itself.
     */
    private boolean externalWritable = false;
    /**
     * Null when context is null; reassigned after each copy into it and after each commit so that
     * reads see the committed data.
     */
    private SharedPreferences localPrefs = null;
    private b externalPrefs = null;
    /**
     * Created once in prepareEditors and reused for every later put and commit; the shown code
     * never resets it.
     */
    private SharedPreferences.Editor localEditor = null;
    /**
     * Created in prepareEditors, or in commit when the external copy is first opened there.
     */
    private b.a externalEditor = null;
    private Context mContext = null;
    /**
     * Set by openExternalDir and used to reopen the external copy.
     */
    private d externalDir = null;
    /**
     * Alternate mode: sync direction follows the "t2" stamp, and commit() does not write "t".
     */
    private boolean alternate = false;

    /**
     * 构造函数
     * @param context Context对象
     * @param dirName 外存上存储目录，如果指定的目录不存在，会进行创建
     * @param prefName SharedPreferences的名称，内存和外存保存的文件名相同
     * @param enabled true表示会使用SharedPreferences同时也使用外存方式保存，false，只会使用SharedPreferences方式进行保存
     * @param alternate true表示按t2时间戳在内存和外存之间同步数据
     */
    public c(Context context, String dirName,
        String prefName, boolean enabled, boolean alternate) {

        this.enabled = enabled;
        this.alternate = alternate;
        this.prefName = prefName;
        this.dirName = dirName;
        this.mContext = context;

        // Hold the "t" stamps read from each copy; the alternate branch replaces them with "t2"
        // values, and the final stamping step uses the values read before any copy.
        long localTime = 0;
        long externalTime = 0;

        // Without a context there is no local copy, and localTime stays 0.
        if (context != null) {
            this.localPrefs = this.mContext.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
            localTime = this.localPrefs.getLong("t", 0);
        }

        String externalState = null;
        try {
            externalState = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps the storage state onto the two flags; any state other than "mounted" or
        // "mounted_ro" leaves the external copy unopened.
        if (f.isEmpty(externalState)) {
            this.externalWritable = false;
            this.externalReadable = false;
        } else if (externalState.equals("mounted")) {
            this.externalWritable = true;
            this.externalReadable = true;
        } else if (externalState.equals("mounted_ro")) {
            this.externalReadable = true;
            this.externalWritable = false;
        } else {
            this.externalWritable = false;
            this.externalReadable = false;
        }

        // The external copy is opened only when storage is at least readable, a context exists and
        // f.isEmpty(dirName) is false.
        if ((this.externalReadable || this.externalWritable) && context != null && !f.isEmpty(dirName)) {
            this.externalDir = this.openExternalDir(dirName);
            if (this.externalDir != null) {
                try {
                    this.externalPrefs =
                        this.externalDir.open(prefName, Context.MODE_PRIVATE);
                    externalTime = this.externalPrefs.getLong("t", 0);
                    try {
                        // Example: local t=200 and external t=100 copies local over external, and
                        // a tie also copies local to external. Each copy replaces every key,
                        // stamps included, and the target is reopened so the field reflects the
                        // written data.
                        if (!this.alternate) {
                            // 以时间戳t较新的一方覆盖另一方
                            if (localTime > externalTime) {
                                this.copy(this.localPrefs, this.externalPrefs);
                                this.externalPrefs =
                                    this.externalDir.open(prefName, Context.MODE_PRIVATE);
                            } else if (localTime < externalTime) {
                                this.copy(this.externalPrefs, this.localPrefs);
                                this.localPrefs = this.mContext.getSharedPreferences(
                                    prefName, Context.MODE_PRIVATE);
                            } else if (localTime == externalTime) {
                                this.copy(this.localPrefs, this.externalPrefs);
                                this.externalPrefs =
                                    this.externalDir.open(prefName, Context.MODE_PRIVATE);
                            }
                        } else {
                            // 按时间戳t2决定同步方向
                            localTime = this.localPrefs.getLong("t2", 0);
                            try {
                                externalTime = this.externalPrefs.getLong("t2", 0);

                                // Cases in order: local t2=40 with external t2=90 copies local
                                // over external; 90 with 40 copies external over local; a zero on
                                // one side copies from the side with a positive stamp; equal
                                // stamps copy local to external.
                                if (localTime < externalTime && localTime > 0) {
                                    this.copy(this.localPrefs, this.externalPrefs);
                                    this.externalPrefs =
                                        this.externalDir.open(prefName, Context.MODE_PRIVATE);
                                } else if (localTime > externalTime && externalTime > 0) {
                                    this.copy(this.externalPrefs, this.localPrefs);
                                    this.localPrefs = this.mContext.getSharedPreferences(
                                        prefName, Context.MODE_PRIVATE);
                                } else if (localTime == 0 && externalTime > 0) {
                                    this.copy(this.externalPrefs, this.localPrefs);
                                    this.localPrefs = this.mContext.getSharedPreferences(
                                        prefName, Context.MODE_PRIVATE);
                                } else if (externalTime == 0 && localTime > 0) {
                                    this.copy(this.localPrefs, this.externalPrefs);
                                    this.externalPrefs =
                                        this.externalDir.open(prefName, Context.MODE_PRIVATE);
                                } else if (localTime == externalTime) {
                                    this.copy(this.localPrefs, this.externalPrefs);
                                    this.externalPrefs =
                                        this.externalDir.open(prefName, Context.MODE_PRIVATE);
                                }
                            } catch (Exception e1) {

                            }
                        }
                    } catch (Exception e2) {

                    }
                } catch (Exception ex) {
                    // A failure opening or reading the external copy counts as an external stamp
                    // of 0.
                    externalTime = 0;
                }
            }
        }
        // Runs when the stamps read above differ or are both 0, as on first use when neither copy
        // has been stamped. Outside alternate mode it writes the current time as "t2" to both
        // copies; in alternate mode it does so only when both stamps were 0.
        if (localTime != externalTime || (localTime == 0 && externalTime == 0)) {
            long currenttime = System.currentTimeMillis();
            if (!this.alternate ||
               (this.alternate && localTime == 0 && externalTime == 0)) {
                if (this.localPrefs != null) {
                    SharedPreferences.Editor editor = this.localPrefs.edit();
                    editor.putLong("t2", currenttime);
                    editor.commit();
                }

                try {
                    if (this.externalPrefs != null) {
                        b.a edit = this.externalPrefs.edit();
                        edit.putLong("t2", currenttime);
                        edit.commit();
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Also caches the result in externalDir; returns null when there is no external storage
     * directory.
     */
    private d openExternalDir(String dirName) {
        File file = this.makeExternalDir(dirName);
        if (file != null) {
            this.externalDir = new d(file.getAbsolutePath());
            return this.externalDir;
        }
        return null;
    }

    /**
     * Builds external storage root + separator + dirName, for example root /sdcard and dirName cfg
     * give /sdcard/cfg, creating the directory if absent; returns null only when the root is null.
     */
    private File makeExternalDir(String dirName) {
        File basePath = Environment.getExternalStorageDirectory();
        if (basePath != null) {
            File destinationDir = new File(String.format("%s%s%s",
                    basePath.getAbsolutePath(), File.separator, dirName));

            if (!destinationDir.exists()) {
                destinationDir.mkdirs();
            }
            return destinationDir;
        }
        return null;
    }

    /**
     * 把内存上的数据拷贝到外存上去。
     * @param from 内存上的SharedPreferences
     * @param to 外存对应的b对象
     */
    private void copy(SharedPreferences from, b to) {
        // Clears the destination, then rewrites every String, Integer, Long, Float and Boolean
        // entry, stamps included, in one commit; entries of any other type, such as string sets,
        // are dropped.
        if (from != null && to != null) {
            b.a out = to.edit();
            if (out != null) {
                out.clear();
                for (Map.Entry next : from.getAll().entrySet()) {
                    String key = (String) next.getKey();
                    Object value = next.getValue();

                    if (value instanceof String) {
                        out.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        out.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        out.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        out.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        out.putBoolean(key, (Boolean) value);
                    }
                }
                out.commit();
            }
        }
    }

    /**
     * 把外存上的数据拷贝到内存上去。
     * @param from 外存对应的b对象
     * @param to 内存上的SharedPreferences
     */
    private void copy(b from, SharedPreferences to) {
        // Same clear-and-rewrite as the other overload, in the opposite direction, committed once
        // at the end.
        if (from != null && to != null) {
            SharedPreferences.Editor out = to.edit();
            if (out != null) {
                out.clear();
                for (Map.Entry next : from.getAll().entrySet()) {
                    String key = (String) next.getKey();
                    Object value = next.getValue();

                    if (value instanceof String) {
                        out.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        out.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        out.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        out.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        out.putBoolean(key, (Boolean) value);
                    }
                }

                out.commit();
            }
        }
    }

    /**
     * 检查外存数据，如返回false则提交数据
     * @return 外存检查的结果，外存不可用时返回false
     */
    private boolean checkExternalFile() {
        // Because prepareEditors and getString both call this, a false fileExists() result
        // triggers commit, which writes any pending edits and reopens both copies at that moment.
        if (this.externalPrefs != null) {
            boolean result = this.externalPrefs.fileExists();
            if (!result) {
                this.commit();
            }
            return result;
        }
        return false;
    }

    /**
     * 准备编辑器，以使之能立刻向这些编辑器进行保存。
     */
    private void prepareEditors() {
        if (this.localEditor == null && this.localPrefs != null) {
            this.localEditor = this.localPrefs.edit();
        }
        // The external editor is skipped when storage was read-only at construction, so puts then
        // reach only the local copy.
        if (this.externalWritable && this.externalEditor == null
            && this.externalPrefs != null) {
            this.externalEditor = this.externalPrefs.edit();
        }
        this.checkExternalFile();
    }

    /**
     * 将一个String保存
     * @param key 数据名称
     * @param value 待保存的数据
     */
    public void putString(String key, String value) {
        // Key "t" is reserved for commit's timestamp and is ignored here; the change stays staged
        // until commit.
        if (f.isEmpty(key) || key.equals("t")) {
            return;
        }
        this.prepareEditors();
        if (this.localEditor != null) {
            this.localEditor.putString(key, value);
        }
        if (this.externalEditor != null) {
            this.externalEditor.putString(key, value);
        }
    }

    /**
     * 移除一条数据
     * @param key 数据名称
     */
    public void remove(String key) {
        // Same guard as putString; the removal takes effect only on commit.
        if (f.isEmpty(key) || key.equals("t")) {
            return;
        }
        this.prepareEditors();
        if (this.localEditor != null) {
            this.localEditor.remove(key);
        }
        if (this.externalEditor != null) {
            this.externalEditor.remove(key);
        }
    }

    /**
     * 提交数据
     */
    public boolean commit() {
        // Returns false only when an editor's commit returns false; with no editors it returns
        // true.
        boolean localResult = true;
        boolean externalResult = true;

        long currenttime = System.currentTimeMillis();
        if (this.localEditor != null) {
            // Only the local editor receives "t", so a later construction in non-alternate mode
            // compares this fresh stamp with the external one.
            if (!this.alternate && this.localPrefs != null) {
                this.localEditor.putLong("t", currenttime);
            }
            if (this.localEditor.commit()) {
                localResult = true;
            } else {
                localResult = false;
            }
        }
        // Reopened so that later reads go through a fresh SharedPreferences for the same name.
        if (this.localPrefs != null && this.mContext != null) {
            this.localPrefs = this.mContext.getSharedPreferences(
                this.prefName, Context.MODE_PRIVATE);
        }

        String externalState = null;
        try {
            externalState = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!f.isEmpty(externalState)) {
            if (externalState.equals("mounted")) { // 外存可写
                // If the external copy was unavailable at construction, it is opened now and
                // filled by copying local into it, or in alternate mode copied into local; the new
                // editor is not committed in this call.
                if (this.externalPrefs == null) {
                    d store = this.openExternalDir(this.dirName);
                    if (store != null) {
                        this.externalPrefs = store.open(this.prefName,
                            Context.MODE_PRIVATE);
                        if (!this.alternate) {
                            this.copy(this.localPrefs, this.externalPrefs);
                        } else {
                            this.copy(this.externalPrefs, this.localPrefs);
                        }
                        this.externalEditor = this.externalPrefs.edit();
                    }
                } else {
                    if (this.externalEditor != null) {
                        if (this.externalEditor.commit()) {
                            externalResult = true;
                        } else {
                            externalResult = false;
                        }
                    }
                }
            }
            // Reopens the external copy after writing; on a read-only mount, only a copy that is
            // already open is reopened.
            if (externalState.equals("mounted") || (externalState.equals("mounted_ro") && this.externalPrefs != null)) {
                try {
                    if (this.externalDir != null) {
                        this.externalPrefs =
                            this.externalDir.open(this.prefName, Context.MODE_PRIVATE);
                    }
                } catch (Exception ex) {

                }
            }
        }
        if (localResult && externalResult) {

            return true;
        }
        return false;
    }

    /**
     * 获取一个String类型的数据
     * @param key 数据名称
     * @return 对应的String数据，如果数据不存在，则返回空字符串
     */
    public String getString(String key) {
        // May commit pending edits; see checkExternalFile.
        this.checkExternalFile();
        if (this.localPrefs != null) {
            String v = this.localPrefs.getString(key, "");
            // When f.isEmpty(v) is true the external copy is consulted instead, and "" is returned
            // if neither copy has the key.
            if (!f.isEmpty(v)) {
                return v;
            }
        }
        if (this.externalPrefs != null) {
            return this.externalPrefs.getString(key, "");
        }
        return "";
    }

}
