/*
 * Stores captured payment events in SQLite, keyed by source package and event id, and tags each
 * one with the user and book held in a single-row context table. Callers set the owner with
 * setIdentity and read it back as a key from captureContextKey. They pass that key to
 * captureForContext, which stores the event only if the owner has not changed since. pending lists
 * untransferred payloads, and acknowledge or claim mark them transferred or give them an owner. A
 * second table maps an active result key to the event that recorded it, together with a visibility
 * flag and the boot count. Failures leave a stored warning and show a toast.
 */
package com.talvofen.billmate.automation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CapturedEventStore extends SQLiteOpenHelper {
    /**
     * Created lazily by get from the application context, so the one shared instance does not hold
     * on to a caller's context.
     */
    private static CapturedEventStore instance;
    private final Context context;
    /**
     * visible is true only when the row's flag is set and the row was recorded during the current
     * boot.
     */
    public static final class ActiveResultRecord {
        public final String eventId; public final int windowId; public final boolean visible;
        public ActiveResultRecord(String eventId, int windowId, boolean visible) { this.eventId = eventId; this.windowId = windowId; this.visible = visible; }
    }

    public static synchronized CapturedEventStore get(Context context) {
        if (instance == null) instance = new CapturedEventStore(context.getApplicationContext());
        return instance;
    }


    public CapturedEventStore(Context context) {
        // Schema version 2, and onUpgrade supports only the step from version 1.
        super(context, "captured-events.db", null, 2);
        this.context = context;
    }

    @Override public void onCreate(SQLiteDatabase database) {
        // The composite primary key makes (package, event_id) unique, so put ignores a repeat
        // capture instead of adding a row; new rows start as PENDING.
        database.execSQL("CREATE TABLE events (package TEXT NOT NULL, event_id TEXT NOT NULL, user_id TEXT NOT NULL, book_id TEXT NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'PENDING', PRIMARY KEY(package,event_id))");
        database.execSQL("CREATE INDEX events_owner ON events(user_id,book_id,state)");
        // CHECK(id=1) allows only one row, and the row inserted next starts with an empty owner,
        // so identity always finds a row to read.
        database.execSQL("CREATE TABLE context (id INTEGER PRIMARY KEY CHECK(id=1), user_id TEXT NOT NULL, book_id TEXT NOT NULL)");
        database.execSQL("INSERT INTO context VALUES(1,'','')");
        // Holds the names of one-time imports already done; migrateLegacy checks it for its
        // marker.
        database.execSQL("CREATE TABLE migrations (name TEXT PRIMARY KEY)");
        createActiveResults(database);
    }

    /**
     * IF NOT EXISTS lets both onCreate and the version 1 to 2 upgrade run this same code.
     */
    private void createActiveResults(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS active_results (user_id TEXT NOT NULL, book_id TEXT NOT NULL, package TEXT NOT NULL, result_key TEXT NOT NULL, event_id TEXT NOT NULL, window_id INTEGER NOT NULL, boot_count INTEGER NOT NULL, visible INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(user_id,book_id,package,result_key))");
        database.execSQL("CREATE INDEX IF NOT EXISTS active_results_visible ON active_results(user_id,book_id,visible)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version pair other than 1 to 2 throws, and opening the database then fails.
        if (oldVersion != 1 || newVersion != 2) throw new IllegalStateException("Unsupported event store migration");
        createActiveResults(database);
    }

    /**
     * The error itself is not recorded. commit writes the fixed message before returning, and the
     * toast is posted to the main looper because warn is called from whatever thread hit the
     * failure.
     */
    public void warn(Exception error) {
                context.getSharedPreferences("capture_status", Context.MODE_PRIVATE).edit()
                        .putString("warning", "动账采集保存失败，请检查存储空间并核对原支付记录；已有待办未删除")
                        .commit();
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                context, "动账采集保存失败，请检查存储空间并核对原支付记录；已有待办未删除",
                Toast.LENGTH_LONG).show());
    }
    /**
     * Returns an empty string when no failure has been recorded.
     */
    public String warning() { return context.getSharedPreferences("capture_status", Context.MODE_PRIVATE).getString("warning", ""); }

    /**
     * Returns {user_id, book_id} from the single context row.
     */
    private String[] identity(SQLiteDatabase database) { try (Cursor cursor = database.rawQuery("SELECT user_id,book_id FROM context WHERE id=1", null)) { cursor.moveToFirst(); return new String[] { cursor.getString(0), cursor.getString(1) }; } }

    public synchronized void setIdentity(String userId, String bookId) {
        // A null becomes an empty string, and an empty user or book means no owner, so later
        // captures are stored unowned.
        getWritableDatabase().execSQL("UPDATE context SET user_id=?,book_id=? WHERE id=1", new Object[] { userId == null ? "" : userId, bookId == null ? "" : bookId });
    }

    /**
     * Joins user and book with a NUL character, so "u1" and "b2" give "u1\0b2"; it is empty when
     * either is missing.
     */
    public synchronized String captureContextKey() {
        String[] identity = identity(getReadableDatabase());
        return identity[0].isEmpty() || identity[1].isEmpty() ? "" : identity[0] + '\0' + identity[1];
    }

    /**
     * Runs inside the caller's transaction, so a throw here rolls back everything the caller
     * wrote.
     */
    private void put(SQLiteDatabase database, JSONObject event, String userId, String bookId) throws Exception {
        String sourcePackage = event.getString("source_package"), eventId = event.getString("source_event_id"); if (sourcePackage.isEmpty() || eventId.isEmpty()) throw new IllegalArgumentException("Missing capture identity");
        // A non-empty key is accepted only if all of these hold: it is 64 lowercase hex
        // characters; the flow is ACTIVE, or UNKNOWN with review reason missing_active_evidence or
        // possible_repeated_result; requires_review (default true) is set only with one of those
        // reasons; the window id is at least 0; the owner is set; and the package is A11Y_WECHAT
        // or A11Y_ALIPAY.
        String key = event.optString("active_result_key", "");
        // An active result key is only accepted for owned, accessibility-captured active payments
        if (!key.isEmpty() && (!key.matches("[a-f0-9]{64}") || !event.optString("payment_flow").equals("ACTIVE") && (!event.optString("payment_flow").equals("UNKNOWN") || !event.optString("review_reason").equals("missing_active_evidence") && !event.optString("review_reason").equals("possible_repeated_result")) || event.optBoolean("requires_review", true) && !event.optString("review_reason").equals("possible_repeated_result") && !event.optString("review_reason").equals("missing_active_evidence") || event.optInt("active_result_window_id", -1) < 0 || userId.isEmpty() || bookId.isEmpty() || !sourcePackage.equals("A11Y_WECHAT") && !sourcePackage.equals("A11Y_ALIPAY"))) throw new IllegalArgumentException("Invalid active result identity");
        // Writes the owner into the payload so that readers of pending see it.
        event.put("capture_user_id", userId); event.put("capture_book_id", bookId);
        ContentValues values = new ContentValues(); values.put("package", sourcePackage); values.put("event_id", eventId); values.put("user_id", userId); values.put("book_id", bookId); values.put("payload", event.toString());
        // -1 means the row was ignored or the insert failed. If the row already exists, the
        // duplicate counts as success and active_results is left as it is. Otherwise the method
        // throws.
        if (database.insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) { try (Cursor cursor = database.rawQuery("SELECT 1 FROM events WHERE package=? AND event_id=?", new String[] { sourcePackage, eventId })) { if (!cursor.moveToFirst()) throw new IllegalStateException("Capture was not persisted"); } }
        else if (!key.isEmpty()) {
            // The boot count is stored so that activeResult can tell a result from this boot apart
            // from one recorded before a reboot.
            ContentValues active = new ContentValues(); active.put("user_id", userId); active.put("book_id", bookId); active.put("package", sourcePackage); active.put("result_key", key); active.put("event_id", eventId); active.put("window_id", event.getInt("active_result_window_id")); active.put("visible", 1); active.put("boot_count", bootCount());
            // REPLACE makes the newest event take over an existing owner, package and key.
            if (database.insertWithOnConflict("active_results", null, active, SQLiteDatabase.CONFLICT_REPLACE) == -1) throw new IllegalStateException("Active result identity was not persisted");
        }
    }

    /**
     * Returns null when there is no context or no matching row, and throws when the stored owner
     * no longer matches the caller's key. The join drops mappings whose event row is missing or
     * now belongs to another owner.
     */
    public synchronized ActiveResultRecord activeResult(String sourcePackage, String key, String expectedContext) {
        if (expectedContext == null || expectedContext.isEmpty()) return null;
        try {
            SQLiteDatabase database = getReadableDatabase(); String[] identity = identity(database);
            if (!expectedContext.equals(identity[0] + '\0' + identity[1])) throw new IllegalStateException("Capture owner changed");
            ActiveResultRecord result = null;
            try (Cursor cursor = database.rawQuery("SELECT a.event_id,a.window_id,a.visible,a.boot_count FROM active_results a JOIN events e ON e.package=a.package AND e.event_id=a.event_id AND e.user_id=a.user_id AND e.book_id=a.book_id WHERE a.user_id=? AND a.book_id=? AND a.package=? AND a.result_key=?", new String[] { identity[0], identity[1], sourcePackage, key })) {
                // For example, a row with boot_count 12 is visible at boot 12 but not at 13. A
                // count of -1 makes every row not visible.
                int bootCount = bootCount();
                // A result only counts as still visible within the same boot it was recorded in
                if (cursor.moveToFirst()) result = new ActiveResultRecord(cursor.getString(0), cursor.getInt(1), cursor.getInt(2) == 1 && bootCount >= 0 && cursor.getInt(3) == bootCount);
            }
            return result;
        } catch (Exception error) { warn(error); throw new IllegalStateException("Active result lookup failed", error); }
    }

    /**
     * Reads the global boot_count setting, and gives -1 when it is absent or the read throws.
     */
    private int bootCount() { try { return Settings.Global.getInt(context.getContentResolver(), "boot_count", -1); } catch (RuntimeException error) { return -1; } }

    /**
     * Gives an empty string when activeResult finds nothing.
     */
    public synchronized String activeResultEventId(String sourcePackage, String key, String expectedContext) { ActiveResultRecord result = activeResult(sourcePackage, key, expectedContext); return result == null ? "" : result.eventId; }

    /**
     * Hides all visible results of the owner named by the key, and keeps the rows so lookups still
     * return their event ids.
     */
    public synchronized void leaveActiveResults(String expectedContext) {
        if (expectedContext == null || expectedContext.isEmpty()) return;
        // A missing separator, or one at index 0 (empty user), ends the method without any change.
        int separator = expectedContext.indexOf('\0'); if (separator <= 0) return;
        try { getWritableDatabase().execSQL("UPDATE active_results SET visible=0 WHERE user_id=? AND book_id=? AND visible=1", new Object[] { expectedContext.substring(0, separator), expectedContext.substring(separator + 1) }); }
        catch (Exception error) { warn(error); throw new IllegalStateException("Active result visit update failed", error); }
    }

    /**
     * With a null key the owner check is skipped, and the event goes to whatever owner is current,
     * even none.
     */
    public synchronized boolean capture(JSONObject event) { return captureForContext(event, null); }

    /**
     * Returns false when the owner has changed or when anything fails; a failure also calls warn.
     */
    public synchronized boolean captureForContext(JSONObject event, String expectedKey) {
        try {
            SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
            try {
                String[] identity = identity(database);
                String current = identity[0].isEmpty() || identity[1].isEmpty() ? "" : identity[0] + '\0' + identity[1];
                // Returning here leaves the transaction unmarked, so endTransaction in finally
                // commits nothing.
                if (expectedKey != null && !expectedKey.equals(current)) return false;
                put(database, event, identity[0], identity[1]);
                database.setTransactionSuccessful();
                return true;
            } finally { database.endTransaction(); }
        } catch (Exception error) { warn(error); return false; }
    }

    /**
     * Imports the shared-preferences outbox once, as unowned events. The marker row is written in
     * the same transaction, so a failed import rolls back and runs again on the next call.
     */
    public synchronized void migrateLegacy() {
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        try {
            // The transaction is marked successful before returning so that endTransaction does
            // not treat the early exit as a failure.
            try (Cursor cursor = database.rawQuery("SELECT 1 FROM migrations WHERE name='preferences-v1'", null)) { if (cursor.moveToFirst()) { database.setTransactionSuccessful(); return; } }
            JSONArray outbox = new JSONArray(context.getSharedPreferences("automation_outbox", Context.MODE_PRIVATE).getString("outbox_queue", "[]"));
            // With an empty owner, any entry that has an active result key fails put's checks, so
            // the whole import rolls back.
            for (int i = 0; i < outbox.length(); i++) put(database, outbox.getJSONObject(i), "", "");
            database.execSQL("INSERT INTO migrations VALUES('preferences-v1')"); database.setTransactionSuccessful();
        } catch (Exception error) { warn(error); } finally { database.endTransaction(); }
    }

    /**
     * Runs the legacy import first. With an owner set it returns that owner's events plus unowned
     * ones; with no owner it returns every pending event. Rows come in insertion (rowid) order.
     * After an error it returns whatever was collected before it.
     */
    public synchronized String pending() {
        migrateLegacy(); SQLiteDatabase database = getReadableDatabase(); String[] identity = identity(database); JSONArray array = new JSONArray();
        try { String sql = identity[0].isEmpty() || identity[1].isEmpty() ? "SELECT payload FROM events WHERE state='PENDING' ORDER BY rowid" : "SELECT payload FROM events WHERE state='PENDING' AND ((user_id=? AND book_id=?) OR (user_id='' AND book_id='')) ORDER BY rowid";
            try (Cursor cursor = database.rawQuery(sql, identity[0].isEmpty() || identity[1].isEmpty() ? null : identity)) { while (cursor.moveToNext()) array.put(new JSONObject(cursor.getString(0))); } } catch (Exception error) { warn(error); }
        return array.toString();
    }

    /**
     * Returns null for a null argument, a missing row, or a payload that does not parse.
     */
    public synchronized JSONObject getCapturedEvent(String packageName, String eventId) {
        if (packageName == null || eventId == null) return null;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM events WHERE package=? AND event_id=?", new String[] { packageName, eventId })) {
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } catch (Exception error) { warn(error); return null; }
    }



    /**
     * Matches on event_id alone, so the same id is marked transferred across every package and
     * owner.
     */
    public synchronized void acknowledgeByEventId(String eventId) {
        try { getWritableDatabase().execSQL("UPDATE events SET state='TRANSFERRED' WHERE event_id=?", new Object[]{eventId}); }
        catch (Exception error) { warn(error); }
    }

    /**
     * Does nothing unless the given user and book equal the current owner and neither is empty.
     * Database errors are not caught here and reach the caller.
     */
    public synchronized void acknowledge(String packageName,String eventId,String userId,String bookId){SQLiteDatabase database=getWritableDatabase();String[] identity=identity(database);if(!identity[0].equals(userId)||!identity[1].equals(bookId)||userId.isEmpty()||bookId.isEmpty())return;database.execSQL("UPDATE events SET state='TRANSFERRED' WHERE package=? AND event_id=? AND user_id=? AND book_id=?",new Object[]{packageName,eventId,userId,bookId});}
    /**
     * Moves an unowned pending event to the current owner and writes the owner into its payload.
     * When the owners differ, the method returns before marking the transaction, which writes
     * nothing. Errors are warned about and not rethrown.
     */
    public synchronized void claim(String packageName,String eventId,String userId,String bookId){SQLiteDatabase database=getWritableDatabase();database.beginTransaction();try{String[] identity=identity(database);if(!identity[0].equals(userId)||!identity[1].equals(bookId)||userId.isEmpty()||bookId.isEmpty())return;try(Cursor cursor=database.rawQuery("SELECT payload FROM events WHERE package=? AND event_id=? AND user_id='' AND book_id='' AND state='PENDING'",new String[]{packageName,eventId})){if(cursor.moveToFirst()){JSONObject event=new JSONObject(cursor.getString(0));event.put("capture_user_id",userId);event.put("capture_book_id",bookId);database.execSQL("UPDATE events SET user_id=?,book_id=?,payload=? WHERE package=? AND event_id=?",new Object[]{userId,bookId,event.toString(),packageName,eventId});}}database.setTransactionSuccessful();}catch(Exception error){warn(error);}finally{database.endTransaction();}}
}
