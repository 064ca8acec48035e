/*
 * Stores and reads pins in the pinned table for PinnedDao. Each pin names a target by the pair
 * alvoTipo and alvoId, with a note and a criadoEm time. Reads come three ways: a live Flow that
 * re-emits on any change to pinned, a one-shot list, or a count for one target. Writes insert a
 * whole row, delete by target, or rewrite a note by row id. Every call is handed to CoroutinesRoom
 * as a Callable, and every write runs in its own transaction. Nothing keeps targets unique, so
 * isPinned and unpin both act on all rows of a target at once.
 */
package cytenex.app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PinnedDao_Impl implements PinnedDao {
  // Database shared by every method for queries and transactions.
  private final RoomDatabase __db;

  // Whole-row INSERT, used only by insert.
  private final EntityInsertionAdapter<PinnedEntity> __insertionAdapterOfPinnedEntity;

  // Reusable DELETE keyed by target rather than by row id. Only unpin uses it.
  private final SharedSQLiteStatement __preparedStmtOfUnpin;

  // Reusable UPDATE of nota keyed by row id. Only setNote uses it.
  private final SharedSQLiteStatement __preparedStmtOfSetNote;

  public PinnedDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPinnedEntity = new EntityInsertionAdapter<PinnedEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif lets an unsaved pin (id 0) take the next AUTOINCREMENT id. The table has no
        // unique key on the target, so pinning the same target twice adds a second row.
        return "INSERT OR ABORT INTO `pinned` (`id`,`alvoTipo`,`alvoId`,`nota`,`criadoEm`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PinnedEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getAlvoTipo());
        statement.bindLong(3, entity.getAlvoId());
        // alvoTipo and nota are bound with bindString and have no null branch.
        statement.bindString(4, entity.getNota());
        // criadoEm is the value both all() and allOnce sort on, newest first.
        statement.bindLong(5, entity.getCriadoEm());
      }
    };
    this.__preparedStmtOfUnpin = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pinned WHERE alvoTipo = ? AND alvoId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetNote = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pinned SET nota = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<PinnedEntity>> all() {
    // Newest pin first, so criadoEm 300 is listed before criadoEm 100. Pins with equal criadoEm
    // have no set order.
    final String _sql = "SELECT * FROM pinned ORDER BY criadoEm DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs on every write to pinned, so pin, unpin and note edits all re-emit.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pinned"}, new Callable<List<PinnedEntity>>() {
      @Override
      @NonNull
      public List<PinnedEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAlvoTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "alvoTipo");
          final int _cursorIndexOfAlvoId = CursorUtil.getColumnIndexOrThrow(_cursor, "alvoId");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criadoEm");
          // An empty table yields an empty list.
          final List<PinnedEntity> _result = new ArrayList<PinnedEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PinnedEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpAlvoTipo;
            _tmpAlvoTipo = _cursor.getString(_cursorIndexOfAlvoTipo);
            final long _tmpAlvoId;
            _tmpAlvoId = _cursor.getLong(_cursorIndexOfAlvoId);
            final String _tmpNota;
            _tmpNota = _cursor.getString(_cursorIndexOfNota);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            _item = new PinnedEntity(_tmpId,_tmpAlvoTipo,_tmpAlvoId,_tmpNota,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed. The query object is kept for the next re-run of the flow.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The flow reuses this statement on every re-run, so it is released only with the callable.
        _statement.release();
      }
    });
  }

  // A one-shot snapshot with the same SQL and order as all(), for callers that need the list once
  // rather than as a stream.
  @Override
  public Object allOnce(final Continuation<? super List<PinnedEntity>> $completion) {
    final String _sql = "SELECT * FROM pinned ORDER BY criadoEm DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PinnedEntity>>() {
      @Override
      @NonNull
      public List<PinnedEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAlvoTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "alvoTipo");
          final int _cursorIndexOfAlvoId = CursorUtil.getColumnIndexOrThrow(_cursor, "alvoId");
          final int _cursorIndexOfNota = CursorUtil.getColumnIndexOrThrow(_cursor, "nota");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criadoEm");
          final List<PinnedEntity> _result = new ArrayList<PinnedEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PinnedEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpAlvoTipo;
            _tmpAlvoTipo = _cursor.getString(_cursorIndexOfAlvoTipo);
            final long _tmpAlvoId;
            _tmpAlvoId = _cursor.getLong(_cursorIndexOfAlvoId);
            final String _tmpNota;
            _tmpNota = _cursor.getString(_cursorIndexOfNota);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            _item = new PinnedEntity(_tmpId,_tmpAlvoTipo,_tmpAlvoId,_tmpNota,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query object serves one call, so it is released to the pool right after the
          // cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns how many rows name this target, not a boolean. A target pinned twice gives 2 and an
  // unpinned one gives 0, so a truth test needs a value above 0.
  @Override
  public Object isPinned(final String tipo, final long id,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM pinned WHERE alvoTipo = ? AND alvoId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // tipo fills alvoTipo and id fills alvoId, in the order the placeholders appear in the SQL.
    _statement.bindString(_argIndex, tipo);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) always yields exactly one non-null row, so the 0 fallback only guards the
          // non-null Int the interface promises.
          final int _result;
          if (_cursor.moveToFirst()) {
            // Column 0 is the only column, the COUNT(*) value.
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No duplicate check happens before the insert. A second pin for the same target succeeds and
  // gets its own id, so callers wanting one pin per target must check isPinned first.
  @Override
  public Object insert(final PinnedEntity pinned, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // A nonzero id that already exists makes OR ABORT throw. setTransactionSuccessful is then
        // never reached, so the transaction rolls back.
        __db.beginTransaction();
        try {
          // The row id of the new row, which is the generated id when pinned.id was 0.
          final Long _result = __insertionAdapterOfPinnedEntity.insertAndReturnId(pinned);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes by target rather than by row id, so id here is an alvoId, not a pin's own id.
  @Override
  public Object unpin(final String tipo, final long id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire reuses the compiled DELETE when it is free, so both placeholders are rebound on
        // each call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUnpin.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, tipo);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Removes every row for the target, duplicates included.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released even when the delete throws, so the shared statement can be reused.
          __preparedStmtOfUnpin.release(_stmt);
        }
      }
    }, $completion);
  }

  // Here id is the pin's own row id, unlike in unpin and isPinned, where it is an alvoId. An
  // unknown id changes nothing and raises nothing.
  @Override
  public Object setNote(final long id, final String nota,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetNote.acquire();
        // Placeholders are numbered in SQL order, nota before id, not in parameter order.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, nota);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetNote.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a primitive or a String.
    return Collections.emptyList();
  }
}
