/*
 * Builds the Hive-enabled SparkSession the jobs and tests share, registering the ClickHouse
 * dialect first so later ClickHouse writes use it.
 */
package icu.wuhufly.utils

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.jdbc.JdbcDialects

/**
 * 创建各个任务使用的SparkSession
 */
object CreateUtils {
  /**
   * 获取支持Hive的SparkSession，未指定master时（如在IDE中运行）使用本地模式
   */
  def getSpark(): SparkSession = {
    // setIfMissing only fills master and app name when spark-submit gave none; the serializer is
    // always forced.
    val conf = new SparkConf()
      .setIfMissing("spark.master", "local[*]")
      .setIfMissing("spark.app.name", "wuhufly")
      // Hudi写入需要Kryo序列化
      .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    // WriteUtils.writeToCK需要的ClickHouse方言
    JdbcDialects.registerDialect(ClickHouseDialect)
    SparkSession.builder().config(conf).enableHiveSupport().getOrCreate()
  }
}
