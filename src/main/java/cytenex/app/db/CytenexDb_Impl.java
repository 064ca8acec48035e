/*
 * Supplies the concrete Room database behind CytenexDb: an SQLite store of eight tables (nights,
 * events, apnea_events, window_stats, triage_items, user_labels, pinned, gaps) at schema version
 * 1. Room calls createOpenHelper to get a helper whose callback creates the tables on a fresh
 * file, checks the identity hash and column layout on an existing one, and drops everything on a
 * destructive migration. createInvalidationTracker names the same eight tables so writes to them
 * notify observers. The DAO accessors each build their implementation once, on first use, and
 * every DAO shares this database object for connections and transactions.
 */
package cytenex.app.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends CytenexDb and fills in its abstract DAO accessors plus the hooks Room calls while
 * building and opening the database; the unchecked and deprecation warnings come from the raw
 * callback lists and older Room APIs used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CytenexDb_Impl extends CytenexDb {
  // Each of the eight volatile DAO fields stays null until its accessor first runs. Volatile lets
  // the unsynchronized null check in the accessors see a fully built instance that another thread
  // published inside the synchronized block.
  private volatile NightDao _nightDao;

  private volatile EventDao _eventDao;

  private volatile ApneaDao _apneaDao;

  private volatile WindowStatDao _windowStatDao;

  private volatile TriageDao _triageDao;

  private volatile UserLabelDao _userLabelDao;

  private volatile PinnedDao _pinnedDao;

  private volatile GapDao _gapDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to the delegate is the schema version. The first hash string passed after the
    // delegate must equal the identity_hash inserted into room_master_table below; if an opened
    // file holds a different hash, the helper refuses to open it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // In nights, fim and revisadaEm are the only nullable columns, so a row can be stored
        // before those values are known; every other column must be supplied on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `nights` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `inicio` INTEGER NOT NULL, `fim` INTEGER, `modeloAparelho` TEXT NOT NULL, `versaoLimiares` INTEGER NOT NULL, `revisadaEm` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nightId` INTEGER NOT NULL, `tsInicio` INTEGER NOT NULL, `tsFim` INTEGER NOT NULL, `tipoId` TEXT NOT NULL, `confianca` REAL NOT NULL, `picoDb` REAL NOT NULL, `mediaDb` REAL NOT NULL, `clipPath` TEXT, `descricao` TEXT NOT NULL, `origem` TEXT NOT NULL, `envelope` BLOB NOT NULL, `embedding` BLOB NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `apnea_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nightId` INTEGER NOT NULL, `tsInicio` INTEGER NOT NULL, `duracaoMs` INTEGER NOT NULL, `terminadoComOfego` INTEGER NOT NULL, `confianca` REAL NOT NULL)");
        // window_stats has no id column. Its primary key is the pair (nightId, ts), so two rows
        // for the same night at the same ts collide, while equal ts values under different nights
        // are allowed.
        db.execSQL("CREATE TABLE IF NOT EXISTS `window_stats` (`nightId` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `db` REAL NOT NULL, `tipoTopoId` TEXT, `scoreTopo` REAL NOT NULL, PRIMARY KEY(`nightId`, `ts`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `triage_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nightId` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `clipPath` TEXT, `embedding` BLOB NOT NULL, `resolvido` INTEGER NOT NULL, `envelope` BLOB NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user_labels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `embedding` BLOB NOT NULL, `tipoId` TEXT, `acao` TEXT NOT NULL, `criadoEm` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pinned` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `alvoTipo` TEXT NOT NULL, `alvoId` INTEGER NOT NULL, `nota` TEXT NOT NULL, `criadoEm` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `gaps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nightId` INTEGER NOT NULL, `tsInicio` INTEGER NOT NULL, `tsFim` INTEGER, `motivo` TEXT NOT NULL)");
        // room_master_table keeps the schema's identity hash in the file, so later opens can tell
        // whether the file matches this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Because id is the primary key and fixed at 42, INSERT OR REPLACE leaves exactly one hash
        // row no matter how often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '04e2e93b5bdf52947a806877ad893f0e')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs during a destructive migration: every table is dropped and then recreated by
        // createAllTables, so all stored nights, events, labels and pins are lost.
        db.execSQL("DROP TABLE IF EXISTS `nights`");
        db.execSQL("DROP TABLE IF EXISTS `events`");
        db.execSQL("DROP TABLE IF EXISTS `apnea_events`");
        db.execSQL("DROP TABLE IF EXISTS `window_stats`");
        db.execSQL("DROP TABLE IF EXISTS `triage_items`");
        db.execSQL("DROP TABLE IF EXISTS `user_labels`");
        db.execSQL("DROP TABLE IF EXISTS `pinned`");
        db.execSQL("DROP TABLE IF EXISTS `gaps`");
        // mCallbacks is read into a local once; it is null when no callbacks were registered on
        // the builder, which the null check covers.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs only when the database file is first created, after createAllTables, so registered
      // callbacks can seed the empty tables.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase must be set before the invalidation tracker is initialised and before any
        // callback runs, because both use this connection; callbacks therefore see a database that
        // is already tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS content-sync triggers before a migration alters tables; none of the
        // tables here are declared as FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing runs after a migration; trigger setup and similar work happen through the normal
      // open path.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks each table in a fixed order and stops at the first mismatch, returning a failure
      // that names the table and its entity class with the expected and found layouts. Room then
      // refuses to open the database, so any column change needs a migration or a version bump.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each TableInfo.Column gives name, type affinity, NOT NULL flag, primary-key position (0
        // when not in the key), default value and origin. Here id is key position 1 and NOT NULL,
        // while fim is nullable with position 0.
        final HashMap<String, TableInfo.Column> _columnsNights = new HashMap<String, TableInfo.Column>(6);
        _columnsNights.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNights.put("inicio", new TableInfo.Column("inicio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNights.put("fim", new TableInfo.Column("fim", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNights.put("modeloAparelho", new TableInfo.Column("modeloAparelho", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNights.put("versaoLimiares", new TableInfo.Column("versaoLimiares", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNights.put("revisadaEm", new TableInfo.Column("revisadaEm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNights = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNights = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNights = new TableInfo("nights", _columnsNights, _foreignKeysNights, _indicesNights);
        final TableInfo _existingNights = TableInfo.read(db, "nights");
        // Equality covers columns, foreign keys and indices. For example, if fim were stored as
        // NOT NULL in the file, the flags would differ and the open would fail here.
        if (!_infoNights.equals(_existingNights)) {
          return new RoomOpenHelper.ValidationResult(false, "nights(cytenex.app.db.NightEntity).\n"
                  + " Expected:\n" + _infoNights + "\n"
                  + " Found:\n" + _existingNights);
        }
        // events has 13 columns, matching the map's initial capacity; envelope and embedding are
        // NOT NULL BLOBs, so every event row carries both byte arrays.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(13);
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("nightId", new TableInfo.Column("nightId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("tsInicio", new TableInfo.Column("tsInicio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("tsFim", new TableInfo.Column("tsFim", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("tipoId", new TableInfo.Column("tipoId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("confianca", new TableInfo.Column("confianca", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("picoDb", new TableInfo.Column("picoDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("mediaDb", new TableInfo.Column("mediaDb", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("clipPath", new TableInfo.Column("clipPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("descricao", new TableInfo.Column("descricao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("origem", new TableInfo.Column("origem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("envelope", new TableInfo.Column("envelope", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("embedding", new TableInfo.Column("embedding", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(db, "events");
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(cytenex.app.db.EventEntity).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        // apnea_events stores terminadoComOfego as INTEGER because SQLite has no boolean type.
        final HashMap<String, TableInfo.Column> _columnsApneaEvents = new HashMap<String, TableInfo.Column>(6);
        _columnsApneaEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApneaEvents.put("nightId", new TableInfo.Column("nightId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApneaEvents.put("tsInicio", new TableInfo.Column("tsInicio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApneaEvents.put("duracaoMs", new TableInfo.Column("duracaoMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApneaEvents.put("terminadoComOfego", new TableInfo.Column("terminadoComOfego", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApneaEvents.put("confianca", new TableInfo.Column("confianca", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApneaEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApneaEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApneaEvents = new TableInfo("apnea_events", _columnsApneaEvents, _foreignKeysApneaEvents, _indicesApneaEvents);
        final TableInfo _existingApneaEvents = TableInfo.read(db, "apnea_events");
        if (!_infoApneaEvents.equals(_existingApneaEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "apnea_events(cytenex.app.db.ApneaEventEntity).\n"
                  + " Expected:\n" + _infoApneaEvents + "\n"
                  + " Found:\n" + _existingApneaEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsWindowStats = new HashMap<String, TableInfo.Column>(5);
        // Positions 1 and 2 mark nightId and ts as the first and second parts of the composite
        // key; swapping them would make this comparison fail against a file built by
        // createAllTables.
        _columnsWindowStats.put("nightId", new TableInfo.Column("nightId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWindowStats.put("ts", new TableInfo.Column("ts", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWindowStats.put("db", new TableInfo.Column("db", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWindowStats.put("tipoTopoId", new TableInfo.Column("tipoTopoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWindowStats.put("scoreTopo", new TableInfo.Column("scoreTopo", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWindowStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWindowStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWindowStats = new TableInfo("window_stats", _columnsWindowStats, _foreignKeysWindowStats, _indicesWindowStats);
        final TableInfo _existingWindowStats = TableInfo.read(db, "window_stats");
        if (!_infoWindowStats.equals(_existingWindowStats)) {
          return new RoomOpenHelper.ValidationResult(false, "window_stats(cytenex.app.db.WindowStatEntity).\n"
                  + " Expected:\n" + _infoWindowStats + "\n"
                  + " Found:\n" + _existingWindowStats);
        }
        // resolvido is a NOT NULL INTEGER, so each triage item holds a definite flag value, and
        // clipPath is the only nullable column here.
        final HashMap<String, TableInfo.Column> _columnsTriageItems = new HashMap<String, TableInfo.Column>(7);
        _columnsTriageItems.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriageItems.put("nightId", new TableInfo.Column("nightId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriageItems.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriageItems.put("clipPath", new TableInfo.Column("clipPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriageItems.put("embedding", new TableInfo.Column("embedding", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriageItems.put("resolvido", new TableInfo.Column("resolvido", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTriageItems.put("envelope", new TableInfo.Column("envelope", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTriageItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTriageItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTriageItems = new TableInfo("triage_items", _columnsTriageItems, _foreignKeysTriageItems, _indicesTriageItems);
        final TableInfo _existingTriageItems = TableInfo.read(db, "triage_items");
        if (!_infoTriageItems.equals(_existingTriageItems)) {
          return new RoomOpenHelper.ValidationResult(false, "triage_items(cytenex.app.db.TriageItemEntity).\n"
                  + " Expected:\n" + _infoTriageItems + "\n"
                  + " Found:\n" + _existingTriageItems);
        }
        // In user_labels, tipoId is nullable, so a label row can have an acao without a type,
        // while embedding is always present.
        final HashMap<String, TableInfo.Column> _columnsUserLabels = new HashMap<String, TableInfo.Column>(5);
        _columnsUserLabels.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserLabels.put("embedding", new TableInfo.Column("embedding", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserLabels.put("tipoId", new TableInfo.Column("tipoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserLabels.put("acao", new TableInfo.Column("acao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserLabels.put("criadoEm", new TableInfo.Column("criadoEm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserLabels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserLabels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserLabels = new TableInfo("user_labels", _columnsUserLabels, _foreignKeysUserLabels, _indicesUserLabels);
        final TableInfo _existingUserLabels = TableInfo.read(db, "user_labels");
        if (!_infoUserLabels.equals(_existingUserLabels)) {
          return new RoomOpenHelper.ValidationResult(false, "user_labels(cytenex.app.db.UserLabelEntity).\n"
                  + " Expected:\n" + _infoUserLabels + "\n"
                  + " Found:\n" + _existingUserLabels);
        }
        // pinned refers to its target through the alvoTipo and alvoId pair rather than a foreign
        // key, so the database does not check that the target row exists.
        final HashMap<String, TableInfo.Column> _columnsPinned = new HashMap<String, TableInfo.Column>(5);
        _columnsPinned.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinned.put("alvoTipo", new TableInfo.Column("alvoTipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinned.put("alvoId", new TableInfo.Column("alvoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinned.put("nota", new TableInfo.Column("nota", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPinned.put("criadoEm", new TableInfo.Column("criadoEm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPinned = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPinned = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPinned = new TableInfo("pinned", _columnsPinned, _foreignKeysPinned, _indicesPinned);
        final TableInfo _existingPinned = TableInfo.read(db, "pinned");
        if (!_infoPinned.equals(_existingPinned)) {
          return new RoomOpenHelper.ValidationResult(false, "pinned(cytenex.app.db.PinnedEntity).\n"
                  + " Expected:\n" + _infoPinned + "\n"
                  + " Found:\n" + _existingPinned);
        }
        // gaps mirrors events in having tsInicio NOT NULL, but its tsFim is nullable, so a gap can
        // be recorded before its end is known.
        final HashMap<String, TableInfo.Column> _columnsGaps = new HashMap<String, TableInfo.Column>(5);
        _columnsGaps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGaps.put("nightId", new TableInfo.Column("nightId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGaps.put("tsInicio", new TableInfo.Column("tsInicio", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGaps.put("tsFim", new TableInfo.Column("tsFim", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGaps.put("motivo", new TableInfo.Column("motivo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGaps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGaps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGaps = new TableInfo("gaps", _columnsGaps, _foreignKeysGaps, _indicesGaps);
        final TableInfo _existingGaps = TableInfo.read(db, "gaps");
        if (!_infoGaps.equals(_existingGaps)) {
          return new RoomOpenHelper.ValidationResult(false, "gaps(cytenex.app.db.GapEntity).\n"
                  + " Expected:\n" + _infoGaps + "\n"
                  + " Found:\n" + _existingGaps);
        }
        // Reached only when all eight tables match, which lets the open continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "04e2e93b5bdf52947a806877ad893f0e", "2b1591187200b6dc39d46aecc8bb2ea3");
    // Passes the context, file name and the callback above to the factory chosen in the Room
    // configuration; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist, so both maps are empty and only the eight listed
    // base tables are watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "nights","events","apnea_events","window_stats","triage_items","user_labels","pinned","gaps");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since deleting and vacuuming can block for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All eight DELETEs run in one transaction, so observers see either every table emptied or
      // none.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `nights`");
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `apnea_events`");
      _db.execSQL("DELETE FROM `window_stats`");
      _db.execSQL("DELETE FROM `triage_items`");
      _db.execSQL("DELETE FROM `user_labels`");
      _db.execSQL("DELETE FROM `pinned`");
      _db.execSQL("DELETE FROM `gaps`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint copies the write-ahead log back into the main file, and VACUUM
      // then shrinks the file. VACUUM cannot run inside a transaction, so it is skipped when an
      // outer transaction is still open; the rows are still deleted, but the file is not
      // compacted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that every required converter was supplied on the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NightDao.class, NightDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EventDao.class, EventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ApneaDao.class, ApneaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WindowStatDao.class, WindowStatDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TriageDao.class, TriageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserLabelDao.class, UserLabelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PinnedDao.class, PinnedDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GapDao.class, GapDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set stays empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto migrations are returned, so Room gets none from this class and any schema change has
    // to come from another source.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public NightDao nights() {
    // Lazy creation with a double-checked lock: the fast path returns an existing DAO without
    // locking, and the synchronized re-check stops two threads from each building one, so callers
    // share a single NightDao_Impl.
    if (_nightDao != null) {
      return _nightDao;
    } else {
      synchronized(this) {
        if(_nightDao == null) {
          _nightDao = new NightDao_Impl(this);
        }
        return _nightDao;
      }
    }
  }

  @Override
  public EventDao events() {
    // Same once-only lazy creation as nights(), locking on this database object.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public ApneaDao apnea() {
    // Same once-only lazy creation as nights(); the first caller builds the ApneaDao
    // implementation.
    if (_apneaDao != null) {
      return _apneaDao;
    } else {
      synchronized(this) {
        if(_apneaDao == null) {
          _apneaDao = new ApneaDao_Impl(this);
        }
        return _apneaDao;
      }
    }
  }

  @Override
  public WindowStatDao stats() {
    // Same once-only lazy creation as nights(), here for the WindowStatDao implementation behind
    // stats().
    if (_windowStatDao != null) {
      return _windowStatDao;
    } else {
      synchronized(this) {
        if(_windowStatDao == null) {
          _windowStatDao = new WindowStatDao_Impl(this);
        }
        return _windowStatDao;
      }
    }
  }

  @Override
  public TriageDao triage() {
    // Same once-only lazy creation as nights(), returning the one shared TriageDao.
    if (_triageDao != null) {
      return _triageDao;
    } else {
      synchronized(this) {
        if(_triageDao == null) {
          _triageDao = new TriageDao_Impl(this);
        }
        return _triageDao;
      }
    }
  }

  @Override
  public UserLabelDao labels() {
    // Same once-only lazy creation as nights(), returning the one shared UserLabelDao.
    if (_userLabelDao != null) {
      return _userLabelDao;
    } else {
      synchronized(this) {
        if(_userLabelDao == null) {
          _userLabelDao = new UserLabelDao_Impl(this);
        }
        return _userLabelDao;
      }
    }
  }

  @Override
  public PinnedDao pinned() {
    // Same once-only lazy creation as nights(), returning the one shared PinnedDao.
    if (_pinnedDao != null) {
      return _pinnedDao;
    } else {
      synchronized(this) {
        if(_pinnedDao == null) {
          _pinnedDao = new PinnedDao_Impl(this);
        }
        return _pinnedDao;
      }
    }
  }

  @Override
  public GapDao gaps() {
    // Same once-only lazy creation as nights(), returning the one shared GapDao.
    if (_gapDao != null) {
      return _gapDao;
    } else {
      synchronized(this) {
        if(_gapDao == null) {
          _gapDao = new GapDao_Impl(this);
        }
        return _gapDao;
      }
    }
  }
}
