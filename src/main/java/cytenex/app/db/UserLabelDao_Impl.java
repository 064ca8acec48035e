/*
 * Reads and writes rows of the user_labels table through Room. It offers a Flow of all rows, a
 * one-shot read of all rows, an insert that returns the new row id, and a delete by id. Both reads
 * turn each cursor row into a UserLabelEntity with the same column lookups, and they decode the
 * embedding BLOB with the shared Converters instance that the insert adapter uses to encode it.
 * Each write runs inside its own transaction through CoroutinesRoom.execute. The Flow re-queries
 * when the table changes, so inserts and deletes made here reach all() collectors.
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
public final class UserLabelDao_Impl implements UserLabelDao {
  // Every query, transaction and statement here runs against this database, including the two
  // helpers built in the constructor.
  private final RoomDatabase __db;

  // Built once and reused for every insert; it binds one UserLabelEntity into the five
  // placeholders of its INSERT.
  private final EntityInsertionAdapter<UserLabelEntity> __insertionAdapterOfUserLabelEntity;

  // embedding is a FloatArray column stored as a little-endian BLOB.
  private final Converters __converters = new Converters();

  // A single statement shared by all delete calls; each call acquires it, binds an id and must
  // release it.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public UserLabelDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserLabelEntity = new EntityInsertionAdapter<UserLabelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif lets an unsaved label (id 0) take the next AUTOINCREMENT id instead of id 0.
        return "INSERT OR ABORT INTO `user_labels` (`id`,`embedding`,`tipoId`,`acao`,`criadoEm`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UserLabelEntity entity) {
        // The id fills the placeholder that nullif wraps, e.g. id 0 becomes NULL and gets a fresh
        // id, while id 7 is written as 7 and the INSERT OR ABORT fails if row 7 already exists.
        statement.bindLong(1, entity.getId());
        // Unlike tipoId, the embedding has no null branch; its floats go through the Converters
        // instance that all() and allOnce() use to read them back.
        final byte[] _tmp = __converters.floatsToBlob(entity.getEmbedding());
        statement.bindBlob(2, _tmp);
        // A label may carry no type, stored as SQL NULL and read back as null.
        if (entity.getTipoId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTipoId());
        }
        // acao is stored as plain text, and readers later pass it to LabelAction.valueOf.
        statement.bindString(4, entity.getAcao());
        statement.bindLong(5, entity.getCriadoEm());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The one placeholder takes the id that delete() binds before each run.
        final String _query = "DELETE FROM user_labels WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<UserLabelEntity>> all() {
    // No ORDER BY, so the row order is whatever SQLite returns.
    final String _sql = "SELECT * FROM user_labels";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs on every write to user_labels, insert and delete alike.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"user_labels"}, new Callable<List<UserLabelEntity>>() {
      @Override
      @NonNull
      public List<UserLabelEntity> call() throws Exception {
        // This runs again on each emission of the Flow, with no cancellation signal, unlike
        // allOnce.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name, so SELECT * works in any column order; a
          // missing column throws here before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfTipoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoId");
          final int _cursorIndexOfAcao = CursorUtil.getColumnIndexOrThrow(_cursor, "acao");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criadoEm");
          // Sized from the row count, so an empty table yields an empty list, not null.
          final List<UserLabelEntity> _result = new ArrayList<UserLabelEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UserLabelEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final float[] _tmpEmbedding;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            // blobToFloats is the reading side of the floatsToBlob used in the insert adapter's
            // bind.
            _tmpEmbedding = __converters.blobToFloats(_tmp);
            final String _tmpTipoId;
            if (_cursor.isNull(_cursorIndexOfTipoId)) {
              _tmpTipoId = null;
            } else {
              _tmpTipoId = _cursor.getString(_cursorIndexOfTipoId);
            }
            final String _tmpAcao;
            _tmpAcao = _cursor.getString(_cursorIndexOfAcao);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            // The constructor takes the values in table column order: id, embedding, tipoId, acao,
            // criadoEm.
            _item = new UserLabelEntity(_tmpId,_tmpEmbedding,_tmpTipoId,_tmpAcao,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays acquired for the next re-run.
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

  // Runs the same query and row mapping as all(), but once, as a suspending call with a
  // cancellation signal so that cancelling the coroutine can abort the query.
  @Override
  public Object allOnce(final Continuation<? super List<UserLabelEntity>> $completion) {
    final String _sql = "SELECT * FROM user_labels";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<UserLabelEntity>>() {
      @Override
      @NonNull
      public List<UserLabelEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final int _cursorIndexOfTipoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoId");
          final int _cursorIndexOfAcao = CursorUtil.getColumnIndexOrThrow(_cursor, "acao");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criadoEm");
          final List<UserLabelEntity> _result = new ArrayList<UserLabelEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final UserLabelEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final float[] _tmpEmbedding;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp);
            final String _tmpTipoId;
            if (_cursor.isNull(_cursorIndexOfTipoId)) {
              _tmpTipoId = null;
            } else {
              _tmpTipoId = _cursor.getString(_cursorIndexOfTipoId);
            }
            final String _tmpAcao;
            _tmpAcao = _cursor.getString(_cursorIndexOfAcao);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            _item = new UserLabelEntity(_tmpId,_tmpEmbedding,_tmpTipoId,_tmpAcao,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike all(), the statement serves a single read, so it is released as soon as the
          // cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final UserLabelEntity label, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // endTransaction commits only after setTransactionSuccessful, so an exception from the
        // insert rolls the transaction back and reaches the caller.
        __db.beginTransaction();
        try {
          // The row id of the new row, which is the generated id when label.id was 0.
          final Long _result = __insertionAdapterOfUserLabelEntity.insertAndReturnId(label);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with the given id and returns Unit whether or not a row matched.
  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts, so the outer finally
        // returns it even if beginTransaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Deleting an id that is already gone removes nothing and is not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released even when the delete throws, so the shared statement can be reused.
          __preparedStmtOfDelete.release(_stmt);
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
