/*
 * Implements OfflineDao on a Room database by caching preplan records in the cached_preplans table
 * and hydrant records in the cached_hydrants table. Whole-entity writes go through two upsert
 * adapters, which are built once in the init blocks. Each adapter pairs an INSERT with an UPDATE
 * keyed on surveyId or rowId. Targeted writes use UPDATE and DELETE statements, and reads prepare
 * a SELECT, map each row to an entity by column name and close the statement in a finally block.
 * Every call runs through performSuspending on the shared __db, with writes inside a transaction
 * and reads as read-only, while observePreplanCount returns a Flow that runs its count query again
 * whenever cached_preplans is invalidated.
 */
package com.example.priority4go.core.offline

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The only state is the RoomDatabase passed to the constructor and the two upsert adapters built
 * from it during construction, so one instance can serve every call for the life of that database.
 */
@Suppress("ClassName", "DEPRECATION")
internal class OfflineDao_Impl(
    private val __db: RoomDatabase
) : OfflineDao {
    /**
     * This field is assigned in the init block that follows it, before any upsertPreplan call can
     * use it. Room's EntityUpsertAdapter first tries the insert and, if that fails on a unique-key
     * conflict, runs the update for the same entity. As a result, saving a preplan whose surveyId
     * is already cached overwrites that row instead of adding a second one.
     */
    private val __upsertAdapterOfCachedPreplanEntity: EntityUpsertAdapter<CachedPreplanEntity>
    init {
        // The eleven placeholders follow the column list order, so bind below must fill positions
        // 1 to 11 in exactly that sequence, and adding a column means changing both the SQL and
        // the bind order.
        val __insertAdapterOfCachedPreplanEntity: EntityInsertAdapter<CachedPreplanEntity> = object : EntityInsertAdapter<CachedPreplanEntity>() {
            protected override fun createQuery(): String = "INSERT INTO `cached_preplans` (`surveyId`,`buildingName`,`buildingAddress`,`latitude`,`longitude`,`hasHazards`,`canViewSecure`,`detailJson`,`photosJson`,`hasPdf`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: CachedPreplanEntity) {
                // The Int key is widened to Long because SQLiteStatement binds integers only as
                // 64-bit values, and readers narrow it back with toInt.
                statement.bindLong(1, entity.surveyId.toLong())
                val _tmpBuildingName: String? = entity.buildingName
                // Nullable fields are bound with an explicit bindNull, so a null buildingName is
                // stored as SQL NULL and read back as null, not as an empty string.
                if (_tmpBuildingName == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpBuildingName)
                }
                val _tmpBuildingAddress: String? = entity.buildingAddress
                if (_tmpBuildingAddress == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpBuildingAddress)
                }
                val _tmpLatitude: Double? = entity.latitude
                if (_tmpLatitude == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindDouble(4, _tmpLatitude)
                }
                val _tmpLongitude: Double? = entity.longitude
                if (_tmpLongitude == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindDouble(5, _tmpLongitude)
                }
                // Booleans are stored as integers, true as 1 and false as 0, and the read methods
                // treat any nonzero value as true.
                val _tmp: Int = if (entity.hasHazards) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                val _tmp_1: Int = if (entity.canViewSecure) 1 else 0
                statement.bindLong(7, _tmp_1.toLong())
                val _tmpDetailJson: String? = entity.detailJson
                if (_tmpDetailJson == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpDetailJson)
                }
                val _tmpPhotosJson: String? = entity.photosJson
                if (_tmpPhotosJson == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpPhotosJson)
                }
                val _tmp_2: Int = if (entity.hasPdf) 1 else 0
                statement.bindLong(10, _tmp_2.toLong())
                statement.bindLong(11, entity.updatedAt)
            }
        }
        // The UPDATE has twelve placeholders: eleven SET values in the same order as the insert,
        // plus the key in WHERE. Setting surveyId to its own value keeps positions 1 to 11
        // identical to the insert adapter.
        val __updateAdapterOfCachedPreplanEntity: EntityDeleteOrUpdateAdapter<CachedPreplanEntity> = object : EntityDeleteOrUpdateAdapter<CachedPreplanEntity>() {
            protected override fun createQuery(): String = "UPDATE `cached_preplans` SET `surveyId` = ?,`buildingName` = ?,`buildingAddress` = ?,`latitude` = ?,`longitude` = ?,`hasHazards` = ?,`canViewSecure` = ?,`detailJson` = ?,`photosJson` = ?,`hasPdf` = ?,`updatedAt` = ? WHERE `surveyId` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: CachedPreplanEntity) {
                statement.bindLong(1, entity.surveyId.toLong())
                val _tmpBuildingName: String? = entity.buildingName
                if (_tmpBuildingName == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpBuildingName)
                }
                val _tmpBuildingAddress: String? = entity.buildingAddress
                if (_tmpBuildingAddress == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpBuildingAddress)
                }
                val _tmpLatitude: Double? = entity.latitude
                if (_tmpLatitude == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindDouble(4, _tmpLatitude)
                }
                val _tmpLongitude: Double? = entity.longitude
                if (_tmpLongitude == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindDouble(5, _tmpLongitude)
                }
                val _tmp: Int = if (entity.hasHazards) 1 else 0
                statement.bindLong(6, _tmp.toLong())
                val _tmp_1: Int = if (entity.canViewSecure) 1 else 0
                statement.bindLong(7, _tmp_1.toLong())
                val _tmpDetailJson: String? = entity.detailJson
                if (_tmpDetailJson == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpDetailJson)
                }
                val _tmpPhotosJson: String? = entity.photosJson
                if (_tmpPhotosJson == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpPhotosJson)
                }
                val _tmp_2: Int = if (entity.hasPdf) 1 else 0
                statement.bindLong(10, _tmp_2.toLong())
                statement.bindLong(11, entity.updatedAt)
                // The twelfth placeholder repeats surveyId for the WHERE clause. The update only
                // runs after the insert has hit a conflict on this key, so it targets the existing
                // row.
                statement.bindLong(12, entity.surveyId.toLong())
            }
        }
        // The insert and update adapters exist only as locals, and only the combined upsert
        // adapter is kept.
        this.__upsertAdapterOfCachedPreplanEntity = EntityUpsertAdapter<CachedPreplanEntity>(__insertAdapterOfCachedPreplanEntity, __updateAdapterOfCachedPreplanEntity)
    }

    /**
     * This calls the default body that OfflineDao itself declares, so what clearing covers is
     * decided there and not in this class.
     */
    public override suspend fun clearAll() {
        super@OfflineDao_Impl.clearAll()
    }

    /**
     * This is the same insert-then-update-on-conflict pairing as the preplan adapter, keyed on
     * rowId instead of surveyId.
     */
    private val __upsertAdapterOfCachedHydrantEntity: EntityUpsertAdapter<CachedHydrantEntity>
    init {
        val __insertAdapterOfCachedHydrantEntity: EntityInsertAdapter<CachedHydrantEntity> = object : EntityInsertAdapter<CachedHydrantEntity>() {
            // The six placeholders map to rowId, latitude, longitude, inService, json and
            // updatedAt, and bind must fill them in that order.
            protected override fun createQuery(): String = "INSERT INTO `cached_hydrants` (`rowId`,`latitude`,`longitude`,`inService`,`json`,`updatedAt`) VALUES (?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: CachedHydrantEntity) {
                statement.bindLong(1, entity.rowId.toLong())
                val _tmpLatitude: Double? = entity.latitude
                if (_tmpLatitude == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindDouble(2, _tmpLatitude)
                }
                val _tmpLongitude: Double? = entity.longitude
                if (_tmpLongitude == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindDouble(3, _tmpLongitude)
                }
                // inService is stored as 1 or 0, and getHydrant and getHydrantsInBounds read any
                // nonzero value back as true.
                val _tmp: Int = if (entity.inService) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                val _tmpJson: String? = entity.json
                if (_tmpJson == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpJson)
                }
                statement.bindLong(6, entity.updatedAt)
            }
        }
        val __updateAdapterOfCachedHydrantEntity: EntityDeleteOrUpdateAdapter<CachedHydrantEntity> = object : EntityDeleteOrUpdateAdapter<CachedHydrantEntity>() {
            // The seven placeholders are six SET values in insert order followed by rowId again
            // for the WHERE clause.
            protected override fun createQuery(): String = "UPDATE `cached_hydrants` SET `rowId` = ?,`latitude` = ?,`longitude` = ?,`inService` = ?,`json` = ?,`updatedAt` = ? WHERE `rowId` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: CachedHydrantEntity) {
                statement.bindLong(1, entity.rowId.toLong())
                val _tmpLatitude: Double? = entity.latitude
                if (_tmpLatitude == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindDouble(2, _tmpLatitude)
                }
                val _tmpLongitude: Double? = entity.longitude
                if (_tmpLongitude == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindDouble(3, _tmpLongitude)
                }
                val _tmp: Int = if (entity.inService) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                val _tmpJson: String? = entity.json
                if (_tmpJson == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpJson)
                }
                statement.bindLong(6, entity.updatedAt)
                // The seventh position binds rowId for the WHERE clause, so only the row whose
                // insert conflicted is overwritten.
                statement.bindLong(7, entity.rowId.toLong())
            }
        }
        this.__upsertAdapterOfCachedHydrantEntity = EntityUpsertAdapter<CachedHydrantEntity>(__insertAdapterOfCachedHydrantEntity, __updateAdapterOfCachedHydrantEntity)
    }

    /**
     * performSuspending(__db, false, true) runs the block on a writable connection inside a
     * transaction. If the insert or the follow-up update throws for a reason other than a key
     * conflict, the exception propagates and nothing from this call is kept.
     */
    public override suspend fun upsertPreplan(preplan: CachedPreplanEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfCachedPreplanEntity.upsert(_connection, preplan)
    }

    /**
     * The whole list is upserted in one transaction, and each element goes through
     * insert-then-update on its own. Two entries with the same rowId end with the later one's
     * values, and an exception on any element propagates and discards the rest of the batch.
     */
    public override suspend fun upsertHydrants(hydrants: List<CachedHydrantEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfCachedHydrantEntity.upsert(_connection, hydrants)
    }

    /**
     * performSuspending(__db, true, false) reads on a read-only connection without a transaction.
     * The method returns null when no row has the given surveyId.
     */
    public override suspend fun getPreplan(surveyId: Int): CachedPreplanEntity? {
        // LIMIT 1 stops after the first match, so at most one entity is built even if the query
        // were to match several rows.
        val _sql: String = "SELECT * FROM cached_preplans WHERE surveyId = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the statement whether reading succeeds or throws, for
            // example when a column lookup fails.
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, surveyId.toLong())
                // Columns are looked up by name because SELECT * does not fix their order in code.
                // getColumnIndexOrThrow throws if the table lacks any expected column, so the
                // entity fields and the table schema must stay in step.
                val _columnIndexOfSurveyId: Int = getColumnIndexOrThrow(_stmt, "surveyId")
                val _columnIndexOfBuildingName: Int = getColumnIndexOrThrow(_stmt, "buildingName")
                val _columnIndexOfBuildingAddress: Int = getColumnIndexOrThrow(_stmt, "buildingAddress")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfHasHazards: Int = getColumnIndexOrThrow(_stmt, "hasHazards")
                val _columnIndexOfCanViewSecure: Int = getColumnIndexOrThrow(_stmt, "canViewSecure")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfPhotosJson: Int = getColumnIndexOrThrow(_stmt, "photosJson")
                val _columnIndexOfHasPdf: Int = getColumnIndexOrThrow(_stmt, "hasPdf")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                // step() returns true only when a row matched, and the else branch below turns "no
                // row" into a null result.
                val _result: CachedPreplanEntity?
                if (_stmt.step()) {
                    val _tmpSurveyId: Int
                    // The key was bound as a Long and is narrowed back with toInt, which returns
                    // the same Int that upsertPreplan wrote, for example 42 becomes 42L and then
                    // 42.
                    _tmpSurveyId = _stmt.getLong(_columnIndexOfSurveyId).toInt()
                    // Each nullable column is checked with isNull before it is read, because
                    // reading NULL as a double or a string would not give back null. The check
                    // keeps a missing latitude distinct from 0.0.
                    val _tmpBuildingName: String?
                    if (_stmt.isNull(_columnIndexOfBuildingName)) {
                        _tmpBuildingName = null
                    } else {
                        _tmpBuildingName = _stmt.getText(_columnIndexOfBuildingName)
                    }
                    val _tmpBuildingAddress: String?
                    if (_stmt.isNull(_columnIndexOfBuildingAddress)) {
                        _tmpBuildingAddress = null
                    } else {
                        _tmpBuildingAddress = _stmt.getText(_columnIndexOfBuildingAddress)
                    }
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpHasHazards: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfHasHazards).toInt()
                    // Any nonzero stored value maps to true, for example 1 becomes true and 0
                    // becomes false.
                    _tmpHasHazards = _tmp != 0
                    val _tmpCanViewSecure: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfCanViewSecure).toInt()
                    _tmpCanViewSecure = _tmp_1 != 0
                    val _tmpDetailJson: String?
                    if (_stmt.isNull(_columnIndexOfDetailJson)) {
                        _tmpDetailJson = null
                    } else {
                        _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
                    }
                    val _tmpPhotosJson: String?
                    if (_stmt.isNull(_columnIndexOfPhotosJson)) {
                        _tmpPhotosJson = null
                    } else {
                        _tmpPhotosJson = _stmt.getText(_columnIndexOfPhotosJson)
                    }
                    val _tmpHasPdf: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfHasPdf).toInt()
                    _tmpHasPdf = _tmp_2 != 0
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    // The arguments are positional, so their order must match
                    // CachedPreplanEntity's constructor parameters exactly.
                    _result = CachedPreplanEntity(_tmpSurveyId,_tmpBuildingName,_tmpBuildingAddress,_tmpLatitude,_tmpLongitude,_tmpHasHazards,_tmpCanViewSecure,_tmpDetailJson,_tmpPhotosJson,_tmpHasPdf,_tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every cached preplan, or an empty list when the table is empty. The query has no
     * ORDER BY, so callers must not rely on any particular row order.
     */
    public override suspend fun getAllPreplans(): List<CachedPreplanEntity> {
        val _sql: String = "SELECT * FROM cached_preplans"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfSurveyId: Int = getColumnIndexOrThrow(_stmt, "surveyId")
                val _columnIndexOfBuildingName: Int = getColumnIndexOrThrow(_stmt, "buildingName")
                val _columnIndexOfBuildingAddress: Int = getColumnIndexOrThrow(_stmt, "buildingAddress")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfHasHazards: Int = getColumnIndexOrThrow(_stmt, "hasHazards")
                val _columnIndexOfCanViewSecure: Int = getColumnIndexOrThrow(_stmt, "canViewSecure")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfPhotosJson: Int = getColumnIndexOrThrow(_stmt, "photosJson")
                val _columnIndexOfHasPdf: Int = getColumnIndexOrThrow(_stmt, "hasPdf")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<CachedPreplanEntity> = mutableListOf()
                // Each step() advances one row until it returns false, and each row becomes one
                // entity appended to the result.
                while (_stmt.step()) {
                    val _item: CachedPreplanEntity
                    val _tmpSurveyId: Int
                    _tmpSurveyId = _stmt.getLong(_columnIndexOfSurveyId).toInt()
                    val _tmpBuildingName: String?
                    if (_stmt.isNull(_columnIndexOfBuildingName)) {
                        _tmpBuildingName = null
                    } else {
                        _tmpBuildingName = _stmt.getText(_columnIndexOfBuildingName)
                    }
                    val _tmpBuildingAddress: String?
                    if (_stmt.isNull(_columnIndexOfBuildingAddress)) {
                        _tmpBuildingAddress = null
                    } else {
                        _tmpBuildingAddress = _stmt.getText(_columnIndexOfBuildingAddress)
                    }
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpHasHazards: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfHasHazards).toInt()
                    _tmpHasHazards = _tmp != 0
                    val _tmpCanViewSecure: Boolean
                    val _tmp_1: Int
                    _tmp_1 = _stmt.getLong(_columnIndexOfCanViewSecure).toInt()
                    _tmpCanViewSecure = _tmp_1 != 0
                    val _tmpDetailJson: String?
                    if (_stmt.isNull(_columnIndexOfDetailJson)) {
                        _tmpDetailJson = null
                    } else {
                        _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
                    }
                    val _tmpPhotosJson: String?
                    if (_stmt.isNull(_columnIndexOfPhotosJson)) {
                        _tmpPhotosJson = null
                    } else {
                        _tmpPhotosJson = _stmt.getText(_columnIndexOfPhotosJson)
                    }
                    val _tmpHasPdf: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfHasPdf).toInt()
                    _tmpHasPdf = _tmp_2 != 0
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _item = CachedPreplanEntity(_tmpSurveyId,_tmpBuildingName,_tmpBuildingAddress,_tmpLatitude,_tmpLongitude,_tmpHasHazards,_tmpCanViewSecure,_tmpDetailJson,_tmpPhotosJson,_tmpHasPdf,_tmpUpdatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * createFlow(__db, false, arrayOf("cached_preplans")) runs the count when the flow is
     * collected and again whenever Room invalidates cached_preplans. Writes such as upsertPreplan,
     * updateMedia or deleteAllPreplans therefore push a new count to collectors.
     */
    public override fun observePreplanCount(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM cached_preplans"
        return createFlow(__db, false, arrayOf("cached_preplans")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) without GROUP BY always yields exactly one row, so the fallback to 0
                // only guards an unexpected empty result.
                if (_stmt.step()) {
                    val _tmp: Int
                    // Index 0 is used because the query returns a single unnamed column, so there
                    // is no name to look up.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up a hydrant by rowId on a read-only connection and returns null when none is cached.
     */
    public override suspend fun getHydrant(rowId: Int): CachedHydrantEntity? {
        val _sql: String = "SELECT * FROM cached_hydrants WHERE rowId = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, rowId.toLong())
                val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfInService: Int = getColumnIndexOrThrow(_stmt, "inService")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: CachedHydrantEntity?
                if (_stmt.step()) {
                    val _tmpRowId: Int
                    _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpInService: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfInService).toInt()
                    _tmpInService = _tmp != 0
                    val _tmpJson: String?
                    if (_stmt.isNull(_columnIndexOfJson)) {
                        _tmpJson = null
                    } else {
                        _tmpJson = _stmt.getText(_columnIndexOfJson)
                    }
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _result = CachedHydrantEntity(_tmpRowId,_tmpLatitude,_tmpLongitude,_tmpInService,_tmpJson,_tmpUpdatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the cached hydrants inside a latitude/longitude box, in no guaranteed order, and an
     * empty list when none fall inside it.
     */
    public override suspend fun getHydrantsInBounds(
        minLat: Double,
        maxLat: Double,
        minLng: Double,
        maxLng: Double,
    ): List<CachedHydrantEntity> {
        // BETWEEN is inclusive at both ends, so with latitude bounds 40.0 and 41.0 a hydrant at
        // exactly 41.0 is returned. Rows with a NULL coordinate never match. Because BETWEEN needs
        // min ≤ max, a box given as minLng 170 and maxLng -170 matches no rows.
        val _sql: String = "SELECT * FROM cached_hydrants WHERE latitude IS NOT NULL AND longitude IS NOT NULL AND latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The bounds bind in placeholder order: minLat, maxLat, minLng, maxLng. Passing a
                // larger value as a min than as its max returns an empty list.
                _stmt.bindDouble(_argIndex, minLat)
                _argIndex = 2
                _stmt.bindDouble(_argIndex, maxLat)
                _argIndex = 3
                _stmt.bindDouble(_argIndex, minLng)
                _argIndex = 4
                _stmt.bindDouble(_argIndex, maxLng)
                val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
                val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
                val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
                val _columnIndexOfInService: Int = getColumnIndexOrThrow(_stmt, "inService")
                val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<CachedHydrantEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CachedHydrantEntity
                    val _tmpRowId: Int
                    _tmpRowId = _stmt.getLong(_columnIndexOfRowId).toInt()
                    // The SQL already excludes NULL coordinates, so in practice this branch always
                    // reads a double, but the same null-aware mapping is kept as in getHydrant.
                    val _tmpLatitude: Double?
                    if (_stmt.isNull(_columnIndexOfLatitude)) {
                        _tmpLatitude = null
                    } else {
                        _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
                    }
                    val _tmpLongitude: Double?
                    if (_stmt.isNull(_columnIndexOfLongitude)) {
                        _tmpLongitude = null
                    } else {
                        _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
                    }
                    val _tmpInService: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfInService).toInt()
                    _tmpInService = _tmp != 0
                    val _tmpJson: String?
                    if (_stmt.isNull(_columnIndexOfJson)) {
                        _tmpJson = null
                    } else {
                        _tmpJson = _stmt.getText(_columnIndexOfJson)
                    }
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _item = CachedHydrantEntity(_tmpRowId,_tmpLatitude,_tmpLongitude,_tmpInService,_tmpJson,_tmpUpdatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Changes only photosJson, hasPdf and updatedAt for one surveyId and leaves the other columns
     * as they are. If no row has that surveyId, nothing is updated or inserted and no error is
     * raised.
     */
    public override suspend fun updateMedia(
        surveyId: Int,
        photosJson: String?,
        hasPdf: Boolean,
        updatedAt: Long,
    ) {
        val _sql: String = "UPDATE cached_preplans SET photosJson = ?, hasPdf = ?, updatedAt = ? WHERE surveyId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // A null photosJson is stored as SQL NULL, which clears any photo data already in
                // the row.
                if (photosJson == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, photosJson)
                }
                _argIndex = 2
                // hasPdf is stored as 1 or 0, the same encoding the upsert adapters use.
                val _tmp: Int = if (hasPdf) 1 else 0
                _stmt.bindLong(_argIndex, _tmp.toLong())
                _argIndex = 3
                _stmt.bindLong(_argIndex, updatedAt)
                _argIndex = 4
                _stmt.bindLong(_argIndex, surveyId.toLong())
                // A single step() executes the UPDATE, its result is ignored and the method
                // returns Unit, so callers cannot tell how many rows changed.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every cached preplan inside a write transaction. Collectors of observePreplanCount
     * then receive 0.
     */
    public override suspend fun deleteAllPreplans() {
        val _sql: String = "DELETE FROM cached_preplans"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // One step() runs the DELETE, and an empty table simply deletes nothing.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every cached hydrant inside a write transaction, after which getHydrant returns null
     * and getHydrantsInBounds returns an empty list.
     */
    public override suspend fun deleteAllHydrants() {
        val _sql: String = "DELETE FROM cached_hydrants"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * getRequiredConverters returns an empty list because every column here is read and written
     * inline as Int, Long, Double, Boolean or String.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
