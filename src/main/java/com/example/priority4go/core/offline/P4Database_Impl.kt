package com.example.priority4go.core.offline

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class P4Database_Impl : P4Database() {
  private val _offlineDao: Lazy<OfflineDao> = lazy {
    OfflineDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "4bb914ba073214f98715816779812090", "69b58c6351343a31879b60371c233bf3") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_preplans` (`surveyId` INTEGER NOT NULL, `buildingName` TEXT, `buildingAddress` TEXT, `latitude` REAL, `longitude` REAL, `hasHazards` INTEGER NOT NULL, `canViewSecure` INTEGER NOT NULL, `detailJson` TEXT, `photosJson` TEXT, `hasPdf` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`surveyId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_hydrants` (`rowId` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `inService` INTEGER NOT NULL, `json` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`rowId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4bb914ba073214f98715816779812090')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_preplans`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_hydrants`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCachedPreplans: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedPreplans.put("surveyId", TableInfo.Column("surveyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("buildingName", TableInfo.Column("buildingName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("buildingAddress", TableInfo.Column("buildingAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("hasHazards", TableInfo.Column("hasHazards", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("canViewSecure", TableInfo.Column("canViewSecure", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("detailJson", TableInfo.Column("detailJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("photosJson", TableInfo.Column("photosJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("hasPdf", TableInfo.Column("hasPdf", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPreplans.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedPreplans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedPreplans: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedPreplans: TableInfo = TableInfo("cached_preplans", _columnsCachedPreplans, _foreignKeysCachedPreplans, _indicesCachedPreplans)
        val _existingCachedPreplans: TableInfo = read(connection, "cached_preplans")
        if (!_infoCachedPreplans.equals(_existingCachedPreplans)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_preplans(com.example.priority4go.core.offline.CachedPreplanEntity).
              | Expected:
              |""".trimMargin() + _infoCachedPreplans + """
              |
              | Found:
              |""".trimMargin() + _existingCachedPreplans)
        }
        val _columnsCachedHydrants: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedHydrants.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedHydrants.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedHydrants.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedHydrants.put("inService", TableInfo.Column("inService", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedHydrants.put("json", TableInfo.Column("json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedHydrants.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedHydrants: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedHydrants: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedHydrants: TableInfo = TableInfo("cached_hydrants", _columnsCachedHydrants, _foreignKeysCachedHydrants, _indicesCachedHydrants)
        val _existingCachedHydrants: TableInfo = read(connection, "cached_hydrants")
        if (!_infoCachedHydrants.equals(_existingCachedHydrants)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_hydrants(com.example.priority4go.core.offline.CachedHydrantEntity).
              | Expected:
              |""".trimMargin() + _infoCachedHydrants + """
              |
              | Found:
              |""".trimMargin() + _existingCachedHydrants)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_preplans", "cached_hydrants")
  }

  public override fun clearAllTables() {
    super.performClear(false, "cached_preplans", "cached_hydrants")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineDao::class, OfflineDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun offlineDao(): OfflineDao = _offlineDao.value
}
