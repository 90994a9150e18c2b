/*
 * Writes a Spark DataFrame to one of four targets: MySQL or ClickHouse over JDBC, a merge-on-read
 * Hudi table synced to the Hive metastore, or a Hive table appended to incrementally. Each method
 * builds its own connection settings and runs one write, so the methods share no state and can be
 * called in any order. In the first three methods the overwrite flag picks SaveMode.Overwrite, and
 * otherwise Append. The incremental Hive write always appends, and its target table must already
 * exist because its filter queries that table.
 */
package icu.wuhufly.utils

import org.apache.hudi.DataSourceWriteOptions
import org.apache.hudi.common.table.HoodieTableConfig
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.hive.HiveSyncConfig
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode}

import java.util.Properties

/**
 * 对外提供将df数据写入不同数仓的方法
 */
object WriteUtils {
  /**
   * 将结果写入到MySQL数据库
   * @param tbName 表名
   * @param df 需要写入的df
   * @param dbName 数据库名称，默认值为ds_db01
   * @param overwrite 是否为全量插入，默认为true
   */
  def writeToMysql(tbName: String, df: DataFrame, dbName: String = "ds_db01",
                   overwrite: Boolean = true): Unit = {
    // The user and password go into the JDBC connection as Properties rather than in the URL,
    // which only names the host and the database.
    val prop = new Properties()
    prop.setProperty("user", "root")
    prop.setProperty("password", "<password>")
    // createTableOptions is added to the CREATE TABLE statement only when Spark creates the table,
    // so utf8mb4 applies to new tables and not to existing ones on Append.
    df.write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.Append)
      .option("createTableOptions", "default character set utf8mb4")
      .jdbc(s"jdbc:mysql://master:3306/$dbName",
        tbName, prop)
  }

  /**
   * 将结果写入ClickHouse
   * @param tbName 表名
   * @param df 需要写入的df
   * @param orderBy MergeTree表的排序字段
   * @param dbName 数据库名称，默认值为shtd_result
   * @param overwrite 是否为覆盖插入，默认为true
   */
  def writeToCK(tbName: String, df: DataFrame, orderBy: String, dbName: String = "shtd_result",
                overwrite: Boolean = true): Unit = {
    val prop = new Properties()
    prop.setProperty("user", "default")
    prop.setProperty("password", "<password>")
    // orderBy is inserted verbatim into the engine clause, so "id" gives "engine=MergeTree() order
    // by id". Isolation level NONE makes Spark write without a transaction.
    df.write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.Append)
      .option("createTableOptions", s"engine=MergeTree() order by $orderBy")
      .option("isolationLevel", "NONE")
      .jdbc(s"jdbc:clickhouse://master:8123/$dbName", tbName, prop)
  }

  /**
   * 将结果写入Hudi
   * @param tbName Hudi表名
   * @param dbName 数据库名称，默认为dwd
   * @param df 需要写入的结果
   * @param record_key hudi表记录键
   * @param partition_key hudi表分区键，默认为etl_date
   * @param precombine_key hudi表合并键，默认为modified_time
   * @param overwrite 是否为覆盖插入，默认为false（追加插入）
   */
  def writeToHudi(tbName: String, dbName: String = "dwd", df: DataFrame,
                  record_key: String, partition_key: String = "etl_date",
                  precombine_key: String = "modified_time", overwrite: Boolean = false):
  Unit = {
    df.write.mode(if (overwrite) SaveMode.Overwrite else SaveMode.Append).format("hudi")
      .option(DataSourceWriteOptions.TABLE_NAME.key(), tbName)
      .option(DataSourceWriteOptions.RECORDKEY_FIELD.key(), record_key)
      .option(DataSourceWriteOptions.PARTITIONPATH_FIELD.key(), partition_key)
      .option(DataSourceWriteOptions.PRECOMBINE_FIELD.key(), precombine_key)
      .option(DataSourceWriteOptions.HIVE_TABLE.key(), tbName)
      // 控制是否同步Hive
      .option(HiveSyncConfig.HIVE_SYNC_MODE.key(), "hms")
      .option(HiveSyncConfig.HIVE_SYNC_ENABLED.key(), "true")
      .option(HiveSyncConfig.METASTORE_URIS.key(), "thrift://master:9083")
      .option(HiveSyncConfig.HIVE_URL.key(), "jdbc:hive2://master:10000")
      // Hive数据库的用户名
      .option(HiveSyncConfig.HIVE_USER.key(), "root")
      // Hive数据库的密码，这里没有设置，就是空密码
      // 设置元数据库名与Hudi表对应，这里选择同步且仅同步到一个Hive的库中去
      .option(HoodieWriteConfig.TBL_NAME.key(), tbName)
      .option(DataSourceWriteOptions.HIVE_DATABASE.key(), dbName)
      .option(HoodieTableConfig.DATABASE_NAME.key(), dbName)
      // Hudi表类型，这里为读时合并
      .option(DataSourceWriteOptions.TABLE_TYPE.key(),
        DataSourceWriteOptions.MOR_TABLE_TYPE_OPT_VAL)
      .save(s"hdfs://mycluster/warehouse/$dbName.db/${tbName}_hudi")
  }

  /**
   * 增量抽取Mysql数据到Hive
   * @param tbName 表名
   * @param dbName 数据库名称，默认为ods
   * @param df 抽取出来的Mysql表数据
   * @param compareCol Mysql和Hive对比，增量插入的比较字段字段
   * @param defaultValue Hive为空表的时候，查询max(compareCol)为null，给查询设置一个默认值
   */
  def incrementalWriteToHive(tbName: String, dbName: String = "ods", df: DataFrame,
                             compareCol: String, defaultValue: String): Unit = {
    val spark = df.sparkSession
    import spark.sql

    // The fixed view name is replaced on each call in the same session. Both compareCol and
    // defaultValue go into the SQL unquoted, so a string default must carry its own quotes. Only
    // rows strictly greater than the current max are kept, so rows equal to it are skipped.
    df.createOrReplaceTempView("temp1")

    // 查询Hive的表中比较字段的最大值，用于和Mysql中的数据比较，决定哪些数据是增量写入Hive的
    val newDF = sql(
      s"""
         |select * from temp1
         |  where $compareCol > (select ifNull(max($compareCol), $defaultValue) from $dbName.$tbName)
         |""".stripMargin)
    // Prints up to five rows as a separate Spark job and does not change what gets written.
    newDF.show(5, truncate = false)
    // Tags every appended row with yesterday's date as a yyyyMMdd string, which becomes the Hive
    // partition.
    newDF.withColumn("etl_date",
        date_format(date_sub(current_date(), 1), "yyyyMMdd"))
      .write.mode(SaveMode.Append).partitionBy("etl_date").saveAsTable(s"$dbName.$tbName")
  }

}
