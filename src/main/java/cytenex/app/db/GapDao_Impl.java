/*
 * Stores a night's gaps through Room and reads them back. insert adds a row and returns its id,
 * close later writes the end time into that row through a shared UPDATE, and byNight lists a
 * night's gaps by start time, so a caller inserts, keeps the id and then closes with it. Writes
 * run in explicit transactions on Room's transaction executor and roll back on any exception. The
 * read is one-shot, is cancelled along with its coroutine and releases its query when done. All
 * members share __db and reuse the adapter and statement built in the constructor.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class GapDao_Impl implements GapDao {
  private final RoomDatabase __db;

  // Used only by insert; its column list and bind indices 1 to 5 have to stay in step.
  private final EntityInsertionAdapter<GapEntity> __insertionAdapterOfGapEntity;

  // Backs close; each call acquires the compiled statement and has to release it.
  private final SharedSQLiteStatement __preparedStmtOfClose;

  public GapDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGapEntity = new EntityInsertionAdapter<GapEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif lets an unsaved gap (id 0) take the next AUTOINCREMENT id instead of id 0.
        return "INSERT OR ABORT INTO `gaps` (`id`,`nightId`,`tsInicio`,`tsFim`,`motivo`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final GapEntity entity) {
        // With id 0, nullif turns the value into NULL and SQLite picks the id; any other id is
        // inserted as given.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getNightId());
        statement.bindLong(3, entity.getTsInicio());
        // A gap still open has no tsFim and is stored as SQL NULL until close sets it.
        if (entity.getTsFim() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getTsFim());
        }
        statement.bindString(5, entity.getMotivo());
      }
    };
    this.__preparedStmtOfClose = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Nothing here checks that fim is not before tsInicio or that the gap is still open, so
        // closing the same gap twice overwrites tsFim with the later value.
        final String _query = "UPDATE gaps SET tsFim = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final GapEntity g, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // The row id of the new row, which is the generated id when g.id was 0. Callers keep it
          // to close the gap later.
          final Long _result = __insertionAdapterOfGapEntity.insertAndReturnId(g);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object close(final long id, final long fim, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClose.acquire();
        // Placeholders are numbered in SQL order, fim before id, not in parameter order.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, fim);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is ignored: an unknown id changes nothing and raises no
            // error.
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

  @Override
  public Object byNight(final long nightId,
      final Continuation<? super List<GapEntity>> $completion) {
    // Only tsInicio is sorted, so gaps that share a start time have no defined relative order.
    final String _sql = "SELECT * FROM gaps WHERE nightId = ? ORDER BY tsInicio ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nightId);
    // Cancelling the calling coroutine triggers this signal and aborts the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GapEntity>>() {
      @Override
      @NonNull
      public List<GapEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfTsFim = CursorUtil.getColumnIndexOrThrow(_cursor, "tsFim");
          final int _cursorIndexOfMotivo = CursorUtil.getColumnIndexOrThrow(_cursor, "motivo");
          // Presized to the row count; a night without gaps yields an empty list.
          final List<GapEntity> _result = new ArrayList<GapEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GapEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            // Open gaps come back with a null tsFim rather than 0.
            final Long _tmpTsFim;
            if (_cursor.isNull(_cursorIndexOfTsFim)) {
              _tmpTsFim = null;
            } else {
              _tmpTsFim = _cursor.getLong(_cursorIndexOfTsFim);
            }
            final String _tmpMotivo;
            _tmpMotivo = _cursor.getString(_cursorIndexOfMotivo);
            // Arguments follow the GapEntity constructor order: id, nightId, tsInicio, tsFim,
            // motivo.
            _item = new GapEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpTsFim,_tmpMotivo);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after the single run, on success or failure alike.
          _statement.release();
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
