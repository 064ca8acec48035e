/*
 * Persists and reads rows of the window_stats table through Room, with each operation taking a
 * Kotlin Continuation so it can be called as a suspend function. The constructor prepares an
 * insertion adapter and a reusable delete statement, both tied to the same RoomDatabase. insert
 * and deleteOlderThan run as write transactions through CoroutinesRoom.execute. byNight runs a
 * cancellable read and maps each cursor row into a WindowStatEntity in timestamp order.
 */
package cytenex.app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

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
public final class WindowStatDao_Impl implements WindowStatDao {
  // Shared database that every operation here opens transactions and queries against.
  private final RoomDatabase __db;

  // Binds entity fields by position, so the column list in its query and the bind indexes must
  // stay in the same order.
  private final EntityInsertionAdapter<WindowStatEntity> __insertionAdapterOfWindowStatEntity;

  // Single compiled statement reused across calls; every acquire must be paired with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public WindowStatDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWindowStatEntity = new EntityInsertionAdapter<WindowStatEntity>(__db) {
      @Override
      protected String createQuery() {
        // With OR ABORT a constraint violation throws, so insert never reaches
        // setTransactionSuccessful and the row is not written.
        return "INSERT OR ABORT INTO `window_stats` (`nightId`,`ts`,`db`,`tipoTopoId`,`scoreTopo`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, WindowStatEntity entity) {
        statement.bindLong(1, entity.getNightId());
        statement.bindLong(2, entity.getTs());
        statement.bindDouble(3, entity.getDb());
        // The nullable tipoTopoId is bound as SQL NULL rather than passed to bindString.
        if (entity.getTipoTopoId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTipoTopoId());
        }
        statement.bindDouble(5, entity.getScoreTopo());
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict less-than: with cutoff 1000, a row at ts 999 is deleted and a row at ts 1000 is
        // kept.
        final String _query = "DELETE FROM window_stats WHERE ts < ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final WindowStatEntity item, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Only setTransactionSuccessful commits; if insert throws, endTransaction rolls back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWindowStatEntity.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteOlderThan(final long cutoff, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Released in the outer finally, so the statement returns to the shared slot even if
        // beginning the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cutoff);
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
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object byNight(final long nightId, final Continuation<? super List<WindowStatEntity>> continuation) {
    final String _sql = "SELECT * FROM window_stats WHERE nightId = ? ORDER BY ts";
    // Pooled query with one argument slot; it is bound here and released after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nightId);
    // Lets cancelling the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WindowStatEntity>>() {
      @Override
      public List<WindowStatEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are resolved once by name before the loop and throw if a column is
          // absent.
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
          final int _cursorIndexOfDb = CursorUtil.getColumnIndexOrThrow(_cursor, "db");
          final int _cursorIndexOfTipoTopoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoTopoId");
          final int _cursorIndexOfScoreTopo = CursorUtil.getColumnIndexOrThrow(_cursor, "scoreTopo");
          // A night with no rows yields an empty list, never null.
          final List<WindowStatEntity> _result = new ArrayList<WindowStatEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WindowStatEntity _item;
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTs;
            _tmpTs = _cursor.getLong(_cursorIndexOfTs);
            final float _tmpDb;
            // db and scoreTopo come back as float although insert binds them with bindDouble.
            _tmpDb = _cursor.getFloat(_cursorIndexOfDb);
            final String _tmpTipoTopoId;
            if (_cursor.isNull(_cursorIndexOfTipoTopoId)) {
              _tmpTipoTopoId = null;
            } else {
              _tmpTipoTopoId = _cursor.getString(_cursorIndexOfTipoTopoId);
            }
            final float _tmpScoreTopo;
            _tmpScoreTopo = _cursor.getFloat(_cursorIndexOfScoreTopo);
            _item = new WindowStatEntity(_tmpNightId,_tmpTs,_tmpDb,_tmpTipoTopoId,_tmpScoreTopo);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally frees both even when mapping a
          // row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // The entity needs no type converters, so this list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
