/*
 * Persists and reads event rows through Room. Writes use an insertion adapter, an update adapter
 * and two shared UPDATE statements, each inside an explicit transaction on Room's coroutine
 * executor. Reads bind their arguments into a RoomSQLiteQuery and map each cursor row, column by
 * column, into an EventEntity, decoding envelope and embedding through the same Converters
 * instance that encodes them. byNight is a Flow that re-queries when the events table changes;
 * byNightOnce, withClips and byId run once and release their query afterwards. All members share
 * __db, and the adapters and statements built in the constructor serve every call.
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
public final class EventDao_Impl implements EventDao {
  // Every adapter, shared statement and query in this class runs against this one database, so
  // they all share its transactions and its tracking of changes to the events table.
  private final RoomDatabase __db;

  // Used only by insert; it holds the INSERT text and the binder below, so a new column has to be
  // added to both the column list and bind.
  private final EntityInsertionAdapter<EventEntity> __insertionAdapterOfEventEntity;

  // envelope and embedding are FloatArray columns stored as little-endian BLOBs.
  private final Converters __converters = new Converters();

  // Used only by update; it rewrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<EventEntity> __updateAdapterOfEventEntity;

  // Backs clearClip. A SharedSQLiteStatement hands out its compiled statement through acquire, and
  // each caller has to give it back with release.
  private final SharedSQLiteStatement __preparedStmtOfClearClip;

  // Backs reclassify, with the same acquire-and-release rule as the clearClip statement.
  private final SharedSQLiteStatement __preparedStmtOfReclassify;

  // Only builds the adapters and statement holders; no SQL is executed until a DAO method is
  // called.
  public EventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter keeps the INSERT text from createQuery and calls bind once for each entity it is
    // handed.
    this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif lets an unsaved event (id 0) take the next AUTOINCREMENT id instead of id 0.
        return "INSERT OR ABORT INTO `events` (`id`,`nightId`,`tsInicio`,`tsFim`,`tipoId`,`confianca`,`picoDb`,`mediaDb`,`clipPath`,`descricao`,`origem`,`envelope`,`embedding`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EventEntity entity) {
        // Bind indices follow the INSERT column list, 1 for id through 13 for embedding. With id
        // 0, nullif turns the value into NULL and SQLite picks the id; any other id is inserted as
        // given, and an id already in the table aborts the insert with a constraint error.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getNightId());
        statement.bindLong(3, entity.getTsInicio());
        statement.bindLong(4, entity.getTsFim());
        statement.bindString(5, entity.getTipoId());
        // The float columns are written as doubles and read back with getFloat, so only float
        // precision survives a round trip.
        statement.bindDouble(6, entity.getConfianca());
        statement.bindDouble(7, entity.getPicoDb());
        statement.bindDouble(8, entity.getMediaDb());
        // A null clipPath (no clip kept) is stored as SQL NULL, which withClips filters out.
        if (entity.getClipPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getClipPath());
        }
        statement.bindString(10, entity.getDescricao());
        statement.bindString(11, entity.getOrigem());
        // Each float array is encoded to bytes just before binding; every read method decodes it
        // with blobToFloats from the same Converters.
        final byte[] _tmp = __converters.floatsToBlob(entity.getEnvelope());
        statement.bindBlob(12, _tmp);
        final byte[] _tmp_1 = __converters.floatsToBlob(entity.getEmbedding());
        statement.bindBlob(13, _tmp_1);
      }
    };
    // Matches on id only. An entity still at id 0 matches no row, because inserts never store id
    // 0, so update leaves the table unchanged.
    this.__updateAdapterOfEventEntity = new EntityDeletionOrUpdateAdapter<EventEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // id is set to the same value it is matched on, since getId() fills both placeholder 1 and
        // placeholder 14, so an update never moves a row to another id.
        return "UPDATE OR ABORT `events` SET `id` = ?,`nightId` = ?,`tsInicio` = ?,`tsFim` = ?,`tipoId` = ?,`confianca` = ?,`picoDb` = ?,`mediaDb` = ?,`clipPath` = ?,`descricao` = ?,`origem` = ?,`envelope` = ?,`embedding` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EventEntity entity) {
        // Indices 1 to 13 follow the SET list, in the same column order as the insert binder; any
        // column change has to be made in both binders and in all four read methods.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getNightId());
        statement.bindLong(3, entity.getTsInicio());
        statement.bindLong(4, entity.getTsFim());
        statement.bindString(5, entity.getTipoId());
        statement.bindDouble(6, entity.getConfianca());
        statement.bindDouble(7, entity.getPicoDb());
        statement.bindDouble(8, entity.getMediaDb());
        if (entity.getClipPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getClipPath());
        }
        statement.bindString(10, entity.getDescricao());
        statement.bindString(11, entity.getOrigem());
        final byte[] _tmp = __converters.floatsToBlob(entity.getEnvelope());
        statement.bindBlob(12, _tmp);
        final byte[] _tmp_1 = __converters.floatsToBlob(entity.getEmbedding());
        statement.bindBlob(13, _tmp_1);
        // The WHERE clause matches on the entity's own id.
        statement.bindLong(14, entity.getId());
      }
    };
    this.__preparedStmtOfClearClip = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the stored path becomes NULL; this statement does nothing to the clip file that the
        // path named.
        final String _query = "UPDATE events SET clipPath = NULL WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReclassify = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // 'MANUAL' is a fixed literal of the query; tipoId, descricao and id are bound.
        final String _query = "UPDATE events SET tipoId = ?, descricao = ?, origem = 'MANUAL' WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final EventEntity e, final Continuation<? super Long> $completion) {
    // The true flag makes Room run the callable on its transaction executor; the explicit begin
    // and end inside still decide between commit and rollback.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // endTransaction in the finally commits only if setTransactionSuccessful was reached, so
        // an exception from the insert rolls it back and reaches the caller.
        __db.beginTransaction();
        try {
          // The row id of the new row, which is the generated id when e.id was 0.
          final Long _result = __insertionAdapterOfEventEntity.insertAndReturnId(e);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final EventEntity e, final Continuation<? super Unit> $completion) {
    // Runs like insert: transaction executor, explicit transaction, rollback on any exception.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // An id that matches no row changes 0 rows and is not an error.
          __updateAdapterOfEventEntity.handle(e);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<EventEntity>> byNight(final long nightId) {
    // Only tsInicio is sorted, so events that share a start time have no defined relative order.
    final String _sql = "SELECT * FROM events WHERE nightId = ? ORDER BY tsInicio ASC";
    // One argument slot for nightId, bound once here before the flow is built.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nightId);
    // Re-runs on every write to events, whichever night the write touched.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"events"}, new Callable<List<EventEntity>>() {
      @Override
      @NonNull
      public List<EventEntity> call() throws Exception {
        // No cancellation signal is passed here, unlike the one-shot reads.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once per run, so the column order of SELECT * does not
          // matter, and a missing column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfTsFim = CursorUtil.getColumnIndexOrThrow(_cursor, "tsFim");
          final int _cursorIndexOfTipoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoId");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          final int _cursorIndexOfPicoDb = CursorUtil.getColumnIndexOrThrow(_cursor, "picoDb");
          final int _cursorIndexOfMediaDb = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaDb");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          // Presized to the row count; a night with no events yields an empty list, never null.
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpTsFim;
            _tmpTsFim = _cursor.getLong(_cursorIndexOfTsFim);
            final String _tmpTipoId;
            _tmpTipoId = _cursor.getString(_cursorIndexOfTipoId);
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            final float _tmpPicoDb;
            _tmpPicoDb = _cursor.getFloat(_cursorIndexOfPicoDb);
            final float _tmpMediaDb;
            _tmpMediaDb = _cursor.getFloat(_cursorIndexOfMediaDb);
            final String _tmpClipPath;
            // SQL NULL becomes a null clipPath, mirroring the NULL that the binders write for a
            // missing path.
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final float[] _tmpEnvelope;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEnvelope);
            // Decoded through the same Converters used by the binders, so a change to the BLOB
            // layout has to change floatsToBlob and blobToFloats together.
            _tmpEnvelope = __converters.blobToFloats(_tmp);
            final float[] _tmpEmbedding;
            final byte[] _tmp_1;
            _tmp_1 = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp_1);
            // Arguments follow the EventEntity constructor's parameter order; swapping two values
            // of the same type, such as tsInicio and tsFim or picoDb and mediaDb, would still
            // compile.
            _item = new EventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpTsFim,_tmpTipoId,_tmpConfianca,_tmpPicoDb,_tmpMediaDb,_tmpClipPath,_tmpDescricao,_tmpOrigem,_tmpEnvelope,_tmpEmbedding);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run.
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

  // Same query and row mapping as byNight, but run once: the result is a plain list, and later
  // writes do not re-run it.
  @Override
  public Object byNightOnce(final long nightId,
      final Continuation<? super List<EventEntity>> $completion) {
    final String _sql = "SELECT * FROM events WHERE nightId = ? ORDER BY tsInicio ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, nightId);
    // Cancelling the calling coroutine triggers this signal, which aborts a query still in
    // progress.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag makes this a plain read, not run inside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EventEntity>>() {
      @Override
      @NonNull
      public List<EventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are resolved by name once, before the row loop.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfTsFim = CursorUtil.getColumnIndexOrThrow(_cursor, "tsFim");
          final int _cursorIndexOfTipoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoId");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          final int _cursorIndexOfPicoDb = CursorUtil.getColumnIndexOrThrow(_cursor, "picoDb");
          final int _cursorIndexOfMediaDb = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaDb");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpTsFim;
            _tmpTsFim = _cursor.getLong(_cursorIndexOfTsFim);
            final String _tmpTipoId;
            _tmpTipoId = _cursor.getString(_cursorIndexOfTipoId);
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            final float _tmpPicoDb;
            _tmpPicoDb = _cursor.getFloat(_cursorIndexOfPicoDb);
            final float _tmpMediaDb;
            _tmpMediaDb = _cursor.getFloat(_cursorIndexOfMediaDb);
            final String _tmpClipPath;
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final float[] _tmpEnvelope;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEnvelope);
            _tmpEnvelope = __converters.blobToFloats(_tmp);
            final float[] _tmpEmbedding;
            final byte[] _tmp_1;
            _tmp_1 = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp_1);
            _item = new EventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpTsFim,_tmpTipoId,_tmpConfianca,_tmpPicoDb,_tmpMediaDb,_tmpClipPath,_tmpDescricao,_tmpOrigem,_tmpEnvelope,_tmpEmbedding);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot query releases its statement right after its single run, whether the
          // mapping succeeded or threw.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object withClips(final Continuation<? super List<EventEntity>> $completion) {
    // Spans every night. Reclassified events have origem 'MANUAL' and drop out even if their clip
    // is still on disk.
    final String _sql = "SELECT * FROM events WHERE origem = 'ACUSTICA' AND clipPath IS NOT NULL";
    // No argument slots, because both filters are literals in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs once, with the same cancellation behaviour as byNightOnce.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EventEntity>>() {
      @Override
      @NonNull
      public List<EventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfTsFim = CursorUtil.getColumnIndexOrThrow(_cursor, "tsFim");
          final int _cursorIndexOfTipoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoId");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          final int _cursorIndexOfPicoDb = CursorUtil.getColumnIndexOrThrow(_cursor, "picoDb");
          final int _cursorIndexOfMediaDb = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaDb");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          // Holds all matching events across nights, in no stated order, since the query has no
          // ORDER BY.
          final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EventEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpTsFim;
            _tmpTsFim = _cursor.getLong(_cursorIndexOfTsFim);
            final String _tmpTipoId;
            _tmpTipoId = _cursor.getString(_cursorIndexOfTipoId);
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            final float _tmpPicoDb;
            _tmpPicoDb = _cursor.getFloat(_cursorIndexOfPicoDb);
            final float _tmpMediaDb;
            _tmpMediaDb = _cursor.getFloat(_cursorIndexOfMediaDb);
            // The WHERE clause excludes NULL paths, but the column stays nullable, so the check is
            // kept.
            final String _tmpClipPath;
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final float[] _tmpEnvelope;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEnvelope);
            _tmpEnvelope = __converters.blobToFloats(_tmp);
            final float[] _tmpEmbedding;
            final byte[] _tmp_1;
            _tmp_1 = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp_1);
            _item = new EventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpTsFim,_tmpTipoId,_tmpConfianca,_tmpPicoDb,_tmpMediaDb,_tmpClipPath,_tmpDescricao,_tmpOrigem,_tmpEnvelope,_tmpEmbedding);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object byId(final long id, final Continuation<? super EventEntity> $completion) {
    // LIMIT 1 stops the scan at the first match; ids are unique anyway.
    final String _sql = "SELECT * FROM events WHERE id = ? LIMIT 1";
    // One argument slot for id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EventEntity>() {
      @Override
      @Nullable
      public EventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfNightId = CursorUtil.getColumnIndexOrThrow(_cursor, "nightId");
          final int _cursorIndexOfTsInicio = CursorUtil.getColumnIndexOrThrow(_cursor, "tsInicio");
          final int _cursorIndexOfTsFim = CursorUtil.getColumnIndexOrThrow(_cursor, "tsFim");
          final int _cursorIndexOfTipoId = CursorUtil.getColumnIndexOrThrow(_cursor, "tipoId");
          final int _cursorIndexOfConfianca = CursorUtil.getColumnIndexOrThrow(_cursor, "confianca");
          final int _cursorIndexOfPicoDb = CursorUtil.getColumnIndexOrThrow(_cursor, "picoDb");
          final int _cursorIndexOfMediaDb = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaDb");
          final int _cursorIndexOfClipPath = CursorUtil.getColumnIndexOrThrow(_cursor, "clipPath");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfEnvelope = CursorUtil.getColumnIndexOrThrow(_cursor, "envelope");
          final int _cursorIndexOfEmbedding = CursorUtil.getColumnIndexOrThrow(_cursor, "embedding");
          final EventEntity _result;
          // No matching row gives null, which the interface declares as EventEntity?.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpNightId;
            _tmpNightId = _cursor.getLong(_cursorIndexOfNightId);
            final long _tmpTsInicio;
            _tmpTsInicio = _cursor.getLong(_cursorIndexOfTsInicio);
            final long _tmpTsFim;
            _tmpTsFim = _cursor.getLong(_cursorIndexOfTsFim);
            final String _tmpTipoId;
            _tmpTipoId = _cursor.getString(_cursorIndexOfTipoId);
            final float _tmpConfianca;
            _tmpConfianca = _cursor.getFloat(_cursorIndexOfConfianca);
            final float _tmpPicoDb;
            _tmpPicoDb = _cursor.getFloat(_cursorIndexOfPicoDb);
            final float _tmpMediaDb;
            _tmpMediaDb = _cursor.getFloat(_cursorIndexOfMediaDb);
            final String _tmpClipPath;
            if (_cursor.isNull(_cursorIndexOfClipPath)) {
              _tmpClipPath = null;
            } else {
              _tmpClipPath = _cursor.getString(_cursorIndexOfClipPath);
            }
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final float[] _tmpEnvelope;
            final byte[] _tmp;
            _tmp = _cursor.getBlob(_cursorIndexOfEnvelope);
            _tmpEnvelope = __converters.blobToFloats(_tmp);
            final float[] _tmpEmbedding;
            final byte[] _tmp_1;
            _tmp_1 = _cursor.getBlob(_cursorIndexOfEmbedding);
            _tmpEmbedding = __converters.blobToFloats(_tmp_1);
            _result = new EventEntity(_tmpId,_tmpNightId,_tmpTsInicio,_tmpTsFim,_tmpTipoId,_tmpConfianca,_tmpPicoDb,_tmpMediaDb,_tmpClipPath,_tmpDescricao,_tmpOrigem,_tmpEnvelope,_tmpEmbedding);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Cursor and statement are released the same way on a hit, a miss or an exception.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearClip(final long id, final Continuation<? super Unit> $completion) {
    // Runs on Room's transaction executor with an explicit transaction, like insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The id is bound before the transaction begins; the statement is held from acquire until
        // the release in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearClip.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so an unknown id, or a path that is already
            // NULL, finishes silently.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // Ending without setTransactionSuccessful rolls the UPDATE back when it throws.
            __db.endTransaction();
          }
        } finally {
          // Released even when the update throws, so the shared statement can be reused.
          __preparedStmtOfClearClip.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object reclassify(final long id, final String tipoId, final String descricao,
      final Continuation<? super Unit> $completion) {
    // Runs like clearClip: acquire, bind, explicit transaction, release.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReclassify.acquire();
        // Placeholders are numbered in SQL order, so id, the first parameter, binds last.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, tipoId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, descricao);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Only tipoId, descricao and origem change; clipPath and every other column keep their
            // values. An unknown id changes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally, so an update that throws still gives the statement
          // back.
          __preparedStmtOfReclassify.release(_stmt);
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
