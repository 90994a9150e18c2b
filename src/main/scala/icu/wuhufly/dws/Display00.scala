/*
 * Loads the tables that LoadUtils registers, then prints each table's name and its first five
 * rows, untruncated, before stopping Spark.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils}

object Display00 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    LoadUtils.loadAll(spark)

    LoadUtils.tables.foreach(s => {
      println(s + ": ")
      spark.sql(s"select * from $s").show(5, truncate = false)
    })

    sc.stop()
  }
}
