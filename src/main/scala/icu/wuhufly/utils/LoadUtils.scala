/*
 * Exposes the dwd Hudi tables to Spark SQL under their bare names, so jobs query them without a
 * database prefix.
 */
package icu.wuhufly.utils

import org.apache.spark.sql.SparkSession

/**
 * 加载dwd层的Hudi表
 */
object LoadUtils {
  // dwd层的表名
  val tables: Array[String] =
    Array("dim_customer_inf", "dim_product_info", "fact_order_master", "fact_order_detail")

  /**
   * 从WriteUtils.writeToHudi写入的路径读取dwd层的每张表，并以表名注册为临时视图
   * @param spark SparkSession
   */
  def loadAll(spark: SparkSession): Unit = {
    // Views are session-scoped and replaced on reload; an absent path makes load throw and stops
    // the loop.
    tables.foreach(tb => spark.read.format("hudi")
      .load(s"hdfs://mycluster/warehouse/dwd.db/${tb}_hudi")
      .createOrReplaceTempView(tb))
  }
}
