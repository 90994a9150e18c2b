package icu.wuhufly

import icu.wuhufly.utils.CreateUtils

import java.io.ByteArrayOutputStream
import java.sql.DriverManager
import scala.collection.mutable.ArrayBuffer

/**
 * What the tests read back after a job: its printed lines, Hive tables, and tables over JDBC.
 * Rows come as their values joined by commas.
 */
object JobTest {
  def printed(main: Array[String] => Unit): Seq[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main(Array()))
    out.toString("UTF-8").split("\n").toSeq
  }

  def hive(sql: String): Seq[String] = CreateUtils.getSpark().sql(sql).collect().map(_.mkString(",")).toSeq

  def jdbc(url: String, user: String, sql: String): Seq[String] = {
    val conn = DriverManager.getConnection(url, user, "<password>")
    try {
      val rs = conn.createStatement().executeQuery(sql)
      val rows = ArrayBuffer[String]()
      while (rs.next()) rows += (1 to rs.getMetaData.getColumnCount).map(rs.getString).mkString(",")
      rows
    } finally conn.close()
  }

  def ck(sql: String): Seq[String] =
    jdbc("jdbc:clickhouse://master:8123/shtd_result?compress=false", "default", sql)
}
