/*
 * Reads and writes rows of the nights table for the NightDao interface, each suspend method
 * handing a Callable to CoroutinesRoom so the SQL runs away from the caller and the result comes
 * back through the Continuation. Writes go through two adapters built once in the constructor, for
 * whole-row insert and update, or through two shared single-column UPDATE statements. Each write
 * runs in its own transaction that commits only when setTransactionSuccessful is reached. Reads
 * map every column of a cursor row into a NightEntity, turning NULL fim and revisadaEm into null.
 * all() is a Flow that re-queries whenever nights changes, while byId and latest query once.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NightDao_Impl implements NightDao {
  // The one database every method uses: adapters, shared statements, queries and transactions all
  // run against it.
  private final RoomDatabase __db;

  // Holds the INSERT for a whole NightEntity. Only insert uses it, and its compiled statement is
  // reused across calls.
  private final EntityInsertionAdapter<NightEntity> __insertionAdapterOfNightEntity;

  // Holds the UPDATE keyed by id for a whole NightEntity. Only update uses it.
  private final EntityDeletionOrUpdateAdapter<NightEntity> __updateAdapterOfNightEntity;

  // Reusable UPDATE of revisadaEm alone. markReviewed acquires, binds and releases it on every
  // call.
  private final SharedSQLiteStatement __preparedStmtOfMarkReviewed;

  // Reusable UPDATE of fim alone. close acquires, binds and releases it on every call.
  private final SharedSQLiteStatement __preparedStmtOfClose;

  // Only records the database and builds the statement holders. No SQL runs here; each holder
  // supplies its text through createQuery.
  public NightDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNightEntity = new EntityInsertionAdapter<NightEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif lets an unsaved night (id 0) take the next AUTOINCREMENT id instead of id 0.
        return "INSERT OR ABORT INTO `nights` (`id`,`inicio`,`fim`,`modeloAparelho`,`versaoLimiares`,`revisadaEm`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final NightEntity entity) {
        // Position 1 feeds nullif(?, 0): id 5 is stored as 5, while id 0 becomes NULL so SQLite
        // picks the id.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getInicio());
        // A night still in progress has no fim and is stored as NULL, which keeps it out of all().
        if (entity.getFim() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getFim());
        }
        // modeloAparelho and versaoLimiares are bound with no null branch, unlike fim and
        // revisadaEm.
        statement.bindString(4, entity.getModeloAparelho());
        statement.bindLong(5, entity.getVersaoLimiares());
        // Same null handling as fim, so an unreviewed night is stored with NULL in column 6.
        if (entity.getRevisadaEm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getRevisadaEm());
        }
      }
    };
    this.__updateAdapterOfNightEntity = new EntityDeletionOrUpdateAdapter<NightEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column is rewritten, so a caller holding a stale copy overwrites newer values
        // such as a fim or revisadaEm set since it was read.
        return "UPDATE OR ABORT `nights` SET `id` = ?,`inicio` = ?,`fim` = ?,`modeloAparelho` = ?,`versaoLimiares` = ?,`revisadaEm` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final NightEntity entity) {
        // Binding follows the SET list at positions 1 to 6. Position 7 is kept for the WHERE id.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getInicio());
        if (entity.getFim() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getFim());
        }
        statement.bindString(4, entity.getModeloAparelho());
        statement.bindLong(5, entity.getVersaoLimiares());
        if (entity.getRevisadaEm() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getRevisadaEm());
        }
        // The WHERE clause matches on the entity's own id.
        statement.bindLong(7, entity.getId());
      }
    };
    this.__preparedStmtOfMarkReviewed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nights has no revisada column; a non-null revisadaEm is what marks a night reviewed.
        final String _query = "UPDATE nights SET revisadaEm = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClose = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE nights SET fim = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final NightEntity n, final Continuation<? super Long> $completion) {
    // Passing true sends the callable to Room's transaction dispatcher, unless the caller is
    // already inside a transaction, in which case it runs directly.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If insertAndReturnId throws, for example because OR ABORT rejects a nonzero id that
        // already exists, setTransactionSuccessful is skipped and endTransaction rolls the insert
        // back. The exception then reaches the caller's coroutine.
        __db.beginTransaction();
        try {
          // The row id of the new row, which is the generated id when n.id was 0.
          final Long _result = __insertionAdapterOfNightEntity.insertAndReturnId(n);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final NightEntity n, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows changed, which is 0 when no night has this id. The
          // interface returns Unit, so that count is dropped.
          __updateAdapterOfNightEntity.handle(n);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<NightEntity>> all() {
    // Newest night first, and only nights that have a fim. A night with inicio 200 is listed
    // before one with inicio 100.
    final String _sql = "SELECT * FROM nights WHERE fim IS NOT NULL ORDER BY inicio DESC";
    // There are no placeholders, so nothing is bound. This one query object serves every re-run of
    // the flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs on every write to nights, including close, which moves a night into this list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"nights"}, new Callable<List<NightEntity>>() {
      @Override
      @NonNull
      public List<NightEntity> call() throws Exception {
        // No cancellation signal is passed here, and the cursor is read directly rather than
        // copied.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the loop.
          // getColumnIndexOrThrow throws if a column is missing from the result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "inicio");
          final int _cursorIndexOfFim = CursorUtil.getColumnIndexOrThrow(_cursor, "fim");
          final int _cursorIndexOfModeloAparelho = CursorUtil.getColumnIndexOrThrow(_cursor, "modeloAparelho");
          final int _cursorIndexOfVersaoLimiares = CursorUtil.getColumnIndexOrThrow(_cursor, "versaoLimiares");
          final int _cursorIndexOfRevisadaEm = CursorUtil.getColumnIndexOrThrow(_cursor, "revisadaEm");
          // getCount sizes the list to the row count. An empty result gives an empty list, never
          // null.
          final List<NightEntity> _result = new ArrayList<NightEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NightEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpInicio;
            _tmpInicio = _cursor.getLong(_cursorIndexOfInicio);
            final Long _tmpFim;
            // The NULL check comes first because a primitive getLong has no way to return NULL.
            if (_cursor.isNull(_cursorIndexOfFim)) {
              _tmpFim = null;
            } else {
              _tmpFim = _cursor.getLong(_cursorIndexOfFim);
            }
            final String _tmpModeloAparelho;
            _tmpModeloAparelho = _cursor.getString(_cursorIndexOfModeloAparelho);
            final int _tmpVersaoLimiares;
            _tmpVersaoLimiares = _cursor.getInt(_cursorIndexOfVersaoLimiares);
            final Long _tmpRevisadaEm;
            if (_cursor.isNull(_cursorIndexOfRevisadaEm)) {
              _tmpRevisadaEm = null;
            } else {
              _tmpRevisadaEm = _cursor.getLong(_cursorIndexOfRevisadaEm);
            }
            _item = new NightEntity(_tmpId,_tmpInicio,_tmpFim,_tmpModeloAparelho,_tmpVersaoLimiares,_tmpRevisadaEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query object stays for the next re-run.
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

  @Override
  public Object byId(final long id, final Continuation<? super NightEntity> $completion) {
    // LIMIT 1 stops the scan at the first row whose id matches.
    final String _sql = "SELECT * FROM nights WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<NightEntity>() {
      @Override
      @Nullable
      public NightEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "inicio");
          final int _cursorIndexOfFim = CursorUtil.getColumnIndexOrThrow(_cursor, "fim");
          final int _cursorIndexOfModeloAparelho = CursorUtil.getColumnIndexOrThrow(_cursor, "modeloAparelho");
          final int _cursorIndexOfVersaoLimiares = CursorUtil.getColumnIndexOrThrow(_cursor, "versaoLimiares");
          final int _cursorIndexOfRevisadaEm = CursorUtil.getColumnIndexOrThrow(_cursor, "revisadaEm");
          final NightEntity _result;
          // No matching row gives null, which the interface declares as NightEntity?.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpInicio;
            _tmpInicio = _cursor.getLong(_cursorIndexOfInicio);
            final Long _tmpFim;
            if (_cursor.isNull(_cursorIndexOfFim)) {
              _tmpFim = null;
            } else {
              _tmpFim = _cursor.getLong(_cursorIndexOfFim);
            }
            final String _tmpModeloAparelho;
            _tmpModeloAparelho = _cursor.getString(_cursorIndexOfModeloAparelho);
            final int _tmpVersaoLimiares;
            _tmpVersaoLimiares = _cursor.getInt(_cursorIndexOfVersaoLimiares);
            final Long _tmpRevisadaEm;
            if (_cursor.isNull(_cursorIndexOfRevisadaEm)) {
              _tmpRevisadaEm = null;
            } else {
              _tmpRevisadaEm = _cursor.getLong(_cursorIndexOfRevisadaEm);
            }
            _result = new NightEntity(_tmpId,_tmpInicio,_tmpFim,_tmpModeloAparelho,_tmpVersaoLimiares,_tmpRevisadaEm);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This query object serves a single call, so it goes back to the pool as soon as the
          // cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // With nights at inicio 100 and 200, this returns the one at 200, whether or not it has a fim.
  @Override
  public Object latest(final Continuation<? super NightEntity> $completion) {
    // Unlike all(), this does not filter on fim, so the night in progress is returned too.
    final String _sql = "SELECT * FROM nights ORDER BY inicio DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<NightEntity>() {
      @Override
      @Nullable
      public NightEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "inicio");
          final int _cursorIndexOfFim = CursorUtil.getColumnIndexOrThrow(_cursor, "fim");
          final int _cursorIndexOfModeloAparelho = CursorUtil.getColumnIndexOrThrow(_cursor, "modeloAparelho");
          final int _cursorIndexOfVersaoLimiares = CursorUtil.getColumnIndexOrThrow(_cursor, "versaoLimiares");
          final int _cursorIndexOfRevisadaEm = CursorUtil.getColumnIndexOrThrow(_cursor, "revisadaEm");
          final NightEntity _result;
          // An empty table gives null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpInicio;
            _tmpInicio = _cursor.getLong(_cursorIndexOfInicio);
            final Long _tmpFim;
            if (_cursor.isNull(_cursorIndexOfFim)) {
              _tmpFim = null;
            } else {
              _tmpFim = _cursor.getLong(_cursorIndexOfFim);
            }
            final String _tmpModeloAparelho;
            _tmpModeloAparelho = _cursor.getString(_cursorIndexOfModeloAparelho);
            final int _tmpVersaoLimiares;
            _tmpVersaoLimiares = _cursor.getInt(_cursorIndexOfVersaoLimiares);
            final Long _tmpRevisadaEm;
            if (_cursor.isNull(_cursorIndexOfRevisadaEm)) {
              _tmpRevisadaEm = null;
            } else {
              _tmpRevisadaEm = _cursor.getLong(_cursorIndexOfRevisadaEm);
            }
            _result = new NightEntity(_tmpId,_tmpInicio,_tmpFim,_tmpModeloAparelho,_tmpVersaoLimiares,_tmpRevisadaEm);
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

  // Stamps revisadaEm with ts for one night. An unknown id updates no row and raises nothing.
  @Override
  public Object markReviewed(final long id, final long ts,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands back the shared compiled statement when no other call holds it, so the
        // bindings are set fresh on every call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkReviewed.acquire();
        // Placeholders are numbered in SQL order, ts before id, not in parameter order.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ts);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          // The bindings are set before the transaction opens. The transaction wraps only
          // executeUpdateDelete.
          __db.beginTransaction();
          try {
            // The count of changed rows it returns is dropped.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkReviewed.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets fim for one night. Calling it again on a closed night simply overwrites the earlier fim.
  @Override
  public Object close(final long id, final long fim, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClose.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, fim);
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
          // Released even when the update throws, so the shared statement can be reused.
          __preparedStmtOfClose.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a primitive, a boxed Long or a String.
    return Collections.emptyList();
  }
}
