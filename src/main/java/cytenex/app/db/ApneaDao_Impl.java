/*
 * Stores and reads rows of the apnea_events table as ApneaEventEntity objects over a Room
 * database. Inserts go through one insertion adapter built in the constructor and run inside an
 * explicit transaction on the coroutine path of CoroutinesRoom.execute. The three reads each bind
 * one id argument into a RoomSQLiteQuery and map the six columns onto the entity constructor in
 * the same order. byNight returns a Flow that reruns its query whenever apnea_events changes,
 * while byNightOnce and byId run a single query that can be cancelled. The database handle and the
 * adapter are the only state the methods share.
 */
package cytenex.app.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ApneaDao_Impl implements ApneaDao {
  // Database that every query and transaction here runs against; the insertion adapter is bound to
  // the same instance.
  private final RoomDatabase __db;

  // Holds the insert SQL and the field-to-parameter binding for one entity, created once and used
  // by every insert call.
  private final EntityInsertionAdapter<ApneaEventEntity> __insertionAdapterOfApneaEventEntity;

  public ApneaDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApneaEventEntity = new EntityInsertionAdapter<ApneaEventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. For
        // example, an entity with id 0 gets a fresh row id, which insertAndReturnId returns. A
        // nonzero id is written as given, and if it already exists, OR ABORT makes the insert fail
        // with an exception.
        return "INSERT OR ABORT INTO `apnea_events` (`id`,`nightId`,`tsInicio`,`duracaoMs`,`terminadoComOfego`,`confianca`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      // Parameter positions 1 to 6 must follow the column order in createQuery; reordering either
      // side alone would write values into the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ApneaEventEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getNightId());
        statement.bindLong(3, entity.getTsInicio());
        statement.bindLong(4, entity.getDuracaoMs());
        // The boolean is stored as 1 or 0. The readers below turn it back with != 0, so any
        // nonzero stored value reads as true.
        final int _tmp = entity.getTerminadoComOfego() ? 1 : 0;
        statement.bindLong(5, _tmp);
        // confianca is bound as a double but read back with getFloat, so it keeps only float
        // precision after a round trip.
        statement.bindDouble(6, entity.getConfianca());
      }
    };
  }

  // Completes with the row id of the new row; the continuation parameter makes this a suspending
  // call from Kotlin.
  @Override
  public Object insert(final ApneaEventEntity ev, final Continuation<? super Long> $completion) {
    // The true flag marks this work as transactional, so Room runs it on its transaction executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // setTransactionSuccessful must come before endTransaction for the row to be committed. If
        // the insert throws, the finally block ends the transaction without that mark, and the
        // insert is rolled back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfApneaEventEntity.insertAndReturnId(ev);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The statement is acquired once and bound before the Flow exists. Every rerun of the query
  // reuses it, so it is released in finalize rather than after each query; releasing it inside
  // call would break later emissions.
  @Override
  public Flow<List<ApneaEventEntity>> byNight(final long nightId) {
    final String _sql = "SELECT * FROM apnea_events WHERE nightId = ? ORDER BY tsInicio";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nightId);
    // Room watches the tables named in this array and reruns call whenever they are invalidated.
    // The false means the query does not run inside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"apnea_events"}, new Callable<List<ApneaEventEntity>>() {
      @Override
      @NonNull
      public List<ApneaEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name for each query, so the order of columns in the
          // schema does not matter. A missing column throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfDuracaoMs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoMs");
          final int _cursorIndexOfTerminadoComOfego = CursorUtil.getColumnIndexOrThrow(_cursor, "terminadoComOfego");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          // The list is sized from the row count; a night with no events yields an empty list,
          // never null.
          final List<ApneaEventEntity> _result = new ArrayList<ApneaEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ApneaEventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpDuracaoMs;
            _tmpDuracaoMs = _cursor.getLong(_cursorIndexOfDuracaoMs);
            final boolean _tmpTerminadoComOfego;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTerminadoComOfego);
            _tmpTerminadoComOfego = _tmp != 0;
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            _item = new ApneaEventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpDuracaoMs,_tmpTerminadoComOfego,_tmpConfianca);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the shared statement only when this callable is garbage-collected, which happens
      // after the Flow stops being used.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs the same query as byNight once and completes with the list, with no further updates when
  // the table changes.
  @Override
  public Object byNightOnce(final long nightId,
      final Continuation<? super List<ApneaEventEntity>> $completion) {
    final String _sql = "SELECT * FROM apnea_events WHERE nightId = ? ORDER BY tsInicio";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nightId);
    // Lets cancelling the calling coroutine cancel the running SQLite query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ApneaEventEntity>>() {
      @Override
      @NonNull
      public List<ApneaEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfDuracaoMs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoMs");
          final int _cursorIndexOfTerminadoComOfego = CursorUtil.getColumnIndexOrThrow(_cursor, "terminadoComOfego");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          final List<ApneaEventEntity> _result = new ArrayList<ApneaEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ApneaEventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpDuracaoMs;
            _tmpDuracaoMs = _cursor.getLong(_cursorIndexOfDuracaoMs);
            final boolean _tmpTerminadoComOfego;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTerminadoComOfego);
            _tmpTerminadoComOfego = _tmp != 0;
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            _item = new ApneaEventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpDuracaoMs,_tmpTerminadoComOfego,_tmpConfianca);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is used for one query only, so it goes back to Room's statement pool
          // right after the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Completes with the matching event, or with null when no row has that id.
  @Override
  public Object byId(final long id,
      final Continuation<? super ApneaEventEntity> $completion) {
    final String _sql = "SELECT * FROM apnea_events WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ApneaEventEntity>() {
      @Override
      @Nullable
      public ApneaEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfDuracaoMs = CursorUtil.getColumnIndexOrThrow(_cursor, "duracaoMs");
          final int _cursorIndexOfTerminadoComOfego = CursorUtil.getColumnIndexOrThrow(_cursor, "terminadoComOfego");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          final ApneaEventEntity _result;
          // Only the first row is read. moveToFirst returns false on an empty cursor, which leads
          // to the null result below.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpDuracaoMs;
            _tmpDuracaoMs = _cursor.getLong(_cursorIndexOfDuracaoMs);
            final boolean _tmpTerminadoComOfego;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTerminadoComOfego);
            _tmpTerminadoComOfego = _tmp != 0;
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            _result = new ApneaEventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpDuracaoMs,_tmpTerminadoComOfego,_tmpConfianca);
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

  // Returns an empty list, because every column maps to a primitive type the cursor reads
  // directly, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
