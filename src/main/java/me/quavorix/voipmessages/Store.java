/*
 * Keeps the app's messages, per-conversation read, archive and name state, a key-value table and
 * thread ids in one SQLite database in the app's files directory, behind a lazily built singleton.
 * Building it restricts file permissions, creates tables, adds columns missing from older schemas
 * and runs one-time body rewrites guarded by kv flags. Outgoing messages are stored first with
 * negative ids through insertPending, then reconcileSent and confirmPending renumber them to, or
 * merge them into, the server's positive id. Read state and names export to JSON and merge back,
 * with per-field timestamps deciding which side wins. Unread counts include only incoming messages
 * newer than both the last-read time and an unread floor recorded at first setup.
 */
package me.quavorix.voipmessages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
	/**
	 * Set once inside the synchronized get, so only one database handle exists per process.
	 */
	private static Store instance;

	final SQLiteDatabase db;

	private Store(Context context) {
		// Limits the files directory and everything already in it to the owner before the database
		// is opened.
		lockDown(context.getFilesDir());
		db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "messages.db"), null);
		// Write-ahead logging lets reads run while another thread is writing.
		db.enableWriteAheadLogging();
		// CREATE IF NOT EXISTS leaves existing tables alone, so columns added since must be
		// checked for and added below.
		db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, did TEXT NOT NULL, contact TEXT NOT NULL, direction TEXT NOT NULL, body TEXT NOT NULL, ts INTEGER NOT NULL, kind TEXT NOT NULL DEFAULT 'sms', status TEXT NOT NULL DEFAULT 'delivered', media_json TEXT, error TEXT, sender TEXT)");
		db.execSQL("CREATE INDEX IF NOT EXISTS messages_conv ON messages (did, contact, ts)");
		db.execSQL("CREATE INDEX IF NOT EXISTS messages_ts ON messages (ts)");
		db.execSQL("CREATE TABLE IF NOT EXISTS read_state (did TEXT NOT NULL, contact TEXT NOT NULL, last_read_ts INTEGER NOT NULL, archived_at INTEGER, marked_unread INTEGER NOT NULL DEFAULT 0, name TEXT, PRIMARY KEY (did, contact))");
		db.execSQL("CREATE TABLE IF NOT EXISTS kv (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS gv_threads (did TEXT NOT NULL, contact TEXT NOT NULL, thread_id TEXT NOT NULL, PRIMARY KEY (did, contact))");
		// On a fresh database error, sender and name already exist from the CREATE statements, so
		// these are no-ops; name_ts, unread_ts and archived_ts only ever come from these ALTERs.
		if (!hasColumn("messages", "error")) db.execSQL("ALTER TABLE messages ADD COLUMN error TEXT");
		if (!hasColumn("messages", "sender")) db.execSQL("ALTER TABLE messages ADD COLUMN sender TEXT");
		if (!hasColumn("read_state", "name")) db.execSQL("ALTER TABLE read_state ADD COLUMN name TEXT");
		if (!hasColumn("read_state", "name_ts")) db.execSQL("ALTER TABLE read_state ADD COLUMN name_ts INTEGER");
		if (!hasColumn("read_state", "unread_ts")) db.execSQL("ALTER TABLE read_state ADD COLUMN unread_ts INTEGER");
		if (!hasColumn("read_state", "archived_ts")) db.execSQL("ALTER TABLE read_state ADD COLUMN archived_ts INTEGER");
		// One-time rewrite, marked done in kv: media messages whose text is only the placeholder,
		// compared case-insensitively after trimming, get an empty body.
		if (get("mms_received_stripped") == null) {
			db.execSQL("UPDATE messages SET body = '' WHERE media_json IS NOT NULL AND lower(trim(body)) = 'mms received'");
			set("mms_received_stripped", "1");
		}
		if (get("mms_sent_stripped") == null) {
			db.execSQL("UPDATE messages SET body = '' WHERE media_json IS NOT NULL AND lower(trim(body)) = 'mms sent'");
			set("mms_sent_stripped", "1");
		}
		// Written only on the very first setup; incoming messages at or before this time never
		// count as unread in conversations or hasUnread.
		if (get("unread_floor") == null) {
			set("unread_floor", String.valueOf(System.currentTimeMillis()));
		}
	}

	private boolean hasColumn(String table, String column) {
		// Column 1 of each table_info row holds the column name.
		try (var c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
			while (c.moveToNext()) {
				if (column.equals(c.getString(1))) return true;
			}
		}
		return false;
	}
	/**
	 * The application context is kept so no shorter-lived context is held. Recovery runs only when
	 * the singleton is first built: sends still pending from an earlier process are marked failed,
	 * and the resend request runs on its own thread so get returns without waiting for it.
	 */
	static synchronized Store get(Context context) {
		if (instance == null) {
			instance = new Store(context.getApplicationContext());
			var app = context.getApplicationContext();
			var stuck = instance.failOrphanedSends();
			if (!stuck.isEmpty()) {
				var resend = Relay.orphaned(app, stuck);
				new Thread(() -> Intake.requestResend(app, resend), "recover-sends").start();
			}
		}
		return instance;
	}

	/**
	 * Clearing each permission for everyone and then granting it back to the owner leaves
	 * directories owner-only rwx and files owner-only rw, recursing into subdirectories; listFiles
	 * returning null ends the walk for that directory.
	 */
	static void lockDown(File dir) {
		File[] list;
		dir.setReadable(false, false);
		dir.setWritable(false, false);
		dir.setExecutable(false, false);
		dir.setReadable(true, true);
		dir.setWritable(true, true);
		dir.setExecutable(true, true);
		if ((list = dir.listFiles()) == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				lockDown(f);
			} else {
				f.setReadable(false, false);
				f.setWritable(false, false);
				f.setReadable(true, true);
				f.setWritable(true, true);
			}
		}
	}

	/**
	 * Column positions must match the SELECT lists in getMessage, messages and recentMessages.
	 */
	private static Msg row(Cursor c) {
		var m = new Msg();
		m.id = c.getLong(0);
		m.did = c.getString(1);
		m.contact = c.getString(2);
		m.direction = c.getString(3);
		m.body = c.getString(4);
		m.ts = c.getLong(5);
		m.kind = c.getString(6);
		m.status = c.getString(7);
		m.mediaJson = c.getString(8);
		m.error = c.getString(9);
		m.sender = c.getString(10);
		return m;
	}

	/**
	 * Drops code points in the emoji and symbol ranges, variation selectors, the zero-width joiner
	 * and the keycap mark, then trims; "ok 👍" becomes "ok" and null becomes "". reconcileSent uses
	 * it as a loose body key.
	 */
	static String withoutEmoji(String s) {
		if (s == null) return "";
		var sb = new StringBuilder();
		s.codePoints().forEach(cp -> {
			boolean emoji = cp >= 0x1F000
					|| (cp >= 0x2600 && cp <= 0x27BF)
					|| (cp >= 0x2300 && cp <= 0x23FF)
					|| (cp >= 0x2B00 && cp <= 0x2BFF)
					|| (cp >= 0xFE00 && cp <= 0xFE0F)
					|| cp == 0x200D || cp == 0x20E3;
			if (!emoji) sb.appendCodePoint(cp);
		});
		return sb.toString().trim();
	}

	/**
	 * Inside one transaction: if the server row already exists, the pending row's media_json is
	 * copied onto it and the pending row is deleted; otherwise the pending row itself takes the
	 * server id and becomes delivered.
	 */
	final void confirmPending(long pendingId, long serverId) {
		db.beginTransaction();
		try {
			if (getMessage(serverId) != null) {
				var pending = getMessage(pendingId);
				if (pending != null && pending.mediaJson != null) {
					db.execSQL("UPDATE messages SET media_json = ? WHERE id = ?",
							new Object[]{pending.mediaJson, serverId});
				}
				db.execSQL("DELETE FROM messages WHERE id = ?", new Object[]{pendingId});
			} else {
				db.execSQL("UPDATE messages SET id = ?, status = 'delivered' WHERE id = ?",
						new Object[]{serverId, pendingId});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Passing null returns every conversation; true or false keeps only archived or only
	 * unarchived ones, filtered after the query. The last row is chosen by ts then id descending,
	 * so on a tie the higher id wins. Unread counts incoming rows newer than max(last_read_ts,
	 * floor): with floor 1000 and last read 500, a message at 1200 counts and one at 900 does not.
	 * failed counts negative-id rows whose send failed.
	 */
	final ArrayList<Conv> conversations(Boolean archived) {
		// A missing floor counts as 0, so only last_read_ts applies.
		var floor = Long.parseLong(get("unread_floor") == null ? "0" : get("unread_floor"));
		var convs = new ArrayList<Conv>();
		var sql = "WITH latest AS (SELECT did, contact, MAX(ts) AS mts FROM messages GROUP BY did, contact)" +
				" SELECT l.did, l.contact, l.mts, last.body, last.direction, last.sender, last.media_json," +
				" (SELECT COUNT(*) FROM messages m WHERE m.did = l.did AND m.contact = l.contact" +
				"    AND m.direction = 'in'" +
				"    AND m.ts > MAX(COALESCE(r.last_read_ts, 0), CAST(? AS INTEGER))) AS unread," +
				" r.archived_at IS NOT NULL AS arch, COALESCE(r.marked_unread, 0) AS mu, r.name," +
				" (SELECT COUNT(*) FROM messages m WHERE m.did = l.did AND m.contact = l.contact AND m.id < 0 AND m.status = 'failed') AS failed" +
				" FROM latest l" +
				" JOIN messages last ON last.id = " +
				" (SELECT id FROM messages m WHERE m.did = l.did AND m.contact = l.contact ORDER BY ts DESC, id DESC LIMIT 1)" +
				" LEFT JOIN read_state r ON r.did = l.did AND r.contact = l.contact" +
				" ORDER BY l.mts DESC";
		try (var c = db.rawQuery(sql, new String[]{String.valueOf(floor)})) {
			while (c.moveToNext()) {
				var conv = new Conv();
				conv.did = c.getString(0);
				conv.contact = c.getString(1);
				conv.lastTs = c.getLong(2);
				conv.lastBody = c.getString(3);
				conv.lastDirection = c.getString(4);
				conv.lastSender = c.getString(5);
				conv.lastMediaJson = c.getString(6);
				conv.unread = c.getInt(7);
				conv.archived = c.getInt(8) != 0;
				conv.markedUnread = c.getInt(9) != 0;
				conv.name = c.getString(10);
				conv.failed = c.getInt(11);
				if (archived != null && conv.archived != archived) continue;
				convs.add(conv);
			}
		}
		return convs;
	}

	/**
	 * Finds outgoing rows with a negative id still pending, which no live send can own once the
	 * store is freshly built. The error text depends on whether the did is a SIM line. The
	 * returned rows are re-read after the update so they carry the new status and error.
	 */
	final ArrayList failOrphanedSends() {
		var lost = new ArrayList<Long>();
		try (var c = db.rawQuery("SELECT id FROM messages WHERE id < 0 AND status = 'pending' AND direction = 'out'", null)) {
			while (c.moveToNext()) lost.add(c.getLong(0));
		}
		var failed = new ArrayList<Msg>();
		for (long id : lost) {
			var m = getMessage(id);
			if (m == null) continue;
			db.execSQL("UPDATE messages SET status = 'failed', error = ? WHERE id = ?",
					new Object[]{Sim.isSim(m.did)
							? "bubble stopped before the SIM said whether this went out. Check before retrying."
							: "bubble stopped before this finished sending, so it most likely didn't go out.", id});
			failed.add(getMessage(id));
		}
		return failed;
	}

	/**
	 * Returns null when the key has never been set.
	 */
	final String get(String key) {
		try (var c = db.rawQuery("SELECT value FROM kv WHERE key = ?", new String[]{key})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	final Msg getMessage(long id) {
		try (var c = db.rawQuery("SELECT id, did, contact, direction, body, ts, kind, status, media_json, error, sender FROM messages WHERE id = ?",
				new String[]{String.valueOf(id)})) {
			return c.moveToFirst() ? row(c) : null;
		}
	}

	final String getName(String did, String contact) {
		try (var c = db.rawQuery("SELECT name FROM read_state WHERE did = ? AND contact = ?", new String[]{did, contact})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	final String gvThread(String did, String contact) {
		try (var c = db.rawQuery("SELECT thread_id FROM gv_threads WHERE did = ? AND contact = ?",
				new String[]{did, contact})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Uses the same unread rule as conversations, so marked_unread has no effect here.
	 */
	final boolean hasUnread(String did, String contact) {
		var floor = Long.parseLong(get("unread_floor") == null ? "0" : get("unread_floor"));
		try (var c = db.rawQuery("SELECT EXISTS (SELECT 1 FROM messages m LEFT JOIN read_state r" +
						" ON r.did = m.did AND r.contact = m.contact" +
						" WHERE m.did = ? AND m.contact = ? AND m.direction = 'in'" +
						" AND m.ts > MAX(COALESCE(r.last_read_ts, 0), CAST(? AS INTEGER)))",
				new String[]{did, contact, String.valueOf(floor)})) {
			return c.moveToFirst() && c.getInt(0) != 0;
		}
	}

	// Pending messages get negative ids below every existing one until the server confirms them.
	final long insertPending(Msg m) {
		// MIN(id) is NULL on an empty table, which becomes 0 and then -1. Ids {-3, 5, 8} give -4;
		// only positive ids, such as a minimum of 5, still give -1.
		try (var c = db.rawQuery("SELECT MIN(id) FROM messages", null)) {
			var min = c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
			m.id = Math.min(-1, min - 1);
		}
		m.status = "pending";
		var queued = new ArrayList<Msg>();
		queued.add(m);
		// Goes through upsert so the same un-archiving rule applies to outgoing messages.
		upsert(queued);
		return m.id;
	}

	final ArrayList messages(String did, String contact) {
		var msgs = new ArrayList<Msg>();
		// Ordered by ts then id, so at equal ts a pending negative id sorts before confirmed ones.
		try (var c = db.rawQuery("SELECT id, did, contact, direction, body, ts, kind, status, media_json, error, sender FROM messages WHERE did = ? AND contact = ? ORDER BY ts, id",
				new String[]{did, contact})) {
			while (c.moveToNext()) msgs.add(row(c));
		}
		return msgs;
	}

	/**
	 * Only names set through setName have name_ts; a cleared name is exported as JSON null so the
	 * clearing carries over.
	 */
	final JSONArray namesExport() {
		var out = new JSONArray();
		try (var c = db.rawQuery("SELECT did, contact, name, name_ts FROM read_state WHERE name_ts IS NOT NULL", null)) {
			while (c.moveToNext()) {
				var j = new JSONObject();
				try {
					j.put("did", c.getString(0)).put("contact", c.getString(1))
							.put("name", c.isNull(2) ? JSONObject.NULL : c.getString(2))
							.put("ts", c.getLong(3));
				} catch (JSONException ignored) {
				}
				out.put(j);
			}
		}
		return out;
	}

	/**
	 * Last writer wins by name_ts; equal timestamps keep the local name. A missing key throws and
	 * stops the loop, and entries already applied stay, since there is no transaction.
	 */
	final void namesImport(JSONArray names) throws JSONException {
		for (int i = 0; i < names.length(); i++) {
			var n = names.getJSONObject(i);
			var did = n.getString("did");
			var contact = n.getString("contact");
			var ts = n.getLong("ts");
			long local;
			try (var c = db.rawQuery("SELECT COALESCE(name_ts, 0) FROM read_state" +
					" WHERE did = ? AND contact = ?", new String[]{did, contact})) {
				local = c.moveToFirst() ? c.getLong(0) : 0;
			}
			if (ts > local) setName(did, contact, n.isNull("name") ? null : n.getString("name"), ts);
		}
	}

	/**
	 * Nullable timestamps are written as JSON null rather than left out.
	 */
	final JSONArray readStateExport() {
		var out = new JSONArray();
		try (var c = db.rawQuery("SELECT did, contact, last_read_ts, marked_unread, unread_ts, archived_at, archived_ts FROM read_state", null)) {
			while (c.moveToNext()) {
				try {
					out.put(new JSONObject()
							.put("did", c.getString(0)).put("contact", c.getString(1))
							.put("lastRead", c.getLong(2))
							.put("markedUnread", c.getInt(3) != 0)
							.put("unreadTs", c.isNull(4) ? JSONObject.NULL : c.getLong(4))
							.put("archivedAt", c.isNull(5) ? JSONObject.NULL : c.getLong(5))
							.put("archivedTs", c.isNull(6) ? JSONObject.NULL : c.getLong(6)));
				} catch (JSONException ignored) {
				}
			}
		}
		return out;
	}

	/**
	 * Runs as one transaction, so a malformed entry rolls back the whole import. Last read takes
	 * the larger value; marked_unread follows whichever side has the newer unread_ts, and
	 * archived_at follows the newer archived_ts. Example: local unread_ts 200 with marked 1,
	 * incoming unreadTs 300 with markedUnread false, gives marked 0 and unread_ts 300.
	 */
	final void readStateImport(JSONArray entries) throws JSONException {
		db.beginTransaction();
		try {
			for (int i = 0; i < entries.length(); i++) {
				var rs = entries.getJSONObject(i);
				var did = rs.getString("did");
				var contact = rs.getString("contact");
				long lastRead;
				int marked;
				long unreadTs;
				Long archivedAt;
				long archivedTs;
				try (var c = db.rawQuery("SELECT last_read_ts, marked_unread, COALESCE(unread_ts, 0)," +
						" archived_at, COALESCE(archived_ts, 0) FROM read_state" +
						" WHERE did = ? AND contact = ?", new String[]{did, contact})) {
					if (c.moveToFirst()) {
						lastRead = c.getLong(0);
						marked = c.getInt(1);
						unreadTs = c.getLong(2);
						archivedAt = c.isNull(3) ? null : c.getLong(3);
						archivedTs = c.getLong(4);
					} else {
						lastRead = 0;
						marked = 0;
						unreadTs = 0;
						archivedAt = null;
						archivedTs = 0;
					}
				}
				// isNull is also true for a missing key, so absent timestamps count as 0 and never
				// win.
				var unreadTsOther = rs.isNull("unreadTs") ? 0 : rs.optLong("unreadTs");
				var archivedTsOther = rs.isNull("archivedTs") ? 0 : rs.optLong("archivedTs");
				if (unreadTsOther > unreadTs) {
					unreadTs = unreadTsOther;
					marked = rs.optBoolean("markedUnread") ? 1 : 0;
				}
				if (archivedTsOther > archivedTs) {
					archivedTs = archivedTsOther;
					archivedAt = rs.isNull("archivedAt") ? null : rs.optLong("archivedAt");
				}
				// optLong returns 0 for a missing key, so the local value is kept.
				var read = Math.max(lastRead, rs.optLong("lastRead"));
				// A 0 timestamp is stored as NULL; the name columns are not in the update, so
				// names survive the merge.
				db.execSQL("INSERT INTO read_state (did, contact, last_read_ts, marked_unread," +
								" unread_ts, archived_at, archived_ts)" +
								" VALUES (?, ?, ?, ?, ?, ?, ?)" +
								" ON CONFLICT(did, contact) DO UPDATE SET" +
								" last_read_ts = excluded.last_read_ts," +
								" marked_unread = excluded.marked_unread," +
								" unread_ts = excluded.unread_ts," +
								" archived_at = excluded.archived_at," +
								" archived_ts = excluded.archived_ts",
						new Object[]{did, contact, read, marked, unreadTs == 0 ? null : unreadTs,
								archivedAt, archivedTs == 0 ? null : archivedTs});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	final ArrayList recentMessages(String did, String contact) {
		var msgs = new ArrayList<Msg>();
		// Takes the newest 60 rows, then re-sorts them oldest first for display.
		try (var c = db.rawQuery("SELECT * FROM (SELECT id, did, contact, direction, body, ts, kind, status, media_json, error, sender FROM messages WHERE did = ? AND contact = ?" +
				" ORDER BY ts DESC, id DESC LIMIT 60) ORDER BY ts, id", new String[]{did, contact})) {
			while (c.moveToNext()) msgs.add(row(c));
		}
		return msgs;
	}

	// Matches confirmed outgoing messages to local pending/failed ones, preferring an exact body match.
	final void reconcileSent(ArrayList<Msg> fetched) {
		var chronological = new ArrayList<>(fetched);
		// Handled oldest first so earlier confirmations claim earlier local copies; a claimed row
		// loses its negative id and can't be matched again.
		chronological.sort(Comparator.comparingLong(m -> m.ts));
		for (var m : chronological) {
			// Incoming messages and ones not yet confirmed have nothing to match against.
			if (m.in() || m.id < 0) continue;
			var key = withoutEmoji(m.body);
			long exact = 0;
			long fallback = 0;
			// Window runs from 15 minutes before to 2 minutes after the server timestamp, earliest
			// candidates first.
			try (var c = db.rawQuery("SELECT id, body FROM messages WHERE id < 0" +
							" AND status IN ('pending','failed') AND direction = 'out'" +
							" AND did = ? AND contact = ? AND ts BETWEEN ? AND ?" +
							" ORDER BY ts, id DESC",
					new String[]{m.did, m.contact, String.valueOf(m.ts - 15 * 60_000L),
							String.valueOf(m.ts + 2 * 60_000L)})) {
				// An exact body match ends the search at once; the fallback is the first
				// emoji-stripped match and is used only if no exact one turns up. With server body
				// "hi 😀" and local rows "hi" then "hi 😀", the first sets the fallback and the
				// second wins as exact.
				while (c.moveToNext() && exact == 0) {
					var body = c.getString(1) == null ? "" : c.getString(1);
					if (body.equals(m.body)) {
						exact = c.getLong(0);
						break;
					}
					if (fallback == 0 && withoutEmoji(body).equals(key)) {
						fallback = c.getLong(0);
					}
				}
			}
			var pending = exact != 0 ? exact : fallback;
			if (pending != 0) {
				confirmPending(pending, m.id);
			}
		}
	}

	/** Removes one message row and has the open screens repaint. */
	final void delete(long id) {
		db.execSQL("DELETE FROM messages WHERE id = ?", new Object[]{id});
		Sync.changed();
	}

	/**
	 * Inserts or overwrites the value for the key.
	 */
	final void set(String key, String value) {
		db.execSQL("INSERT INTO kv (key, value) VALUES (?, ?)" +
				" ON CONFLICT(key) DO UPDATE SET value = excluded.value", new Object[]{key, value});
	}

	/**
	 * Fills in one entry of the media array; width and height are written only when w > 0.
	 * Malformed JSON or an index out of range leaves the row unchanged.
	 */
	final void setMediaFile(long id, int index, String file, String mime, int w, int h) {
		var m = getMessage(id);
		if (m == null) return;
		try {
			var arr = new JSONArray(m.mediaJson);
			var o = arr.getJSONObject(index);
			o.put("file", file);
			if (mime != null) o.put("mime", mime);
			if (w > 0) {
				o.put("width", w);
				o.put("height", h);
			}
			db.execSQL("UPDATE messages SET media_json = ? WHERE id = ?", new Object[]{arr.toString(), id});
		} catch (JSONException ignored) {
		}
	}

	final void setName(String did, String contact, String name, long ts) {
		// A blank or whitespace-only name is stored as NULL, which clears it; name_ts records
		// when, for namesImport to compare.
		var value = name == null || name.trim().isEmpty() ? null : name.trim();
		db.execSQL("INSERT INTO read_state (did, contact, last_read_ts, name, name_ts) VALUES (?, ?, 0, ?, ?)" +
				" ON CONFLICT(did, contact) DO UPDATE SET name = excluded.name," +
				" name_ts = excluded.name_ts",
				new Object[]{did, contact, value, ts});
	}

	/**
	 * Insert-only: a row whose id already exists is skipped, not updated, and only new rows are
	 * returned. The error column is never written here.
	 */
	final ArrayList upsert(ArrayList<Msg> msgs) {
		var inserted = new ArrayList<Msg>();
		db.beginTransaction();
		try {
			for (var m : msgs) {
				var v = new ContentValues();
				v.put("id", m.id);
				v.put("did", m.did);
				v.put("contact", m.contact);
				v.put("direction", m.direction);
				v.put("body", m.body == null ? "" : m.body);
				v.put("ts", m.ts);
				v.put("status", m.status);
				v.put("kind", m.kind);
				v.put("media_json", m.mediaJson);
				v.put("sender", m.sender);
				if (db.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
					inserted.add(m);
					// A new message newer than the conversation's archive time un-archives it:
					// archived_at 1000 with a message at 1500 clears it, while one at 900 leaves
					// it archived.
					db.execSQL("UPDATE read_state SET archived_at = NULL" +
									" WHERE did = ? AND contact = ? AND archived_at IS NOT NULL" +
									" AND archived_at < ?",
							new Object[]{m.did, m.contact, m.ts});
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return inserted;
	}

	/**
	 * One row of conversations: the latest message's fields plus unread, failed-send and archive
	 * state.
	 */
	static final class Conv {
		String did, contact, lastBody, lastDirection, lastSender, lastMediaJson, name;
		long lastTs;
		int unread;
		int failed;
		boolean archived, markedUnread;
	}

	static final class Msg {
		long id;
		String did;
		String contact;
		String direction;
		String body = "";
		long ts;
		String kind = "sms";
		/**
		 * Defaults match the column defaults in the messages table.
		 */
		String status = "delivered";
		String mediaJson;
		String error;
		String sender;

		final boolean in() {
			return "in".equals(direction);
		}

		/**
		 * Returns an empty list when there is no media or the JSON can't be parsed.
		 */
		final ArrayList<JSONObject> media() {
			var list = new ArrayList<JSONObject>();
			if (mediaJson == null) return list;
			try {
				var arr = new JSONArray(mediaJson);
				for (int i = 0; i < arr.length(); i++) list.add(arr.getJSONObject(i));
			} catch (JSONException ignored) {
			}
			return list;
		}
	}
}
