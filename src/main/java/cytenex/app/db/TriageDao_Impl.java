/*
 * Persists triage items in triage_items for TriageDao. Each row ties a ts to a nightId and carries
 * an optional clipPath, two float arrays kept as BLOBs through Converters, and a resolvido flag
 * stored as 0 or 1. Reads map each cursor row back through blobToFloats and a nonzero test on
 * resolvido. They come as the live pending() Flow of unresolved items, a one-shot list of every
 * item, or one item by id. Writes insert or update whole rows through adapters built in the
 * constructor, set resolvido to 1 for a batch of ids with a statement built per call, or null out
 * clipPath for one item. Each write runs in its own transaction through CoroutinesRoom.
 */
package cytenex.app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TriageDao_Impl implements TriageDao {
  // Database shared by every query, statement and transaction.
  private final RoomDatabase __db;

  // Whole-row INSERT, used only by insert.
  private final EntityInsertionAdapter<TriageItemEntity> __insertionAdapterOfTriageItemEntity;

  // embedding and envelope are FloatArray columns stored as little-endian BLOBs.
  private final Converters __converters = new Converters();

  // Whole-row UPDATE keyed by id, used only by update.
  private final EntityDeletionOrUpdateAdapter<TriageItemEntity> __updateAdapterOfTriageItemEntity;

  // Reusable UPDATE that sets clipPath to NULL for one id. Only clearClip uses it.
  private final SharedSQLiteStatement __preparedStmtOfClearClip;

  public TriageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTriageItemEntity = new EntityInsertionAdapter<TriageItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif lets an unsaved item (id 0) take the next AUTOINCREMENT id instead of id 0.
        return "INSERT OR ABORT INTO `triage_items` (`id`,`nightId`,`ts`,`clipPath`,`embedding`,`resolvido`,`envelope`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TriageItemEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getNightId());
        statement.bindLong(3, entity.getTs());
        // A null clipPath is stored as SQL NULL, the same state that clearClip produces later.
        if (entity.getClipPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getClipPath());
        }
        // Both float arrays pass through floatsToBlob before binding. The returned bytes go
        // straight to bindBlob with no null branch.
        final byte[] _tmp = __converters.floatsToBlob(entity.getEmbedding());
        statement.bindBlob(5, _tmp);
        // Stored as 1 or 0; pending() selects the rows holding 0.
        final int _tmp_1 = entity.getResolvido() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        final byte[] _tmp_2 = __converters.floatsToBlob(entity.getEnvelope());
        statement.bindBlob(7, _tmp_2);
      }
    };
    this.__updateAdapterOfTriageItemEntity = new EntityDeletionOrUpdateAdapter<TriageItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten from the item. An item read before clearClip or resolve and
        // passed here afterwards puts the old clipPath and resolvido back.
        return "UPDATE OR ABORT `triage_items` SET `id` = ?,`nightId` = ?,`ts` = ?,`clipPath` = ?,`embedding` = ?,`resolvido` = ?,`envelope` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TriageItemEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getNightId());
        statement.bindLong(3, entity.getTs());
        if (entity.getClipPath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getClipPath());
        }
        final byte[] _tmp = __converters.floatsToBlob(entity.getEmbedding());
        statement.bindBlob(5, _tmp);
        // Uses the same 1 or 0 mapping as the insert, so update can also mark an item unresolved
        // again.
        final int _tmp_1 = entity.getResolvido() ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        final byte[] _tmp_2 = __converters.floatsToBlob(entity.getEnvelope());
        statement.bindBlob(7, _tmp_2);
        // The WHERE clause matches on the entity's own id.
        statement.bindLong(8, entity.getId());
      }
    };
    this.__preparedStmtOfClearClip = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE triage_items SET clipPath = NULL WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<TriageItemEntity>> pending() {
    // Only unresolved items, newest ts first, so ts 50 is listed before ts 20.
    final String _sql = "SELECT * FROM triage_items WHERE resolvido = 0 ORDER BY ts DESC";
    // There are no placeholders. The same query object is reused on each re-run of the flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs on every write to triage_items, so resolve and insert both update the list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"triage_items"}, new Callable<List<TriageItemEntity>>() {
      @Override
      @NonNull
      public List<TriageItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfResolvido = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvido");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final List<TriageItemEntity> _result = new ArrayList<TriageItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TriageItemEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final String _tmpClipPath;
            // A NULL clipPath maps to a null String. This is the state after clearClip or an
            // insert made without a path.
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final float[] _tmpEmbedding;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            // blobToFloats turns the stored bytes back into the float array that floatsToBlob
            // wrote.
            _tmpEmbedding = __converters.blobToFloats(_tmp);
            final boolean _tmpResolvido;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfResolvido);
            // Any nonzero value reads as resolved. Under pending()'s WHERE clause only 0 reaches
            // this line.
            _tmpResolvido = _tmp_1 != 0;
            final float[] _tmpEnvelope;
            final byte[] _tmp_2;
            _tmp_2 = _cursor.getBlob(_cursorIndexOfEnvelope);
            _tmpEnvelope = __converters.blobToFloats(_tmp_2);
            _item = new TriageItemEntity(_tmpId,_tmpNightId,_tmpTs,_tmpClipPath,_tmpEmbedding,_tmpResolvido,_tmpEnvelope);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed. The query object lives as long as the flow's callable.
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

  // Reads every item once, resolved or not.
  @Override
  public Object allOnce(final Continuation<? super List<TriageItemEntity>> $completion) {
    // No ORDER BY, so the row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM triage_items";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TriageItemEntity>>() {
      @Override
      @NonNull
      public List<TriageItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfResolvido = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvido");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final List<TriageItemEntity> _result = new ArrayList<TriageItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TriageItemEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final String _tmpClipPath;
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final float[] _tmpEmbedding;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp);
            final boolean _tmpResolvido;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfResolvido);
            _tmpResolvido = _tmp_1 != 0;
            final float[] _tmpEnvelope;
            final byte[] _tmp_2;
            _tmp_2 = _cursor.getBlob(_cursorIndexOfEnvelope);
            _tmpEnvelope = __converters.blobToFloats(_tmp_2);
            _item = new TriageItemEntity(_tmpId,_tmpNightId,_tmpTs,_tmpClipPath,_tmpEmbedding,_tmpResolvido,_tmpEnvelope);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query object belongs to one call, so it is released right after use.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object byId(final long id, final Continuation<? super TriageItemEntity> $completion) {
    final String _sql = "SELECT * FROM triage_items WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TriageItemEntity>() {
      @Override
      @Nullable
      public TriageItemEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfResolvido = CursorUtil.getColumnIndexOrThrow(_cursor, "resolvido");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final TriageItemEntity _result;
          // id is the primary key, so at most one row matches; none gives null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final String _tmpClipPath;
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final float[] _tmpEmbedding;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp);
            final boolean _tmpResolvido;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfResolvido);
            _tmpResolvido = _tmp_1 != 0;
            final float[] _tmpEnvelope;
            final byte[] _tmp_2;
            _tmp_2 = _cursor.getBlob(_cursorIndexOfEnvelope);
            _tmpEnvelope = __converters.blobToFloats(_tmp_2);
            _result = new TriageItemEntity(_tmpId,_tmpNightId,_tmpTs,_tmpClipPath,_tmpEmbedding,_tmpResolvido,_tmpEnvelope);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the new row id. If the item has a nonzero id that already exists, OR ABORT throws and
  // the transaction rolls back.
  @Override
  public Object insert(final TriageItemEntity item, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The row id of the new row, which is the generated id when item.id was 0.
          final Long _result = __insertionAdapterOfTriageItemEntity.insertAndReturnId(item);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Rewrites the whole row matched by item.id, including embedding and envelope, each one encoded
  // again through floatsToBlob.
  @Override
  public Object update(final TriageItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An id that matches no row changes 0 rows and is not an error.
          __updateAdapterOfTriageItemEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Marks every listed id resolved with one statement in one transaction. Ids with no row are
  // ignored, and a repeated id only matches its row once.
  @Override
  public Object resolve(final List<Long> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement text depends on how many ids are passed, so it is built per call and
        // cannot be a SharedSQLiteStatement. Only placeholders go into the text; the ids are bound.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE triage_items SET resolvido = 1 WHERE id IN (");
        final int _inputSize = ids.size();
        // For three ids this appends ?,?,? so the SQL ends in IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Each Long is unboxed as it is bound, so a null element throws NullPointerException
        // before the transaction opens. The ids bind to positions 1 through n in list order.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The statement is built and bound outside the transaction, which wraps only the update.
        __db.beginTransaction();
        try {
          // Each matched row gets resolvido set to 1, so those items drop out of the pending()
          // list on its next emission.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Drops only the stored path. The item stays, with its arrays and resolvido, and an unknown id
  // changes nothing.
  @Override
  public Object clearClip(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearClip.acquire();
        int _argIndex = 1;
        // The single placeholder is the WHERE id.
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
          // Released even when the update throws, so the shared statement can be reused.
          __preparedStmtOfClearClip.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Converters is instantiated directly above rather than supplied through the builder, so no
    // provided converter is required.
    return Collections.emptyList();
  }
}
