/*
 * Reads a whole MySQL table into a DataFrame through Spark's JDBC source, with fixed host,
 * database and login.
 */
package icu.wuhufly.utils

import org.apache.spark.sql.{DataFrame, SparkSession}

import java.util.Properties

/**
 * 从数据库读取数据
 */
object ReadUtils {
  /**
   * 读取MySQL数据库ds_db01中的表
   * @param tbName 表名
   * @param spark SparkSession
   */
  def readFromMysql(tbName: String, spark: SparkSession): DataFrame = {
    val prop = new Properties()
    prop.setProperty("user", "root")
    prop.setProperty("password", "<password>")
    // Without partitioning options Spark reads through one connection into one partition.
    spark.read.jdbc("jdbc:mysql://master:3306/ds_db01", tbName, prop)
  }
}
