/*
 * Calls three WriteUtils writers against live MySQL, HDFS Hudi and Hive and reads each result
 * back. The tests check that MySQL overwrites by default and appends on request. They check that
 * Hudi keeps, per key, the row with the later modified_time. They check that the Hive writer
 * appends only rows newer than those already stored.
 */
package icu.wuhufly.utils

import icu.wuhufly.JobTest._
import org.apache.spark.sql.SaveMode
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The writers that no job in this code calls, each through the method itself. */
class WriteUtilsTest {
  /**
   * JUnit makes a new instance per test, but getOrCreate hands back the running session.
   */
  private val spark = CreateUtils.getSpark()
  import spark.implicits._

  /**
   * The stale row 9 must vanish, proving the default mode overwrites; only the third call appends.
   */
  @Test def writeToMysqlOverwritesThenAppends(): Unit = {
    WriteUtils.writeToMysql("write_test", Seq((9, "旧")).toDF("id", "name"))
    WriteUtils.writeToMysql("write_test", Seq((1, "张三"), (2, "李四")).toDF("id", "name"))
    WriteUtils.writeToMysql("write_test", Seq((3, "王五")).toDF("id", "name"), overwrite = false)
    assertEquals(Seq("1,张三", "2,李四", "3,王五"),
      jdbc("jdbc:mysql://master:3306/ds_db01", "root", "select * from write_test order by id"))
  }

  /**
   * Row 1 becomes a2 because its new modified_time is later. Row 2 keeps b because b-old carries
   * an earlier time, so the write resolves by that column, not by arrival.
   */
  @Test def writeToHudiKeepsTheLaterRowOfAKey(): Unit = {
    val cols = Seq("id", "name", "modified_time", "etl_date")
    WriteUtils.writeToHudi("hudi_test", df = Seq((1, "a", "2022-01-01 00:00:00", "20220101"),
      (2, "b", "2022-01-02 00:00:00", "20220101")).toDF(cols: _*), record_key = "id", overwrite = true)
    WriteUtils.writeToHudi("hudi_test", df = Seq((1, "a2", "2022-01-03 00:00:00", "20220101"),
      (2, "b-old", "2022-01-01 00:00:00", "20220101")).toDF(cols: _*), record_key = "id")
    val rows = spark.read.format("hudi").load("hdfs://mycluster/warehouse/dwd.db/hudi_test_hudi")
      .orderBy("id").select("id", "name").as[(Int, String)].collect().toSeq
    assertEquals(Seq(1 -> "a2", 2 -> "b"), rows)
    assertTrue(spark.catalog.tableExists("dwd", "hudi_test"))
  }

  /**
   * id 1 already holds 2022-01-01 00:00:00, so only ids 2 and 3, strictly later, get appended. The
   * second identical call must add nothing.
   */
  @Test def incrementalWriteToHiveAppendsOnlyNewerRows(): Unit = {
    spark.sql("create database if not exists ods")
    Seq((1, "2022-01-01 00:00:00", "20220101")).toDF("id", "modified_time", "etl_date")
      .write.mode(SaveMode.Overwrite).partitionBy("etl_date").saveAsTable("ods.incr_test")
    val df = Seq((1, "2022-01-01 00:00:00"), (2, "2022-01-02 00:00:00"), (3, "2022-01-03 00:00:00"))
      .toDF("id", "modified_time")
    // Taken from the clock, so the expectation holds only if the writer stamps yesterday as
    // yyyyMMdd.
    val yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
    val expected = Seq("1,2022-01-01 00:00:00,20220101", s"2,2022-01-02 00:00:00,$yesterday",
      s"3,2022-01-03 00:00:00,$yesterday")
    WriteUtils.incrementalWriteToHive("incr_test", df = df, compareCol = "modified_time", defaultValue = "''")
    assertEquals(expected, hive("select * from ods.incr_test order by id"))
    WriteUtils.incrementalWriteToHive("incr_test", df = df, compareCol = "modified_time", defaultValue = "''")
    assertEquals(expected, hive("select * from ods.incr_test order by id"))
  }
}
